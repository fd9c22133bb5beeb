/*
 * Holds one requested service, which can only be read: the ids of the service type and the
 * parking, a Float value, and two nested objects, a ReservationsService and a ServiceType. Unlike
 * Price, it keeps the type id as a String.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Requested implements Serializable {

    private String id;
    private String service_type_id;
    private Float value;
    private String parking_id;
    private ReservationsService ReservationsService;
    private ServiceType ServiceType;

    public Requested() {

    }

    public String getId() {
        return id;
    }

    public String getServiceTypeId() {
        return service_type_id;
    }

    public Float getValue() {
        return value;
    }

    public String getParkingId() {
        return parking_id;
    }

    public ReservationsService getReservationsService() {
        return ReservationsService;
    }

    public ServiceType getServiceType() {
        return ServiceType;
    }
}
