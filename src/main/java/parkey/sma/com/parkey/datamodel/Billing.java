/*
 * Holds one billing record of a user (address, name, VAT and fiscal codes, favorite flag) and can
 * flatten it into a string map through toHashMap. Fields left null are left out of that map, so a
 * caller can build a map holding only the fields it has set.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Models a user's billing info
 *
 */
public class Billing implements Serializable {

    private String id;
    private String user_id;
    private String address;
    private String name;
    private String vat_code;
    private String fiscal_code;
    /**
     * Boxed so that an unset flag stays null and can be told apart from false.
     */
    private Boolean favorite;

    public Billing() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVatCode() {
        return vat_code;
    }

    public String getFiscalCode() {
        return fiscal_code;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean _favorite) {
        favorite = _favorite;
    }

    public void setUser_id(String userid) {
        user_id = userid;
    }

    public void setVat_code(String vatCode) {
        vat_code = vatCode;
    }

    public void setFiscal_code(String fiscal_code) {
        this.fiscal_code = fiscal_code;
    }

    /**
     * Keys are the snake_case field names, and favorite becomes "1" or "0"; for example, a billing
     * with only name "Home" and favorite true gives {name=Home, favorite=1}, and an empty billing
     * gives an empty map.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> result = new HashMap<>();
        if (id != null) result.put("id", id);
        if (user_id != null) result.put("user_id", user_id);
        if (address != null) result.put("address", address);
        if (name != null) result.put("name", name);
        if (vat_code != null) result.put("vat_code", vat_code);
        if (fiscal_code != null) result.put("fiscal_code", fiscal_code);
        if (favorite != null) result.put("favorite", favorite ? "1" : "0");

        return result;
    }
}
