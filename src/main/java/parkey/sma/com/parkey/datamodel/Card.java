/*
 * Serializable card record: fields are filled through the setters or by deserialization and sent
 * out by toHashMap as string pairs. card_type_id has a setter but no getter, so it leaves the
 * object only through that map.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A payment card of the user: the gateway token stands for the card number.
 */
public class Card implements Serializable {
    private String id;
    private String gestToken;
    private String owner_email;
    private String owner_name;
    private String card_type_id;
    private String expiration_month;
    private String expiration_year;
    /**
     * A primitive, so it defaults to false and is always sent, unlike the nullable string fields.
     */
    private boolean favorite;
    private String cvv;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGestToken() {
        return gestToken;
    }

    public void setGestToken(String gestToken) {
        this.gestToken = gestToken;
    }

    /**
     * Camel-case getter over the snake_case field, as for the other fields with underscores.
     */
    public String getOwnerEmail() {
        return owner_email;
    }

    public void setOwner_email(String owner_email) {
        this.owner_email = owner_email;
    }

    public String getOwnerName() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public void setCard_type_id(String card_type_id) {
        this.card_type_id = card_type_id;
    }

    public String getExpirationMonth() {
        return expiration_month;
    }

    public void setExpiration_month(String expiration_month) {
        this.expiration_month = expiration_month;
    }

    public String getExpirationYear() {
        return expiration_year;
    }

    public void setExpiration_year(String expiration_year) {
        this.expiration_year = expiration_year;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    /**
     * Null fields are omitted; favorite goes out as "1" or "0", as Car does.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> result = new HashMap<>();
        // Each string key appears only when its field is set, so a partial card sends only what it
        // holds; the keys use the snake_case field names even where the getters are camel-case.
        if (id != null) result.put("id", id);
        if (gestToken != null) result.put("gestToken", gestToken);
        if (owner_email != null) result.put("owner_email", owner_email);
        if (owner_name != null) result.put("owner_name", owner_name);
        if (card_type_id != null) result.put("card_type_id", card_type_id);
        if (expiration_month != null) result.put("expiration_month", expiration_month);
        if (expiration_year != null) result.put("expiration_year", expiration_year);
        if (cvv != null) result.put("cvv", cvv);
        // Example: favorite true gives "favorite" -> "1"; a new Card with no setter called gives a
        // map holding only "favorite" -> "0".
        result.put("favorite", favorite ? "1" : "0");
        return result;
    }
}
