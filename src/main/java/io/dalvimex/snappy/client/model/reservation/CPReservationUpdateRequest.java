/*
 * Request body for changing an existing reservation, filled only through its single constructor;
 * uuId picks the reservation to change and the other fields carry its new values.
 */
package io.dalvimex.snappy.client.model.reservation;

import java.util.List;

/**
 * Change of an existing reservation; field names as in ReservationREST.
 */
public class CPReservationUpdateRequest {

    public String uuId;
    public String telephone;
    public String customerName;
    public int numberOfGuests;
    public String reservedTime;
    public String cpAdditionalRequest;
    public List<String> tagList;

    public CPReservationUpdateRequest(String uuId, String telephone, String customerName, int numberOfGuests,
                                      String reservedTime, String cpAdditionalRequest, List<String> tagList) {
        // Each argument is stored as passed; tagList keeps the caller's list reference, so later
        // changes to that list show up in the request.
        this.uuId = uuId;
        this.telephone = telephone;
        this.customerName = customerName;
        this.numberOfGuests = numberOfGuests;
        this.reservedTime = reservedTime;
        this.cpAdditionalRequest = cpAdditionalRequest;
        this.tagList = tagList;
    }
}
