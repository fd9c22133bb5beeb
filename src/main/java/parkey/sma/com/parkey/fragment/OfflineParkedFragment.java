/*
 * Shows a running offline parking session: the elapsed time, the amount owed so far and the time
 * left to the next fee step, refreshed each second by a Timer whose ticks are posted to the main
 * thread. onCreateView loads the stored reservation, then its parking, then that parking's prices,
 * since each lookup needs an id from the one before. The finish button passes the reservation and
 * the latest amount to the host activity's listener only when a network connection is available;
 * otherwise it shows an error alert.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.PricesOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class OfflineParkedFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mCallback;
    ReservationOfflineDataModel mReservation;
    ParkingOfflineDataModel mParking;
    /**
     * Price list of the reservation's parking, used on every tick to compute both the amount and
     * the next fee step.
     */
    List<PricesOfflineDataModel> mPrices;
    FrameLayout progressLayer;
    TextView callButton;
    Handler handler = new Handler();
    Timer timer;
    TextView parkingTimeTextView;
    TextView parkingAmountTxtView;
    TextView parkingNextFeeTxtView;
    Button finishButton;
    private TextView parkingName;
    private TextView parkingAddress;
    /**
     * Latest computed amount, 0 until the first tick; it is passed on as String.valueOf(amount),
     * so 2.5f becomes "2.5".
     */
    float amount = 0;
    String amountGained;

    public static OfflineParkedFragment newInstance() {
        return new OfflineParkedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.fragment_offline_parked, container, false);
        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(getActivity());
        try {
            reservationOfflineDataSource.open();
            mReservation = reservationOfflineDataSource.getReservationOffline();
            reservationOfflineDataSource.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        progressLayer = (FrameLayout)view.findViewById(R.id.offline_parked_progressBarHolder);
        ParkingOfflineDataSource parkingOfflineDataSource = new ParkingOfflineDataSource(getActivity());
        try {
            parkingOfflineDataSource.open();
            // The reservation is dereferenced here without a null check, so this path needs a
            // stored reservation.
            Log.d("PARKING ID", String.valueOf(mReservation.getParking_id()));
            mParking = parkingOfflineDataSource.getParkingWithId(mReservation.getParking_id());
            parkingOfflineDataSource.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        callButton = (TextView)view.findViewById(R.id.offline_call_txt_parked);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the phone number of the parking loaded above.
                CommonUtilities.makeCall(mParking.getPhone(),getActivity());
            }
        });

        PriceOfflineDataSource priceOfflineDataSource = new PriceOfflineDataSource(getActivity());
        try {
            priceOfflineDataSource.open();
            mPrices = priceOfflineDataSource.getPricesWithId(mParking.getParking_id());
            priceOfflineDataSource.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        parkingName = (TextView)view.findViewById(R.id.offline_parked_name);
        parkingAddress = (TextView)view.findViewById(R.id.offline_parked_address);
        parkingName.setText(mParking.getName());
        parkingAddress.setText(mParking.getAddress());

        parkingTimeTextView = (TextView)view.findViewById(R.id.offline_duration_parked);
        parkingTimeTextView.setText("00:00");

        parkingAmountTxtView = (TextView)view.findViewById(R.id.offline_price_parked);
        parkingAmountTxtView.setText("0");
        parkingNextFeeTxtView = (TextView)view.findViewById(R.id.offline_next_time_price_parked);
        // Placeholder for the one-hour step (60 * 60 seconds) that updateUI passes to
        // nextPayStepTimeString.
        parkingNextFeeTxtView.setText("60:00");
        finishButton = (Button)view.findViewById(R.id.offline_action_btn_parked);
        finishButton.setOnClickListener(this);

        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the listener from the host, which must be an OfflineModeMainActivity or the cast
        // throws ClassCastException.
        mCallback = ( (OfflineModeMainActivity) getActivity()).callbackParkedFragment;

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The timer starts on resume and the finish button is enabled again each time the fragment
        // returns.
        createTimer();
        finishButton.setEnabled(true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyTimer();
    }
    public interface OnFragmentInteractionListener {
        void finishParking(ReservationOfflineDataModel res, String amount);
    }

    @Override
    public void onClick(View v) {
        progressLayer.setVisibility(View.VISIBLE);
        if(CommonUtilities.checkNetworkConnection(getActivity())) {
            // With a connection the host's finishParking gets the reservation and the amount from
            // the last tick, then the progress layer is hidden.
            mCallback.finishParking(mReservation, String.valueOf(amount));
            progressLayer.setVisibility(View.INVISIBLE);
        }else{
            // Without a connection the progress layer is hidden, the button stays usable and an
            // error alert explains that a network is needed.
            progressLayer.setVisibility(View.INVISIBLE);
            finishButton.setEnabled(true);
            CommonUtilities.showAlert(getActivity(),
                    false,
                    getString(R.string.ok),
                    "Error",
                    getString(R.string.offline_error_net_needed));
        }
    }
    private void updateUI() {
        if (mReservation != null) {

            // The amount is recomputed from the price list each second rather than added up, so it
            // always matches the elapsed time.
            amount = mReservation.getParkingAmountGained(mPrices);
            amountGained = AmountUtil.formatAmount(amount);

            // Time to the next fee step in hours, minutes and seconds, using a step length of 3600
            // seconds.
            parkingNextFeeTxtView.setText(mReservation.nextPayStepTimeString( ReservationOfflineDataModel.FormatHM.FormatHMS, 60 * 60, mPrices));
            parkingTimeTextView.setText(mReservation.getParkingTime());
            parkingAmountTxtView.setText(amountGained);
        }
    }
    // Ticks every second and refreshes the UI on the main thread
    class UpdateUI extends TimerTask {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    updateUI();
                }
            });
        }
    }
    private void createTimer() {
        if(timer == null) {
            TimerTask updateUI = new UpdateUI();
            timer = new Timer();
            // First refresh at once, then one each second until destroyTimer cancels it in
            // onDestroy.
            timer.schedule(updateUI, 0, 1000);
        }
    }
    private void destroyTimer() {
        if(timer != null) {
            timer.cancel();
        }
    }
}
