package parkey.sma.com.parkey.database.datamodels;

import parkey.sma.com.parkey.datamodel.ResponseDatamodel;

/**
 * Answer of the offline reservation calls: the status and the server's id of the reservation.
 */
public class ReservationOfflineResponseDataModel extends ResponseDatamodel {
    private String reservation_id;

    public String getReservation_id() {
        return reservation_id;
    }
}
