/*
 * Holds a single name string for a service type, with only a getter.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class ServiceType  implements Serializable {

    private String name;

    public String getName() {
        return name;
    }
}
