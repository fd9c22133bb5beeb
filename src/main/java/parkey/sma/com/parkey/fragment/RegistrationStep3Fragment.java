/*
 * Builds the card-details step of registration. It inflates the layout and installs its toolbar as
 * the host activity's action bar, with a back arrow. It fills two spinners from the month and year
 * array resources. On confirm, controlInsertData checks the text fields in a fixed order and stops
 * at the first failure. Only when every check passes are the six values copied into a fresh map,
 * which onButtonPressed hands to the callback that onAttach reads from RegisterActivity. onDetach
 * clears that callback, so a confirm that comes after detaching sends nothing.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class RegistrationStep3Fragment extends Fragment {

    /**
     * Taken from the host's field in onAttach and set to null in onDetach; it can also be null if
     * the host never set that field.
     */
    private CallbackRegistrationStep3Fragment mListener;
    private Toolbar mToolbar;

    EditText mCardNumber;
    EditText mCardCcV;
    EditText mCardOwnerName;
    EditText mCardOwnerEmail;
    /**
     * Rebuilt on every valid confirm, with the keys "number", "month", "year", "ccv", "name" and
     * "email".
     */
    HashMap<String, String> mRegistrationDataStep3;
    Spinner mExpiryMonth;
    Spinner mExpiryYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_registration_step3, container, false);

        // setSupportActionBar needs a host that is an ActionBarActivity; any other host makes
        // these casts throw ClassCastException.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_register_step3);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through the activity's own back handling, the same path as
                // the hardware back key.
                getActivity().onBackPressed();
            }
        });
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mCardNumber = (EditText) view.findViewById(R.id.cardNumber_editTxt_registration_step3);
        mCardCcV = (EditText) view.findViewById(R.id.cardCvv_editTxt_registration_step3);
        mCardOwnerName = (EditText) view.findViewById(R.id.cardOwnerName_editTxt_registration_step3);
        mCardOwnerEmail = (EditText) view.findViewById(R.id.cardOwnerEmail_editTxt_registration_step3);

        Button btn = (Button) view.findViewById(R.id.confirm_btn_registration_step3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments pass email before name, which matches the order the checks run in:
                // number, CVV, email, name. A failure shows a second, general toast after the
                // field-specific one that controlInsertData already showed.
                if(controlInsertData(mCardNumber, mCardCcV, mCardOwnerEmail, mCardOwnerName)) {
                    mRegistrationDataStep3 = new HashMap<String, String>();
                    mRegistrationDataStep3.put("number", mCardNumber.getText().toString());
                    // The spinners are assigned further down in this method, but this only runs on
                    // a click, after onCreateView has returned, so they are set by then.
                    mRegistrationDataStep3.put("month", mExpiryMonth.getSelectedItem().toString());
                    mRegistrationDataStep3.put("year", mExpiryYear.getSelectedItem().toString());
                    mRegistrationDataStep3.put("ccv", mCardCcV.getText().toString());
                    mRegistrationDataStep3.put("name", mCardOwnerName.getText().toString());
                    mRegistrationDataStep3.put("email", mCardOwnerEmail.getText().toString());
                    onButtonPressed();
                } else
                    Toast.makeText(getActivity(), getString(R.string.alert_data_no_valid), Toast.LENGTH_LONG).show();
            }
        });


        // Whatever text is selected in the spinner is stored as-is, so the map values are the
        // exact entries of the month and year array resources.
        mExpiryMonth = (Spinner) view.findViewById(R.id.month_spinner_registration_step3);
        ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(getActivity(), R.array.month_array, android.R.layout.simple_spinner_item);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpiryMonth.setAdapter(adapterMonth);

        mExpiryYear = (Spinner) view.findViewById(R.id.year_spinner_registration_step3);
        ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(getActivity(), R.array.year_array, android.R.layout.simple_spinner_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpiryYear.setAdapter(adapterYear);

        return view;
    }



    /**
     * Does nothing while detached, because mListener is null then.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onConfirmBtnClicked(mRegistrationDataStep3);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a RegisterActivity fails the cast; it is rethrown with the
            // activity's toString prepended so the log names the host.
            mListener = ((RegisterActivity) activity).callbackRegistrationStep3Fragment;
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
     * Receives the card data entered in this step once it has been validated.
     */
    public interface CallbackRegistrationStep3Fragment {

        public void onConfirmBtnClicked(HashMap<String, String> registrationDataStep3);
    }

    /**
     * Returns false at the first empty or invalid field, after marking that field's error and
     * showing its toast. Later fields are not examined. For example, number "4111" with an empty
     * CVV flags only the CVV field, and email and name are never read. The name is checked only
     * once the email has passed both its empty test and its format test.
     */
    public boolean controlInsertData(EditText cardNumberEdtx, EditText cardCvvEdtx, EditText cardOwnerEmailEdtx, EditText cardOwnerNameEdtx) {
        String cardNumber;
        String cardOwnerName;
        String cardCvv;
        String cardOwnerEmail;
        boolean dataValid=true;

        cardNumber = cardNumberEdtx.getText().toString();
        if(cardNumber==null || cardNumber.length()==0) {
            cardNumberEdtx.setError(getString(R.string.card_not_entered));
            dataValid=false;
            Toast.makeText(getActivity(),getString(R.string.card_not_entered), Toast.LENGTH_LONG).show();
        } else {
            cardCvv = cardCvvEdtx.getText().toString();
            if(cardCvv==null || cardCvv.length()==0) {
                cardCvvEdtx.setError(getString(R.string.ccv_not_entered));
                dataValid=false;
                Toast.makeText(getActivity(),getString(R.string.ccv_not_entered), Toast.LENGTH_LONG).show();
            } else {
                cardOwnerEmail=cardOwnerEmailEdtx.getText().toString();
                if(cardOwnerEmail==null || cardOwnerEmail.length()==0) {
                    cardOwnerEmailEdtx.setError(getString(R.string.email_not_entered));
                    dataValid=false;
                    Toast.makeText(getActivity(),getString(R.string.email_not_entered), Toast.LENGTH_LONG).show();
                } else {
                    // The format check is delegated to CommonUtilities.validateEmail and reuses
                    // the forgot-password message string for its error.
                    if(!CommonUtilities.validateEmail(cardOwnerEmail)) {
                        cardOwnerEmailEdtx.setError(getString(R.string.forgot_pwd_email_not_valid));
                        dataValid=false;
                        Toast.makeText(getActivity(),getString(R.string.forgot_pwd_email_not_valid), Toast.LENGTH_LONG).show();
                    } else {
                        cardOwnerName = cardOwnerNameEdtx.getText().toString();
                        if(cardOwnerName==null || cardOwnerName.length()==0){
                            cardOwnerNameEdtx.setError(getString(R.string.name_not_entered));
                            dataValid=false;
                            Toast.makeText(getActivity(),getString(R.string.name_not_entered), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        // Stays true only when no branch above cleared it.
        return dataValid;
    }

}
