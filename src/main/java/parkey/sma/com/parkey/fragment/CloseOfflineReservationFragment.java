/*
 * Loads the one stored offline reservation, then the stored parking it names by id, and fills the
 * parking name, exit time and formatted total into the layout. Each local store is opened just for
 * its read and closed straight after. A SQLException is only printed, so the screen still shows,
 * with the views for missing data left as the layout defines them.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.utils.AmountUtil;

/**
 * Offline screen for a reservation finished without connection (status 4). It shows the stored
 * parking, exit time and amount, and tells the user that the parking is closed on the server as
 * soon as the connection returns (ConnectionChangeReceiver sends it).
 */
public class CloseOfflineReservationFragment extends Fragment {

    /**
     * Both records are loaded only in onCreateView and stay null when nothing is stored or a read
     * fails.
     */
    private ReservationOfflineDataModel mReservation;
    private ParkingOfflineDataModel mParking;

    public CloseOfflineReservationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_close_offline_reservation, container, false);

        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(getActivity());
        try {
            reservationOfflineDataSource.open();
            mReservation = reservationOfflineDataSource.getReservationOffline();
            reservationOfflineDataSource.close();

            // The parking lookup needs the reservation's parking id, so without a stored
            // reservation the parking store is never opened.
            if (mReservation != null) {
                ParkingOfflineDataSource parkingOfflineDataSource = new ParkingOfflineDataSource(getActivity());
                parkingOfflineDataSource.open();
                mParking = parkingOfflineDataSource.getParkingWithId(mReservation.getParking_id());
                parkingOfflineDataSource.close();
            }
        } catch (SQLException e) {
            // A failure in the parking read still leaves mReservation set, so exit time and total
            // can show without the parking name.
            e.printStackTrace();
        }

        if (mParking != null) {
            ((TextView) view.findViewById(R.id.close_offline_parking_name)).setText(mParking.getName());
        }
        if (mReservation != null) {
            // Each value is written only when present; a missing exit time or total leaves that
            // view's layout text.
            if (mReservation.getExit_time() != null) {
                ((TextView) view.findViewById(R.id.close_offline_exit_time))
                        .setText(getString(R.string.exit) + " : " + mReservation.getExit_time());
            }
            if (mReservation.getTotal_value() != null) {
                ((TextView) view.findViewById(R.id.close_offline_total))
                        .setText(AmountUtil.formatAmount(Float.valueOf(mReservation.getTotal_value())));
            }
        }
        return view;
    }
}
