/*
 * Gathers a user's account data on top of the response fields: the user record, favorite parkings,
 * cards, cars, payments, reservations and billing entries, each returned by its getter as the same
 * object held in the field. Cars are typed as ArrayList while the other collections are List.
 * toString labels itself ReservationInfo and ends with the response code and message read from
 * ResponseDatamodel.
 */
package parkey.sma.com.parkey.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the different info of the user model : User, Car, Paying method and etc
 */
public class UserDatamodel extends ResponseDatamodel {

    private User User;

    private List<ParkingDatamodel> Favorite;
    private List<Card> Card;
    private ArrayList<Car> Car;

    private List<Payment> Payment;
    private List<ReservationDatamodel> Reservation;
    private List<Billing> Billing;

    /**
     * Leaves every field null, so each getter can return null until the fields are filled.
     */
    public UserDatamodel() {}

    public User getUser() {
        return User;
    }

    public List<Card> getCard() {
        return Card;
    }

    public ArrayList<Car> getCar() {
        return Car;
    }

    public List<Payment> getPayment() {
        return Payment;
    }

    public List<ReservationDatamodel> getReservation() {
        return Reservation;
    }

    public List<Billing> getBilling() {
        return Billing;
    }

    public List<ParkingDatamodel> getFavorite() {
        return Favorite;
    }

    @Override
    public String toString() {
        return "ReservationInfo{" +
                "User=" + User +
                ", Card=" + Card +
                ", Car=" + Car +
                ", Billing=" + Billing +
                ", Payment= " + Payment +
                ", Reservation= " + Reservation +
                ", Favorite= " + Favorite +
                ", Payment= " + Payment +
                ", responseCode='" + getResponseCode() + '\'' +
                ", responseMessage='" + getResponseMessage() + '\'' +
                '}';
    }
}
