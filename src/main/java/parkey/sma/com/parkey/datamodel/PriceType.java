package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * Models a price type
 *
 */
public class PriceType implements Serializable {

    /**
     * Holds only a name, which may be null when absent.
     */
    private String name;

    // Empty constructor
    public PriceType() {

    }

    public String getName() {
        return name;
    }

}
