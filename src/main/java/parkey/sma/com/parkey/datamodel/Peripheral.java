package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Peripheral implements Serializable {
    public String id;
    public String btcode;
    public String parking_id;
    /**
     * ParkingDatamodel reads the string "true" as exit and "false" as entry.
     */
    public String type;
    /**
     * The weakest signal level accepted, as text; it is parsed as an int where compared.
     */
    public String rssi;

    public Peripheral() {

    }

    public String getBtcode() {
        return btcode;
    }

    public String getSecretCode() {
        return "SECRET_CODE_PLACEHOLDER";
    }
}
