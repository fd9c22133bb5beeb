/*
 * Shows the stored offline reservation (parking name and address, entry and payment times,
 * duration and total) and handles leaving the parking. onCreateView reads the reservation, its
 * parking and the stored user from the local offline database. onResume starts a one-second
 * countdown to the exit deadline and, when online, logs in again to see whether the server still
 * lists a reservation. exitFromParking stamps the exit time, then either tells the server and
 * clears the local reservations, or, offline, saves the reservation locally and restarts
 * OfflineModeMainActivity.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineResponseDataModel;
import parkey.sma.com.parkey.database.datamodels.UserOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

public class OfflineExitFragment extends Fragment implements  View.OnClickListener {
    private Context mContext;
    /**
     * String form of the reservation id, set only when a reservation was loaded, and sent to the
     * server by exitFromParking.
     */
    private String mReservationId;
    /**
     * Taken from OfflineModeMainActivity in onAttach; onClick forwards every exit-button press to
     * its exit().
     */
    private OnFragmentInteractionListener mCallback;
    MaterialDialog materialDialog;
    MaterialDialog materialDialogProgress;
    ParkingOfflineDataModel mParking;
    ReservationOfflineDataModel mReservation;
    UserOfflineDataModel mUser;
    /**
     * Created with the fragment on the main thread, so the Runnables posted by UpdateUI run
     * updateUI on the UI thread and can touch views.
     */
    Handler handler = new Handler();
    /**
     * Created lazily by createTimer and cancelled by destroyTimer; cancelling does not clear the
     * field, so a later createTimer call schedules nothing.
     */
    Timer timer;
    private String btCode;
    private OnFragmentInteractionListener mListener;
    TextView mExitTimeTimerTxtView;
    private Button mExitActionBtn;
    private Button mNearButton;
    /**
     * Set by exitFromParking and by updateUI once the next pay step is reached.
     */
    boolean isExited = false;

    private final String TAG = ExitFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_exit, container, false);
        // Setting the status bar colour needs API 21 (Lollipop), so older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.orange_status_parkey));
        }
        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(getActivity());
        try {
            // A failed open is only logged; the read below still runs.
            reservationOfflineDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mContext = getActivity();
        // Null when no offline reservation is stored; that null disables the parking lookup and
        // all view binding below.
        mReservation = reservationOfflineDataSource.getReservationOffline();
        reservationOfflineDataSource.close();
        ParkingOfflineDataSource parkingOfflineDataSource= new ParkingOfflineDataSource(getActivity());
        try {
             parkingOfflineDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(mReservation !=null)mParking = parkingOfflineDataSource.getParkingWithId(mReservation.getParking_id());
        parkingOfflineDataSource.close();

        UserOfflineDataSource userOfflineDataSource = new UserOfflineDataSource(getActivity());
        try {
            userOfflineDataSource.open();
            // The stored credentials are reused by onResume for the background login.
            mUser = userOfflineDataSource.getUserOffline();

            userOfflineDataSource.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }


        // Views are bound only with a reservation, so otherwise the buttons and
        // mExitTimeTimerTxtView stay null and the exit button has no listener.
        if(mReservation !=null) {
            mReservationId = String.valueOf(mReservation.getReservation_id());
            ((TextView)view.findViewById(R.id.offline_parkingName_txt_exit)).setText(mParking.getName());
            ((TextView)view.findViewById(R.id.offline_parkingAddress_txt_exit)).setText(mParking.getAddress());
            String enterTimeStampString = mReservation.getEnter_time();
            String paymentTimeStamp = mReservation.getPayment_time();

            // Each timestamp is parsed once and shown twice, as the time (HH:mm) then the date
            // (yyyy-MM-dd) joined by " del ".
            Date enterTime = DateUtils.dateStringToDate(enterTimeStampString);
            Date paymentTime = DateUtils.dateStringToDate(paymentTimeStamp);
            final String dateFormat = "yyyy-MM-dd";
            final String hoursFormat = "HH:mm";

            ((TextView)view.findViewById(R.id.offline_entryDate_txt_exit)).setText(getString(R.string.entry_time)+" : " + DateUtils.dateToString(enterTime,hoursFormat) + " del " +  DateUtils.dateToString(enterTime,dateFormat));
            ((TextView)view.findViewById(R.id.offline_exitDate_txt_exit)).setText(getString(R.string.pay_time)+" : " + DateUtils.dateToString(paymentTime,hoursFormat) + " del " + DateUtils.dateToString(paymentTime,dateFormat));
            ((TextView)view.findViewById(R.id.offline_duration_txt_exit)).setText(getString(R.string.stop_time)+" : " + mReservation.getTimeOfParking());
            ((TextView)view.findViewById(R.id.offline_price_txt_exit)).setText(AmountUtil.formatAmount(Float.valueOf(mReservation.getTotal_value())));

            mExitTimeTimerTxtView = (TextView) view.findViewById(R.id.offline_next_price_txt_exit);
            // Placeholder until the first timer tick, which fires at once because createTimer uses
            // a zero delay.
            mExitTimeTimerTxtView.setText("00:00");
            mNearButton = (Button) view.findViewById(R.id.offline_near_btn_exit);
            mExitActionBtn = (Button) view.findViewById(R.id.offline_action_btn_exit);
            mExitActionBtn.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown timer starts only with a reservation and when isPenaltyTime() is
        // false.
        if(mReservation != null && !mReservation.isPenaltyTime())createTimer();
        // The server check runs only when CommonUtilities reports a connection; offline the screen
        // relies on local data alone.
        if(CommonUtilities.checkNetworkConnection(getActivity())) {
            ParkeyFacade.getInstance().loginNotify(true, mUser.getUsername(), mUser.getPassword(), new ResponseCallback<UserDatamodel>() {
                @Override
                public void requestCallback(boolean success, UserDatamodel responseObject) {
                    // The reply can arrive after the fragment has left its activity, in which case
                    // nothing is done.
                    if (getActivity() == null) {
                        return;
                    }
                    if (success) {
                        // An empty reservation list means the server no longer has an open
                        // reservation: input is blocked while local reservations are deleted and
                        // StartActivity is opened with CLEAR_TOP, then touch is restored and this
                        // activity finishes.
                        if (responseObject.getReservation().isEmpty()) {
                            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(mContext);
                            try {
                                reservationOfflineDataSource.open();
                                reservationOfflineDataSource.deleteAllReservations();

                                Intent intent = new Intent(mContext, StartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(intent);

                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                getActivity().finish();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A failed login only shows the connection alert; local data is left
                        // untouched.
                        CommonUtilities.showConnectionAlert(getActivity(),true);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no more updateUI calls are posted after the fragment is destroyed.
        destroyTimer();
    }

    public ReservationOfflineDataModel getmReservation() {
        return mReservation;
    }

    public ParkingOfflineDataModel getmParking() {
        return mParking;
    }

    /**
     * Shows the exit button and hides the near button; disableExitBtn does the reverse, and both
     * guard for the null buttons left when no reservation was bound.
     */
    public void showExitBtn(){
        if(mExitActionBtn !=null)mExitActionBtn.setVisibility(View.VISIBLE);
        if(mNearButton !=null)mNearButton.setVisibility(View.INVISIBLE);

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The container activity must be an OfflineModeMainActivity,
        // otherwise an exception is thrown
        try {
            mCallback = ((OfflineModeMainActivity) activity).callbackExitFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    public void showAlertExit(){
        // Non-cancelable, so it closes only through its positive button.
        materialDialog = new MaterialDialog.Builder(getActivity())
                .title("Uscita")
                .content("Grazie per avere usato Parkey!")
                .positiveText("Arrivederci")
                .cancelable(false)
                .show();
    }
    public void showProgressExit(){
        // Indeterminate, non-cancelable spinner kept in materialDialogProgress so dissmissDialog
        // can close it later.
        materialDialogProgress = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.exit))
                .content(getString(R.string.loading))
                .progress(true, 0)
                .cancelable(false)
                .show();
    }
    public void dissmissDialog(){
        // Expects showProgressExit to have run first; exitFromParking checks for null before
        // calling.
        materialDialogProgress.dismiss();
    }
    public void exitFromParking(){
        if(materialDialogProgress != null)dissmissDialog();
        // Set and the timer stopped before the exit time is taken, so a pending tick cannot start
        // the pay-step navigation during exit.
        isExited = true;
        destroyTimer();
        Date now = new Date();
        // Unpadded hour, so 9 in the morning is written as "9:05:00", not "09:05:00"; formatted in
        // the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        mReservation.setExit_time(dateFormat.format(now));
        if( CommonUtilities.checkNetworkConnection(getActivity())) {
            // Only success is handled; on failure the local reservation stays and the screen is
            // not changed.
            ParkeyFacade.getInstance().offlineReservationExit(mReservationId, mReservation.getExit_time(), new ResponseCallback<ReservationOfflineResponseDataModel>() {
                @Override
                public void requestCallback(boolean success, ReservationOfflineResponseDataModel responseObject) {
                    if (success){
                        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(mContext);
                        try {
                            reservationOfflineDataSource.open();
                            // Every local reservation is removed before StartActivity opens in a
                            // new task that replaces the current one.
                            reservationOfflineDataSource.deleteAllReservations();

                            Intent intent = new Intent(mContext, StartActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mContext.startActivity(intent);
                            // Checked because the reply can arrive after the fragment is detached.
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{
            // Without a network the exit is kept locally: status 4 and the new exit time are
            // written to the stored reservation, and OfflineModeMainActivity is restarted in a
            // fresh task so it reloads from that row.
            mReservation.setReservation_status(4);
            ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(getActivity());
            try {
                reservationOfflineDataSource.open();
                reservationOfflineDataSource.updateReservationOffline(mReservation);
                reservationOfflineDataSource.close();
                Intent intent = new Intent(getActivity(), OfflineModeMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    public void disableExitBtn(){
        if(mExitActionBtn != null)mExitActionBtn.setVisibility(View.INVISIBLE);
        if(mNearButton != null)mNearButton.setVisibility(View.VISIBLE);
    }
    public interface OnFragmentInteractionListener {
        void exit();
    }
    /**
     * Runs on each tick: before the pay step it shows getLefTimeToExit(); once nextPayStepReached
     * is true it stops the timer, shows "00:00", marks the fragment exited and opens
     * StartActivity.
     */
    private void updateUI() {
        if (mReservation != null) {
            if(!mReservation.nextPayStepReached){
                mExitTimeTimerTxtView.setText(mReservation.getLefTimeToExit());
            }
            if (mReservation.nextPayStepReached) {
                destroyTimer();
                mExitTimeTimerTxtView.setText("00:00");
                if(!isExited && mExitTimeTimerTxtView.getText().equals("00:00")) {
                }
                isExited=true;

                nextPayStepReached();
            }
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
            // Zero delay and a 1000 ms period, so the first refresh is immediate and later ones
            // come each second.
            timer.schedule(updateUI, 0, 1000);
        }
    }
    private void destroyTimer() {
        if(timer != null) {
            timer.cancel();
        }
    }
    private void  nextPayStepReached(){
        // CLEAR_TOP with SINGLE_TOP brings back an existing StartActivity in the task and closes
        // the activities above it, instead of stacking a new one.
        Intent intent = new Intent(getActivity(), StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the exit button is registered with this listener, and only when a reservation was
        // loaded.
        mCallback.exit();
    }
}
