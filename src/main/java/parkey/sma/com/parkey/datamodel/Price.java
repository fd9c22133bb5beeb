/*
 * Holds one price of a parking: a numeric type id, a Float amount, a parking id and an optional
 * nested PriceType. ParkingDatamodel picks prices by their type id to build its price text.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * Models a Price
 *
 */
public class Price implements Serializable {

    private String id;
    private Integer price_type_id;
    private Float value;
    private String parking_id;
    private PriceType PriceType;

    // Empty constructor
    public Price() {

    }

    public Float getValue() {
        return value;
    }

    public Integer getPriceTypeId() {
        return price_type_id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the parking id string, not a parking object.
     */
    public String getParking() {
        return parking_id;
    }

    public PriceType getPriceType() {
        return PriceType;
    }
}
