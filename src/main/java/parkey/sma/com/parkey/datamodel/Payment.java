/*
 * Holds one payment, which can only be read: id, shop, amount, paying user and creation text.
 * value is a primitive double, so an unset amount reads 0.0, and created stays an unparsed string.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Payment implements Serializable {

    private String id;
    private String shop;
    private double value;
    private String user_id;
    private String created;

    public Payment() {

    }

    public String getId() {
        return id;
    }

    public String getShop() {
        return shop;
    }

    public double getValue() {
        return value;
    }

    public String getUserId() {
        return user_id;
    }

    public String getCreated() {
        return created;
    }
}
