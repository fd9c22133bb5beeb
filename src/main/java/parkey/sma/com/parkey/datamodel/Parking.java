/*
 * Holds the core description of one parking (location, contact, feature flags, distance, rating),
 * read through getters; only the favorite flag can be changed. ParkingDatamodel forwards its basic
 * getters to an instance of this class when one is present. ParkingsDatamodel keeps only the
 * entries whose active flag here is true.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

// Models a parking
public class Parking implements Serializable {
    private String id;
    private String name;
    private String address;
    private String city;
    private String zip_code;
    /**
     * Coordinates are kept as text; ParkingDatamodel.getLatitudeNumber and getLongitudeNumber
     * parse them with Double.parseDouble.
     */
    private String latitude;
    private String longitude;
    private Boolean favorite;
    private String phone;
    private Boolean availability;
    /**
     * Primitive, so an absent height reads as 0 rather than null.
     */
    private double max_height;
    private Boolean accept_gpl;
    private Boolean custody_key;
    private Boolean manned;
    private Boolean access;
    private String distance;
    private Integer rating;
    /**
     * Primitive flags read false when unset, so an unset active hides this parking from
     * ParkingsDatamodel.getParkings.
     */
    private boolean active;
    private boolean areac;


    // Empty constructor
    public Parking() {

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zip_code;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    /**
     * Takes a primitive, so the stored flag is never null after this call.
     */
    public void setFavorite(boolean _favorite) {
        favorite = _favorite;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getAvailability() {
        return availability;
    }

    public double getMaxHeight() {
        return max_height;
    }

    public Boolean getAcceptGpl() {
        return accept_gpl;
    }

    public Boolean getCustodyKey() {
        return custody_key;
    }

    public Boolean getManned() {
        return manned;
    }

    public Boolean getAccess() {
        return access;
    }

    public String getDistance() {
        return distance;
    }

    public Integer getRating() {
        return rating;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getAreaC() {
        return areac;
    }
}
