/*
 * Assigns each offline reservation stage a fixed integer from 0 to 4 and maps integers back to
 * stages.
 */
package parkey.sma.com.parkey.enums;

public enum OfflineReservationStatus {
    SEARCHING(0),
    INRANGE(1),
    PARKED(2),
    PAYED(3),
    EXITED(4);

    int value;
    private OfflineReservationStatus(int value){
        this.value = value;
    }

    /**
     * Unmatched numbers yield null: fromInt(2) is PARKED, while fromInt(7) returns null.
     */
    public static OfflineReservationStatus fromInt(int val){
        OfflineReservationStatus status = null;
        for(OfflineReservationStatus e : OfflineReservationStatus.values()){
            if(e.value == val){
                status = e;
                break;
            }
        }
        return status;
    }
}
