/*
 * Links a user id to a parking id under its own id; it has getters only and uses the implicit
 * no-argument constructor.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class ParkingsUser implements Serializable {
    private String id;
    private String user_id;
    private String parking_id;

    public String getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getParking_id() {
        return parking_id;
    }

}
