/*
 * Collects a username and password, sends them to ParkeyFacade.login and routes the user according
 * to the reply. doLogin shows a TimeOutProgessUtil dialog, then: an "ok" reply for an active user
 * requests GCM registration and opens StartActivity in a fresh task; an "ok" reply for an inactive
 * user opens RegisterActivity for activation; a "ko" reply or a failed request shows an alert. The
 * forgot button goes to the callback that the host LoginActivity exposes, which onAttach reads and
 * onDetach clears.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.LoginActivity;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.TimeOutProgessUtil;
import parkey.sma.com.parkey.utils.gcm.GcmUtils;
import parkey.sma.com.parkey.utils.gcm.RegisterApp;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getSimpleName();
    private CallbackLoginFragment mListener;
    private Toolbar mToolbar;
    private EditText mUsernameText;
    private EditText mPasswordText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_login, container, false);
        // The host has to be an ActionBarActivity, since this toolbar is installed as its support
        // action bar with the title hidden.
        mToolbar = (Toolbar)view.findViewById(R.id.toolbar_login);
        ((ActionBarActivity)getActivity()).setSupportActionBar(mToolbar);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        mUsernameText = (EditText) view.findViewById(R.id.userName_login_fragment);
        mPasswordText = (EditText) view.findViewById(R.id.password_login_fragment);
        Button loginBtn = (Button) view.findViewById(R.id.confirm_btn_login_fragment);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        Button forgetBtn = (Button) view.findViewById(R.id.forget_btn_login_fragment);
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed();
            }
        });
        return view;
    }

    public void onButtonPressed() {
        // mListener is null once onDetach has run, so taps after detaching are ignored.
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Reads the host's field rather than casting the activity to the interface, so only a
            // LoginActivity host works; any other host gets a rethrown ClassCastException.
            mListener = ((LoginActivity) activity).callbackLoginFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface CallbackLoginFragment {
         void onFragmentInteraction();
    }

    private void doLogin() {
        hideKeyboard();
        final TimeOutProgessUtil progress = new TimeOutProgessUtil(getActivity(),getString(R.string.login),getString(R.string.auth_in_progress));
        progress.showDialog();
        // Both fields are read as typed, without trimming or empty checks, before the request is
        // sent.
        String username = mUsernameText.getText().toString();
        String password = mPasswordText.getText().toString();
        ParkeyFacade.getInstance().login(username, password, new ResponseCallback<UserDatamodel>() {
            @Override
            public void requestCallback(boolean success, UserDatamodel responseObject, FacadeError error) {
                if (success) {
                    UserDatamodel mUserDataModel = responseObject;
                    // success only means the request went through; the reply's own code then
                    // decides between "ok" and "ko".
                    if (mUserDataModel.getResponseCode().equals("ok")) {
                        if(mUserDataModel.getUser().getActive()){
                            // GCM registration is requested with the returned user id before the
                            // activity switch.
                            registerGcmService(mUserDataModel.getUser().getId());
                            progress.dismissDialog();
                            Intent intent = new Intent(getActivity(), StartActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                            // StartActivity does not return to the login screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                        else{
                            progress.dismissDialog();
                            Intent intent = new Intent(getActivity(), RegisterActivity.class);
                            // An inactive account goes to RegisterActivity with the "activation"
                            // extra set to true, again in a cleared task.
                            intent.putExtra("activation",true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    } else if (mUserDataModel.getResponseCode().equals("ko")) {
                        progress.dismissDialog();
                        // Shows the message text carried by the reply itself.
                        CommonUtilities.showErrorAlert(getActivity(), false, getString(R.string.try_again), getString(R.string.login), mUserDataModel.getResponseMessage());
                    }
                } else {
                    progress.dismissDialog();
                    // A FacadeError carries its own message and takes precedence; with no error
                    // object, a generic connection alert is shown instead.
                    if(error != null) {
                        CommonUtilities.showErrorAlert(getActivity(), false,getString(R.string.try_again),getString(R.string.login),error.getErrorMessage());
                        return;
                    }
                    CommonUtilities.showConnectionAlert(getActivity(), false);
                }
            }
        });
    }

    private void registerGcmService(String user) {
        Context context = getActivity().getBaseContext();
        // Nothing is registered unless the Play Services check passes.
        if (GcmUtils.checkPlayServices(context, getActivity())) {
            String regid = GcmUtils.getRegistrationId(context);
            GoogleCloudMessaging gcm = GcmUtils.getGoogleCloudMessage(context);
            // An empty stored id means the device has no GCM registration yet; only then, and only
            // with a user id, is RegisterApp run with the app version and that id.
            if (regid.isEmpty()) {
                if(user != null) {
                    new RegisterApp(context, gcm, CommonUtilities.getAppVersion(context), user).execute();
                } else {
                    Log.d(TAG, "You should login first to register device");
                }
            } else {
                Log.d(TAG, "Device already Registered");
            }
        } else {
            Log.w(TAG, "No valid Google Play Services APK found.");
        }
    }

    public void hideKeyboard() {
        if(getActivity() == null) {
            Log.e(TAG, "ILLEGAL STATE: activity is null");
        } else {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            // The keyboard is hidden through the focused view's window token, so with no focused
            // view nothing is done; HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open.
            if (v != null) inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
