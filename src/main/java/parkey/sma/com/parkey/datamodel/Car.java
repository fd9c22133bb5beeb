/*
 * Holds one car registration of a user: plate number, model, manufacturer, type id, three expiry
 * texts, favorite and active flags, and an optional nested car type. toHashMap turns the id,
 * owner, type id, number, model, expiry and favorite fields into a string map and leaves out
 * nulls. Manufacturer, active and the nested type stay only on the object.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Models a user's car registration data
 *
 */
public class Car implements Serializable {

    private String id;
    private String user_id;
    private String car_type_id;
    private String number;
    private String model;
    private String manufacturer;
    /**
     * Boxed, so an unset value is null; toHashMap sends it as "1" or "0" only when it is set.
     */
    public Boolean favorite;
    private Boolean active;
    /**
     * The expiry values are kept as plain text and are never parsed or checked in this class.
     */
    private String expiry_stamp;
    private String expiry_review;
    private String expiry_insurance;
    private CarType CarType;

    public Car() {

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

    public String getCarTypeId() {
        return car_type_id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean _favorite) {
        favorite = _favorite;
    }

    /**
     * Unboxes the Boolean field, so active must have been set before this is called; a null field
     * throws NullPointerException here.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public parkey.sma.com.parkey.datamodel.CarType getCarType() {
        return CarType;
    }

    public void setCarType(parkey.sma.com.parkey.datamodel.CarType CarType) {
        this.CarType = CarType;
    }

    public String getExpiry_stamp() {
        return expiry_stamp;
    }

    public void setExpiry_stamp(String expiry_stamp) {
        this.expiry_stamp = expiry_stamp;
    }

    public String getExpiry_review() {
        return expiry_review;
    }

    public void setExpiry_review(String expiry_review) {
        this.expiry_review = expiry_review;
    }

    public void setUser_id(String userid) {
        user_id = userid;
    }

    public void setCar_type_id(String carTypeId) {
        car_type_id = carTypeId;
    }

    public String getExpiry_insurance() {
        return expiry_insurance;
    }

    public void setExpiry_insurance(String expiry_insurance) {
        this.expiry_insurance = expiry_insurance;
    }

    /**
     * Each field is checked for null on its own; for example, a car with only number "AB123CD" and
     * favorite false gives {number=AB123CD, favorite=0}.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> result = new HashMap<>();
        if (id != null) result.put("id", id);
        if (user_id != null) result.put("user_id", user_id);
        if (car_type_id != null) result.put("car_type_id", car_type_id);
        if (number != null) result.put("number", number);
        if (model != null) result.put("model", model);
        if (expiry_stamp != null) result.put("expiry_stamp", expiry_stamp);
        if (expiry_review != null) result.put("expiry_review", expiry_review);
        if (expiry_insurance != null) result.put("expiry_insurance", expiry_insurance);
        if (favorite != null) result.put("favorite", favorite ? "1" : "0");

        return result;
    }
}
