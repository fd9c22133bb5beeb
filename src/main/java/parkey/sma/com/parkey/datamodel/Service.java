/*
 * Holds a service's type id as a string, its nested ServiceType and a double value, which reads as
 * 0 when never set.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Service implements Serializable {
    private String service_type_id;
    private ServiceType ServiceType;
    private double value;

    public String getService_type_id() {
        return service_type_id;
    }

    public double getValue() {
        return value;
    }

    public ServiceType getServiceType() {
        return ServiceType;
    }
}
