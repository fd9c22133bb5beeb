/*
 * Shows the first registration step with a back toolbar and five text fields. On confirm,
 * controlInsertData checks the fields; on success a new map of four entries is built and handed to
 * the listener, on failure a general toast follows the field's own one. The repeated password is
 * only checked, never passed on. The listener comes from the RegisterActivity's field at attach
 * time and is cleared at detach.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.utils.CommonUtilities;

/**
 * First registration step. It collects the account data (name, surname, email, password) and
 * passes it to the host activity through the step-1 callback once controlInsertData accepts it.
 */
public class RegistrationStep1Fragment extends Fragment {

    private CallbackRegistrationStep1Fragment mListener;
    private Toolbar mToolbar;

    EditText mName;
    EditText mSurname;
    EditText mEmail;
    EditText mPassword;
    EditText mPasswordConfirm;
    /**
     * Null until the first accepted confirm, then replaced by a new map on each one.
     */
    HashMap<String, String> mRegistrationDataStep1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_step1, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_registration_step1);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mName = (EditText) view.findViewById(R.id.name_editTxt_registration_step1);
        mSurname = (EditText) view.findViewById(R.id.surname_editTxt_registration_step1);
        mEmail = (EditText) view.findViewById(R.id.email_editTxt_registration_step1);
        mPassword = (EditText) view.findViewById(R.id.password_editTxt_registration_step1);
        mPasswordConfirm = (EditText) view.findViewById(R.id.passwordConfirm_editTxt_registration_step1);

        Button btn = (Button) view.findViewById(R.id.confirm_btn_registration_step1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check shows two toasts: the field's own from fieldError, then this
                // general one.
                if (controlInsertData(mName, mSurname, mEmail, mPassword, mPasswordConfirm)) {
                    // The keys are sent as they are as the Register.json parameters; the facade
                    // keeps "email" and "password" as the login credentials.
                    mRegistrationDataStep1 = new HashMap<String, String>();
                    mRegistrationDataStep1.put("name", mName.getText().toString());
                    mRegistrationDataStep1.put("surname", mSurname.getText().toString());
                    // Only the email is trimmed; it was validated with any spaces it had, while
                    // name, surname and password go exactly as typed.
                    mRegistrationDataStep1.put("email", mEmail.getText().toString().trim());
                    // The repeated password is left out of the map; it served only the match
                    // check.
                    mRegistrationDataStep1.put("password", mPassword.getText().toString());
                    onButtonPressed();
                } else
                    Toast.makeText(getActivity(), getString(R.string.alert_data_no_valid), Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }

    public void onButtonPressed() {
        if (mListener != null) {
            // Passes the map of the last accepted confirm, or null if onButtonPressed is called
            // before any.
            mListener.onConfirmBtnClicked(mRegistrationDataStep1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host other than RegisterActivity fails this cast and the exception is rethrown
            // with the host's name; the listener is whatever that field holds at attach time.
            mListener = ((RegisterActivity) activity).callbackRegistrationStep1Fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, confirms reach no listener.
        mListener = null;
    }

    /**
     * Receives the account data entered in this step once it has been validated.
     */
    public interface CallbackRegistrationStep1Fragment {

        public void onConfirmBtnClicked(HashMap<String, String> registrationDataStep1);
    }

    /**
     * Checks name, surname, email (empty, then format), password (empty, then at least 6
     * characters) and the repeated password, in that order, stopping at the first failure: only
     * that field gets an error mark and its own toast.
     */
    public boolean controlInsertData(EditText nameEdt, EditText surnameEdt, EditText emailEdt, EditText passwordEdt, EditText passwordConfirmEdt) {
        // The texts are not trimmed, so a field of only spaces passes its empty check: a name of
        // two spaces has length 2.
        String name = nameEdt.getText().toString();
        String surname = surnameEdt.getText().toString();
        String email = emailEdt.getText().toString();
        String password = passwordEdt.getText().toString();
        String passwordConfirm = passwordConfirmEdt.getText().toString();

        if (name.length() == 0) {
            return fieldError(nameEdt, R.string.name_not_entered);
        }
        if (surname.length() == 0) {
            return fieldError(surnameEdt, R.string.surname_not_entered);
        }
        if (email.length() == 0) {
            return fieldError(emailEdt, R.string.email_not_entered);
        }
        // The format check runs only on a non-empty email, so an empty one gets the "not entered"
        // message rather than "not valid".
        if (!CommonUtilities.validateEmail(email)) {
            return fieldError(emailEdt, R.string.forgot_pwd_email_not_valid);
        }
        if (password.length() == 0) {
            return fieldError(passwordEdt, R.string.pwd_not_entered);
        }
        // Five characters such as "abc12" fail here with pwd_too_short; "abc123" passes.
        if (password.length() < 6) {
            return fieldError(passwordEdt, R.string.pwd_too_short);
        }
        // Compared exactly, case included, and only after the length rules, so a short password
        // reports too short even when the repeat differs.
        if (!password.equals(passwordConfirm)) {
            return fieldError(passwordConfirmEdt, R.string.pwd_not_matching);
        }
        return true;
    }

    /**
     * Returns false so each check can return this result directly; the error mark and the toast
     * show the same text.
     */
    private boolean fieldError(EditText field, int message) {
        field.setError(getString(message));
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_LONG).show();
        return false;
    }
}
