/*
 * Holds a list of ReservationDatamodel entries and hands back that same list through its one
 * getter.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.List;

public class ReservationsDatamodel implements Serializable {
    private List<ReservationDatamodel> Reservations;

    public List<ReservationDatamodel> getReservations() {
        return Reservations;
    }
}
