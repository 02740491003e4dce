/*
 * Displays the static activity_reservation_done layout when created, keeping no state and reading
 * no intent data.
 */
package io.dalvimex.snappy.client.main.activity.reservation

import android.os.Bundle
import io.dalvimex.snappy.R
import io.dalvimex.snappy.util.SnappyActivity

/**
 * 예약이 완료된 후 보여주는 액티비티.
 */
class ReservationDoneActivity : SnappyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android throws an exception if an activity's onCreate skips calling super.onCreate.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_done)
    }
}
