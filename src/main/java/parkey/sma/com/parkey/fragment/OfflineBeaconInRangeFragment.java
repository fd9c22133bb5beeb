/*
 * Shows a parking chosen in offline mode: its name, address, opening time, a call button and a
 * list of rates read from the local price store. Pressing enter shows a progress layer and
 * replaces any locally stored reservation with a new one for this parking, carrying the current
 * time and status 2. It then calls entry on the listener taken from OfflineModeMainActivity. The
 * host can hide the progress layer afterwards, and the static changeButtonState restyles the
 * button of the most recently created view.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.PricesOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class OfflineBeaconInRangeFragment extends Fragment implements View.OnClickListener{

    private RelativeLayout callButton;
    private TextView parkingName;
    private TextView parkingAddress;
    private TextView opennigTime;

    /**
     * Static so changeButtonState can reach it without an instance; it holds the button from the
     * last onCreateView, so changeButtonState must not run before any view exists.
     */
    private static Button enterButton;

    private OnFragmentInteractionListener mCallback;

    private ParkingOfflineDataModel mParkingOfflineDataModel;
    private List<PricesOfflineDataModel> mPriceOfflineDataModel;

    FrameLayout progressLayer;

    public static OfflineBeaconInRangeFragment newInstance(ParkingOfflineDataModel parking) {
        OfflineBeaconInRangeFragment fragment = new OfflineBeaconInRangeFragment();
        Bundle args = new Bundle();
        args.putSerializable("PARKING", parking);
        fragment.setArguments(args);
        return fragment;
    }

    public OfflineBeaconInRangeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The parking is read here only; onCreateView dereferences it directly, so the
            // fragment has to be built through newInstance.
            mParkingOfflineDataModel = (ParkingOfflineDataModel) getArguments().getSerializable("PARKING");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offline_beacon_in_range, container, false);

        callButton = (RelativeLayout) view.findViewById(R.id.offline_phone);
        parkingName = (TextView) view.findViewById(R.id.offline_parking_name);
        parkingAddress = (TextView) view.findViewById(R.id.offline_parking_address);
        opennigTime = (TextView) view.findViewById(R.id.offline_open_time);

        progressLayer = (FrameLayout) view.findViewById(R.id.offline_progressBarHolder);

        //set descriprion
        parkingName.setText(mParkingOfflineDataModel.getName());
        parkingAddress.setText(mParkingOfflineDataModel.getAddress());
        opennigTime.setText(mParkingOfflineDataModel.getOpen_time());

        // An empty list is made first so loadAllPrices has a list to check and clear; on success
        // it is replaced by the stored prices.
        mPriceOfflineDataModel = new ArrayList<PricesOfflineDataModel>();

        enterButton = (Button) view.findViewById(R.id.offline_enter_btn);

        //set button to enter
        enterButton.setOnClickListener(this);

        //set prices
        try {
            // A database error is only printed, and the rate list is then built from the
            // still-empty list.
            loadAllPrices();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // call the parking
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.makeCall(mParkingOfflineDataModel.getPhone(), getActivity());
            }
        });

        //rates
        fillParkingRateList(inflater, ((LinearLayout) view.findViewById(R.id.offline_rates)));

        return view;
    }

    private List<PricesOfflineDataModel> loadAllPrices() throws SQLException {

        if (!mPriceOfflineDataModel.isEmpty())
            mPriceOfflineDataModel.clear();

        PriceOfflineDataSource priceOfflineDataSource = new PriceOfflineDataSource(getActivity());

        priceOfflineDataSource.open();

        // Prices are looked up by this parking's id, and the returned list becomes the field used
        // by fillParkingRateList.
        mPriceOfflineDataModel= priceOfflineDataSource.getPricesWithId(mParkingOfflineDataModel.getParking_id());
        return mPriceOfflineDataModel;
    }

    public static void changeButtonState(int state){
        // State 1 selects the orange background and any other value the disabled one; only the
        // background changes, not whether the button is enabled.
        if (state==1)
            enterButton.setBackgroundResource(R.drawable.orange_button);
        else
            enterButton.setBackgroundResource(R.drawable.orange_button_disabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener comes from a public field of the host, so the activity must be an
        // OfflineModeMainActivity or the cast throws ClassCastException.
        mCallback = ((OfflineModeMainActivity) getActivity()).callbackInRangeFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        progressLayer.setVisibility(View.VISIBLE);
        // The layer is shown and the button disabled before the database work, so a second tap
        // cannot start another reservation.
        enterButton.setEnabled(false);

        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(getActivity());
        ReservationOfflineDataModel mReservation = new ReservationOfflineDataModel();

        Date now = new Date();
        // H prints the hour without a leading zero, so nine past five seconds reads 9:05:05 rather
        // than 09:05:05.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");

        mReservation.setEnter_time(sdfDate.format(now));
        mReservation.setReservation_status(2);
        mReservation.setParking_id(mParkingOfflineDataModel.getParking_id());

        try {
            reservationOfflineDataSource.open();
            // Existing offline reservations are deleted before the insert so the new one replaces
            // them; the source is opened again before the insert.
            reservationOfflineDataSource.deleteAllReservations();

            reservationOfflineDataSource.open();
            reservationOfflineDataSource.createReservationOffline(mReservation);

            reservationOfflineDataSource.close();

            // entry is called only after the insert and close succeed; after an SQLException the
            // progress layer stays visible and the button stays disabled.
            mCallback.entry();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }



    public void hideProgressBar() {
        // INVISIBLE keeps the layer's space in the layout; the enter button is not re-enabled
        // here.
        progressLayer.setVisibility(View.INVISIBLE);
    }


    /*
    * method for fill parking rate layout
    * */

    private void fillParkingRateList(LayoutInflater inflater, LinearLayout ratesLayout) {
        // Old rows are removed first so repeated calls do not stack them.
        ratesLayout.removeAllViews();
        if(mPriceOfflineDataModel != null) {
            int counter = 0;
            for(PricesOfflineDataModel rate : mPriceOfflineDataModel) {
                LinearLayout rateLayout = (LinearLayout) inflater.inflate(R.layout.layout_rate_item, null, true).findViewById(R.id.rateItemLayout);
                View endLine = rateLayout.findViewById(R.id.endLine);
                TextView price = (TextView) rateLayout.findViewById(R.id.rateItemPriceTextView);
                TextView time = (TextView) rateLayout.findViewById(R.id.rateItemTimeTextView);

                price.setText(AmountUtil.formatAmount(Float.valueOf(rate.getValue())));
                // Hour 25 shows the day label and 26 the week label; any other hour is shown as
                // the number followed by a, so 3 becomes 3a.
                if (String.valueOf(rate.getHour()).equals("25")){
                    time.setText(R.string.day);
                }else if (String.valueOf(rate.getHour()).equals("26")){
                    time.setText(R.string.week);
                }
                else{
                    time.setText(String.format("%da", rate.getHour()));
                }
                // hide endline on last element
                if(counter == mPriceOfflineDataModel.size() - 1) {
                    // Only the last row hides its divider: with three rates, that is the row where
                    // counter is 2.
                    endLine.setVisibility(View.INVISIBLE);
                }
                ratesLayout.addView(rateLayout);
                counter++;
            }
        }
    }

    /**
     * Implemented by the offline host, which is called once the local reservation has been saved.
     */
    public interface OnFragmentInteractionListener {
        public void entry();
    }

}
