/*
 * Holds one parking reservation, which can only be read: the ids of user, card, car, status and
 * parking, the charged value, several time texts, a timestamp and a modifications text. Next to
 * those ids it also nests a Status, a full ParkingDatamodel and a Car.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class Reservation implements Serializable {

    private String id;
    private String user_id;
    private String card_id;
    private String car_id;
    /**
     * Boxed, so an unset amount stays null rather than 0.
     */
    private Double value;
    private String status_id;
    private String parking_id;
    /**
     * All time fields are kept as unparsed strings; this class does no date conversion.
     */
    private String enter_time;
    private String exit_time;
    private String parking_time;
    private String reservation_time;
    private String payment_time;
    private String timestamp;
    private String modifications;
    private Status status;
    private ParkingDatamodel parking;
    private Car car;

    public Reservation() {

    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getCarId() {
        return car_id;
    }

    public String getCard_id() {
        return card_id;
    }

    public String getEnterTime() {
        return enter_time;
    }

    public String getExitTime() {
        return exit_time;
    }

    public String getPaymentTime() {
        return payment_time;
    }

    public String getParkingTime() {
        return parking_time;
    }

    public String getStatusId() {
        return status_id;
    }

    public String getParkingId() {
        return parking_id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getReservationTime() {
        return reservation_time;
    }

    public String getModifications() {
        return modifications;
    }

    public Double getValue() {
        return value;
    }

    public Status getStatus() {
        return status;
    }

    public ParkingDatamodel getParking() { return parking; }

    public Car getCar() {
        return car;
    }
}
