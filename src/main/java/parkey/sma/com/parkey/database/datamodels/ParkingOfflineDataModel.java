/*
 * Holds one parking's details in memory, with fields matching the parking_offline columns except
 * the row id. Values are filled either through the full constructor or through the empty
 * constructor and the setters. The isAnEntry and isAnExit checks compare a given code with the
 * stored enter or exit code. It implements Serializable, so instances can be serialized with the
 * standard Java mechanism.
 */
package parkey.sma.com.parkey.database.datamodels;

import java.io.Serializable;

public class ParkingOfflineDataModel implements Serializable {

    private String address;
    private String enter_bt_code;
    private String exit_bt_code;
    private String name;
    private String open_time;
    /**
     * An int, so a parking that was never set reads as 0 rather than null.
     */
    private int parking_id;
    private String phone;

    /**
     * Leaves all String fields null and parking_id 0 until the setters fill them.
     */
    public ParkingOfflineDataModel() {

    }
    public ParkingOfflineDataModel(String address, String enter_bt_code, String exit_bt_code, String name, String open_time, int parking_id, String phone) {
        this.address = address;
        this.enter_bt_code = enter_bt_code;
        this.exit_bt_code = exit_bt_code;
        this.name = name;
        this.open_time = open_time;
        this.parking_id = parking_id;
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEnter_bt_code() {
        return enter_bt_code;
    }

    public void setEnter_bt_code(String enter_bt_code) {
        this.enter_bt_code = enter_bt_code;
    }

    public String getExit_bt_code() {
        return exit_bt_code;
    }

    public void setExit_bt_code(String exit_bt_code) {
        this.exit_bt_code = exit_bt_code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpen_time() {
        return open_time;
    }

    public void setOpen_time(String open_time) {
        this.open_time = open_time;
    }

    public int getParking_id() {
        return parking_id;
    }

    public void setParking_id(int parking_id) {
        this.parking_id = parking_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }



    /**
     * Check if an btCode is the enter of this parking.
     */
    public boolean isAnEntry(String btCode) {
        // A null argument throws NullPointerException, while a null stored code simply yields
        // false.
        return btCode.equals(getEnter_bt_code());
    }

    /**
     * Check if an btCode is the exit of this parking.
     */
    public boolean isAnExit(String btCode) {
        return btCode.equals(getExit_bt_code());
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces, and a null field prints as "null".
        return getParking_id()+" "+getAddress()+" "+getEnter_bt_code()+" "+getExit_bt_code()+" "+getName()+" "+getOpen_time()+" "+ getPhone();
    }
}
