/*
 * Takes email, reset code and new password, checks them locally, then asks the facade to reset the
 * password. An "ok" answer clears the whole back stack, shows a confirmation and puts
 * LoginFragment in the login container; any other outcome leaves the form with an error toast. The
 * toolbar is set up as the host's action bar with a back arrow, as in the recovery screen.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.TimeOutProgessUtil;

public class PasswordResetfragment extends Fragment {

    private static final String TAG = PasswordResetfragment.class.getSimpleName();

    Toolbar mToolbar;
    /**
     * Bound in onCreateView and read on each confirm tap.
     */
    EditText  mEmail, mResetCode, mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);


        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_reset_password);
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




        mEmail = (EditText) view.findViewById(R.id.userName_reset_password_fragment);
        mResetCode = (EditText) view.findViewById(R.id.resetCode_reset_password_fragment);
        mPassword = (EditText) view.findViewById(R.id.nuovaPassword_reset_password_fragment);
        view.findViewById(R.id.confirm_btn_reset_password_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only valid input hides the keyboard and sends the request.
                if (dataValidation(mPassword,  mEmail, mResetCode)) {
                    hideKeyboard();
                    changePassword(mPassword.getText().toString(),  mEmail.getText().toString(), mResetCode.getText().toString());
                }
            }
        });
        return view;
    }

    /**
     * Checks emptiness in order password, email, code; the first empty field gets a toast and
     * false. With all present, the result is true only if the password has at least 6 characters,
     * the email passes validateEmail and the code has exactly 4; these failures show no toast,
     * e.g. password "abc12" with a valid email and code "1234" silently returns false.
     */
    private boolean dataValidation(EditText pwd, EditText email, EditText code) {
        boolean toReturn = false;


        if (pwd.getText().toString() != null && pwd.getText().toString().length() != 0) {
            if (email.getText().toString() != null && email.getText().toString().length() != 0) {
                if (code.getText().toString() != null && code.getText().toString().length() != 0) {
                    toReturn = true;
                    if (pwd.getText().toString().length() < 6)
                        toReturn = false;
                    if(!CommonUtilities.validateEmail(email.getText().toString()))
                        toReturn = false;

                    if (code.getText().toString().length() != 4)
                        toReturn = false;
                } else
                    Toast.makeText(getActivity(), getString(R.string.resetCode_not_entered), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getActivity(), getString(R.string.email_not_entered), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getActivity(), getString(R.string.pwd_not_entered), Toast.LENGTH_LONG).show();

        return toReturn;
    }

    private void changePassword(String pwd, String email, String code) {

        // A new dialog is built per call.
        final TimeOutProgessUtil progress = new TimeOutProgessUtil(getActivity(), getString(R.string.pwd_changing), getString(R.string.edit_in_progress));

        // A null argument is only logged and no request is sent.
        if (pwd == null)
            Log.e(TAG,"ILLEGALE STATE pwd: null");
        else if (code == null)
            Log.e(TAG,"ILLEGALE STATE code: null");
        else if (email == null)
            Log.e(TAG,"ILLEGALE STATE email: null");
        else {
            progress.showDialog();
            ParkeyFacade.getInstance().resetPasswordCallback(pwd, email, code, new ResponseCallback<ResponseDatamodel>() {
                @Override
                public void requestCallback(boolean finishedOk, ResponseDatamodel responseObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    // A request that did not finish shows the same error as a refused one.
                    if (finishedOk) {
                        if (responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                            progress.dismissDialog();
                            // Pops every back-stack entry, including those pushed by the recovery
                            // screens, so back cannot return to them.
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Toast.makeText(getActivity(), getString(R.string.pwd_changed), Toast.LENGTH_LONG).show();
                            Fragment loginFr = new LoginFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.main_layout_login, loginFr);
                            // Committed without addToBackStack, so the login screen becomes the
                            // base of the container.
                            transaction.commit();
                        } else {
                            progress.dismissDialog();
                            Toast.makeText(getActivity(), getString(R.string.pwd_error_when_changing), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Same dismissal and message as a refused code.
                        progress.dismissDialog();
                        Toast.makeText(getActivity(), getString(R.string.pwd_error_when_changing), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void hideKeyboard() {

        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(getActivity().INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();

        // Nothing focused means no window token, so the keyboard is left alone.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
