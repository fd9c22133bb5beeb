/*
 * Links a service to a reservation by ids: three string fields, each read through a getter, with
 * nothing in this class setting them.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class ReservationsService implements Serializable {
    private String id;
    private String service_id;
    private String reservation_id;

    public String getId() {
        return id;
    }

    public String getServiceId() {
        return service_id;
    }

    public String getReservationId() {
        return reservation_id;
    }
}
