/*
 * Takes an email for password recovery and, if it passes validation, sends a reset request through
 * the facade; an "ok" answer replaces the login container with PasswordResetfragment. A second
 * button goes straight to that reset screen without any request. The toolbar becomes the host's
 * action bar, with a back arrow that runs the activity's back handling. onAttach takes its
 * listener from LoginActivity, so the fragment can only attach to that activity.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.LoginActivity;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.TimeOutProgessUtil;

public class PasswordFragment extends Fragment {

    private EditText mEmail;

    private Toolbar mToolbar;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed calls it only while attached.
     */
    private CallbackPasswordFragment mListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        // The host must be an ActionBarActivity or these casts throw ClassCastException.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_password);
        ((ActionBarActivity)getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mEmail = (EditText) view.findViewById(R.id.userName_passwordRecovery_fragment);
        view.findViewById(R.id.reset_btn_forgetPassword_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // For users who already hold a reset code; addToBackStack lets back return to this
                // screen.
                Fragment passwordResetFr = new PasswordResetfragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout_login,
                        passwordResetFr);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });


        // One dialog per created view, shared by every confirm tap.
        final TimeOutProgessUtil progress = new TimeOutProgessUtil(getActivity(),getString(R.string.forgot_pwd), getString(R.string.reset_in_progress));
        view.findViewById(R.id.confirm_btn_forgetPassword_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first, whether or not the email is valid.
                hideKeyboard();
                // An invalid email stops here with a toast and no request is sent.
                if (!CommonUtilities.validateEmail(mEmail.getText().toString()))
                    Toast.makeText(getActivity(), getString(R.string.forgot_pwd_email_not_valid), Toast.LENGTH_SHORT).show();
                else {

                    progress.showDialog();

                    // Both branches dismiss the dialog. Only an "ok" answer replaces this screen,
                    // and it keeps the back-stack entry; a refusal, e.g. an unknown email, shows the
                    // error.
                    ParkeyFacade.getInstance().forgotPasswordWithEmailCallback(mEmail.getText().toString(), new ResponseCallback<ResponseDatamodel>() {
                        @Override
                        public void requestCallback(boolean isSuccess, ResponseDatamodel responseObject) {
                            // The answer can arrive after detach, when getActivity is null and
                            // getString or getFragmentManager would fail.
                            if (getActivity() == null) {
                                return;
                            }
                            // isSuccess is tested first so responseObject is only read on success;
                            // the code is compared ignoring case.
                            if (isSuccess && responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                                progress.dismissDialog();
                                Fragment passwordResetFr = new PasswordResetfragment();
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.main_layout_login,
                                        passwordResetFr);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            } else {
                                // errore
                                progress.dismissDialog();
                                Toast.makeText(getActivity(), getString(R.string.forgot_pwd_error), Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
                }
            }
        });
        return view;
    }

    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast, not an interface check, raises the exception for any other activity type.
            mListener = ((LoginActivity)activity).callbackPasswordFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns without hiding when nothing has focus, since there is no window token to pass.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();

        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface CallbackPasswordFragment {
        /**
         * Raised by onButtonPressed through the listener taken from LoginActivity.
         */
        public void onFragmentInteraction();
    }

}
