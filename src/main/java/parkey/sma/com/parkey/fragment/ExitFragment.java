/*
 * Shows the paid reservation held by ParkeyFacade and drives the exit from the car park.
 * onCreateView fills the summary views and wires the action button to one of two
 * CallbackExitFragment methods, picked by the parking's access flag; the host StartActivity
 * supplies that callback in onAttach. From onResume a java.util.Timer ticks each second and posts
 * to the Handler, so updateUI refreshes the remaining time until nextPayStepReached turns true,
 * then relaunches StartActivity. exitFromParking stops that timer and sends the exit request, and
 * showExitBtn has to run before an automatic-exit click for btCode to be set.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class ExitFragment extends Fragment {
    /**
     * Implemented by the host activity; each click calls exactly one of these, depending on
     * isAutomatic.
     */
    public interface CallbackExitFragment {
        void actionExitBtnManual(String reservationId);
        void actionExitBtnAutomatic(String bluetoothCode);
    }
    /**
     * Read once in onCreateView; when it is null, every view field below stays null and onResume
     * never starts the timer.
     */
    ReservationDatamodel mReservation;
    private Button mExitActionBtn;
    private Button mNearButton;
    Timer timer;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the fragment;
     * updateUI touches views, so that thread has to be the UI thread.
     */
    Handler handler = new Handler();
    TextView mExitTimeTimerTxtView;
    MaterialDialog materialDialog;
    MaterialDialog materialDialogProgress;
    private CallbackExitFragment mListener;
    /**
     * Set true by exitFromParking and again when the next pay step is reached.
     */
    boolean isExited = false;
    private boolean isAutomatic;
    private String mReservationId;
    /**
     * Null until showExitBtn stores a code; the automatic button forwards whatever value is here
     * at click time.
     */
    private String btCode;
    private final String TAG = ExitFragment.class.getSimpleName();

    public ExitFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_exit, container, false);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.orange_status_parkey));
        }
        mReservation = ParkeyFacade.getInstance().getPayedReservation();
        if(mReservation!=null){
            mReservationId = mReservation.getId();
            // The access flag picks the exit mode: true gives the automatic exit button, false the
            // manual key-withdrawal button.
            isAutomatic = mReservation.getParking().getAccess();
            ((TextView)view.findViewById(R.id.parkingName_txt_exit)).setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getName()));
            ((TextView)view.findViewById(R.id.parkingAddress_txt_exit)).setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getAddress()));
            String enterTimeStampString = mReservation.getEnterTime();
            String paymentTimeStamp = mReservation.getPaymentTime();
            // Both timestamps are parsed to Date so each can be shown below as a separate "HH:mm"
            // time part and "yyyy-MM-dd" date part.
            Date enterTime = DateUtils.dateStringToDate(enterTimeStampString);
            Date paymentTime = DateUtils.dateStringToDate(paymentTimeStamp);
            final String dateFormat = "yyyy-MM-dd";
            final String hoursFormat = "HH:mm";
            //czas wejscia
            ((TextView)view.findViewById(R.id.entryDate_txt_exit)).setText(getString(R.string.entry_time)+" : "+DateUtils.dateToString(enterTime,hoursFormat)+" del "+DateUtils.dateToString(enterTime,dateFormat));
            //czas platnosci
            ((TextView)view.findViewById(R.id.exitDate_txt_exit)).setText(getString(R.string.pay_time)+" : "+DateUtils.dateToString(paymentTime,hoursFormat)+" del "+DateUtils.dateToString(paymentTime, dateFormat));
            ((TextView)view.findViewById(R.id.duration_txt_exit)).setText(getString(R.string.stop_time)+" : "+mReservation.getTimeOfParking());
            ((TextView) view.findViewById(R.id.price_txt_exit)).setText(AmountUtil.formatAmount(mReservation.getValue()));
            // Starts at "00:00" and is overwritten on each tick by updateUI with the reservation's
            // remaining time.
            mExitTimeTimerTxtView = (TextView)view.findViewById(R.id.next_price_txt_exit);
            mExitTimeTimerTxtView.setText("00:00");
            mExitActionBtn = (Button)view.findViewById(R.id.action_btn_exit);
            mNearButton = (Button)view.findViewById(R.id.near_btn_exit);
            if(isAutomatic){
                mExitActionBtn.setText(getString(R.string.parking_exit));
                view.findViewById(R.id.action_btn_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes btCode as it stands at click time, which is still null if
                        // showExitBtn has not been called.
                        mListener.actionExitBtnAutomatic(btCode);

                    }
                });
            }
            else{
                mExitActionBtn.setText(getString(R.string.withdraw_key));
                view.findViewById(R.id.action_btn_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.actionExitBtnManual(mReservationId);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown runs only with a reservation and when isPenaltyTime() is false.
        // createTimer skips if a timer already exists, so repeated resumes do not stack timers.
        if(mReservation != null && !mReservation.isPenaltyTime()) {
            createTimer();
            Log.d("TIMER", "WARTOSC FLAGI w onResume:" + mReservation.nextPayStepReached);
            Log.d("TIMER", "STWORZENIE TIMERA");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels the timer so its task stops posting updateUI once the fragment is destroyed.
        destroyTimer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The callback is read from a field of StartActivity, so the cast fails for any other
            // host and the ClassCastException is rethrown with the activity's name.
            mListener = ((StartActivity) activity).callbackExitFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    public void showAlertExit(){
        // Not cancelable, so only the positive button closes it.
        materialDialog = new MaterialDialog.Builder(getActivity())
                .title("Uscita")
                .content("Grazie per avere usato Parkey!")
                .positiveText("Arrivederci")
                .cancelable(false)
                .show();
    }

    public void showProgressExit(){
        // progress(true, 0) gives an indeterminate spinner; the dialog stays up until
        // dissmissDialog or exitFromParking dismisses it.
        materialDialogProgress = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.exit))
                .content(getString(R.string.loading))
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void dissmissDialog(){
        // Expects showProgressExit to have run first, since materialDialogProgress is assigned
        // only there.
        materialDialogProgress.dismiss();
    }

    public void exitFromParking() {
        if(materialDialogProgress!=null){
            materialDialogProgress.dismiss();
        }
        // Marks the exit and cancels the countdown before the request goes out, so no further
        // ticks are scheduled while it is pending.
        isExited = true;
        destroyTimer();
        Log.d(TAG, "requestExit" + mReservationId);
        ParkeyFacade.getInstance().reservationExit(mReservationId, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                // The response can arrive after the fragment is detached; returning then avoids
                // calling into a null activity.
                if (getActivity() == null) {
                    return;
                }
                // FLAG_NOT_TOUCHABLE is cleared whatever the outcome, so the window takes touches
                // again on both success and failure.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (success) {
                    Log.i(TAG, "reservation exit success");
                    ((StartActivity)getActivity()).setCustomProgressBarVisibility(false);
                    // Static flag on StartActivity, shared by the class rather than held by this
                    // fragment.
                    StartActivity.mShowButtons = false;
                } else {
                    CommonUtilities.showConnectionAlert(getActivity(), false);

                }
            }
        });
    }

    public void showExitBtn(String btCode){
        // The buttons are null when onCreateView found no reservation or the view does not exist
        // yet, hence the checks.
        if(mExitActionBtn!=null) {
            mExitActionBtn.setVisibility(View.VISIBLE);
        }
        if(mNearButton!=null){
            mNearButton.setVisibility(View.INVISIBLE);
        }
        // Stored for the automatic exit click listener set up in onCreateView.
        this.btCode = btCode;

    }

    public void disableExitBtn(){
        if(mExitActionBtn!=null) {
            mExitActionBtn.setVisibility(View.INVISIBLE);
        }
        if(mNearButton!=null){
            mNearButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateUI() {
        if (mReservation != null) {
            Log.d("TIMER", "WARTOSC FLAGI w update:"+mReservation.nextPayStepReached);
            // Before the next pay step, each tick shows getLefTimeToExit(); once the flag turns
            // true, the branch below stops the countdown.
            if (!mReservation.nextPayStepReached) {
                    mExitTimeTimerTxtView.setText(mReservation.getLefTimeToExit());
                    Log.d("TIMER", "METODA ODSWIEZANIA CZASU");
            }
            if (mReservation.nextPayStepReached) {
                Log.d("TIMER", "WARTOSC FLAGI w zniszcz:" + mReservation.nextPayStepReached);
                Log.d("TIMER", "ZNISZCZENIE TIMERA");
                // Cancelling first stops further ticks; the timer field is not cleared, so a later
                // createTimer call logs and skips instead of starting a new timer.
                destroyTimer();
                mExitTimeTimerTxtView.setText("00:00");

                if (!isExited && mExitTimeTimerTxtView.getText().equals("00:00")) {
                }
                isExited = true;
                // Relaunches StartActivity on the tick where the flag is first seen true.
                nextPayStepReached();
            }
        }
    }

    private void createTimer() {
        // A non-null field, even one holding a cancelled timer, is enough to skip creation.
        if(timer != null) {
            Log.i(TAG, "timer already created, skipping...");
        } else {
            TimerTask updateUI = new UpdateUI();
            timer = new Timer();
            // Delay 0 and period 1000 ms: the first tick runs at once and later ones about every
            // second on the Timer's background thread.
            timer.schedule(updateUI, 0, 1000);
        }
    }

    private void destroyTimer() {
        if(timer != null) timer.cancel();
    }

    private void nextPayStepReached() {
        Log.i(TAG, "nextPayStepReached");
        Intent intent = new Intent(getActivity(), StartActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing StartActivity in the task is brought to the
        // front and the activities above it are finished, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    class UpdateUI extends TimerTask {
        public void run() {
            // Views cannot be updated from the Timer thread, so each tick hands updateUI to the
            // handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    updateUI();
                }
            });
        }
    }

}
