/*
 * Maps reservation states to their exact text names and back; forName matches case-sensitively and
 * falls back to Cancelled with an error log.
 */
package parkey.sma.com.parkey.enums;

import android.util.Log;

/**
 * Reservation Status enumeration
 * Implements pattern: Indexed enum
 */
public enum ReservationStatus {
    Confirmed("CONFIRMED"),
    Parked("PARKED"),
    Payed("PAYED"),
    Exited("EXITED"),
    Cancelled("CANCELLED"),
    Expired("EXPIRED"),
    PendingEnter("PENDING ENTRY"),
    PendingExit("PENDING EXIT");

    public String statusName;

    ReservationStatus(String status) {
        statusName = status;
    }

    /**
     * A null or differently cased name such as parked never equals any statusName, so it ends in
     * the fallback; PENDING ENTRY maps to PendingEnter.
     */
    public static ReservationStatus forName(String statusName) {
        for (ReservationStatus status:values()) {
            if (status.statusName.equals(statusName))
                return status;
        }
        //forced cancelled status if no item is found
        Log.e("ReservationStatus","ILLEGAL STATUS NAME: "+statusName);
        return Cancelled;
    }
}
