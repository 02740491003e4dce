/*
 * Holds a list of ScheduleRange entries, passes it between Android components as a Parcel, and
 * builds a localized availability text from it. The Parcel constructor reads the list with
 * createTypedArrayList in the same form that writeToParcel writes it with writeTypedList, so the
 * two must change together.
 */
package io.dalvimex.snappy.client.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.util.List;

public class ScheduleREST implements Parcelable {

    public List<ScheduleRange> items;

    protected ScheduleREST(Parcel in) {
        items = in.createTypedArrayList(ScheduleRange.CREATOR);
    }

    public static final Creator<ScheduleREST> CREATOR = new Creator<ScheduleREST>() {
        @Override
        public ScheduleREST createFromParcel(Parcel in) {
            return new ScheduleREST(in);
        }

        @Override
        public ScheduleREST[] newArray(int size) {
            return new ScheduleREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    /**
     * Returns null when items is null or when Utils.isEmpty reports it empty. A single range that
     * covers all seven days prints only its time range, and any other single range also adds its
     * date string. Two or more ranges each go on their own bulleted line under the "available"
     * text.
     */
    public String getDescription(Context mContext) {
        String result = null;
        if (items == null) {
            return result;
        }
        if (items.size() == 1 && items.get(0).days.size() == 7) {
            result = mContext.getString(R.string.available) + " (" + Utils.getTimeRangeString(items.get(0).timeRange) + ")";
        } else if (items.size() == 1) {
            result = mContext.getString(R.string.available) + " " + items.get(0).getDateString(mContext) +
                    " (" + Utils.getTimeRangeString(items.get(0).timeRange) + ")";
        } else if (!Utils.isEmpty(items)) {
            StringBuilder sb = new StringBuilder();
            sb.append(mContext.getString(R.string.available));
            for (ScheduleRange item : items) {
                sb.append("\n");
                sb.append(" • ").append(item.getDateString(mContext)).append(" (")
                        .append(Utils.getTimeRangeString(item.timeRange)).append(")");
            }
            result = sb.toString();
        }
        return result;
    }
}
