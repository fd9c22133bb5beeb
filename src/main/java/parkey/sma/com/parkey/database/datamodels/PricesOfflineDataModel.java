package parkey.sma.com.parkey.database.datamodels;

/**
 * A row of price_offline: the price of a parking for an hour count (25 day, 26 week).
 */
public class PricesOfflineDataModel {
    private int hour;
    private String value;
    private int parking_id;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParking_id(int parking_id) {
        this.parking_id = parking_id;
    }
}
