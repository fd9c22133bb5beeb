/*
 * Holds a buyer's name and email, which can only be read; the class has no setters, so its fields
 * start as null.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Buyer implements Serializable {

    private String BuyerName;
    private String BuyerEmail;

    public Buyer() {

    }

    public String getBuyerName() {
        return BuyerName;
    }

    public String getBuyerEmail() {
        return BuyerEmail;
    }
}
