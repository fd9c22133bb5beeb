package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * A CarType as the server sends it: its id and name.
 */
public class CarType implements Serializable {
    private String id;
    private String name;

    @Override
    public String toString() {
        return name;
    }
}
