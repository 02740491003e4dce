package io.dalvimex.snappy.client.model.reservation;

import java.util.List;

/**
 * Times that can still be reserved, in fractional hours (18.5 = 18:30).
 */
public class ReservationTimeSlotsREST {

    public List<Double> availableSlots;
}
