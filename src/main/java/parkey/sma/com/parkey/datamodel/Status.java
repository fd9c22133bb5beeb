package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * A Status as the server sends it: its id and name.
 */
public class Status implements Serializable {
    private String id;
    private String name;

    @Override
    public String toString() {
        return name;
    }
}
