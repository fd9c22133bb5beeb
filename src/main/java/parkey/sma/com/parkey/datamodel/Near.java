/*
 * Holds the name of one nearby place; ParkingDatamodel.getNearBy joins these names into one text.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Near implements Serializable {

    private String name;

    // Empty constructor
    public Near() {

    }

    public String getName() {
        return name;
    }

}
