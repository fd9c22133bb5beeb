/*
 * Builds the billing-details step of registration, wiring a toolbar and back arrow the same way as
 * the card step. On confirm, controlInsertData checks the fields in order and stops at the first
 * failure. When it passes, the six values go into a map that is passed straight to the callback
 * that onAttach reads from RegisterActivity. A configuration change inflates a fresh copy of the
 * layout into the view field; the widget fields keep pointing at the views found in onCreateView.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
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

public class RegistrationStep4Fragment extends Fragment {

    private CallbackRegistrationStep4Fragment mListener;
    /**
     * Set by onCreateView and replaced in onConfigurationChanged.
     */
    View view = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflated with a null parent, so the new view is not attached to any container and no
        // widget fields are looked up again from it.
        view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.fragment_registration_step4, null);
    }

    Toolbar mToolbar;
    EditText mName;
    EditText mAddress;
    private EditText mPostalCode;
    private EditText mCity;
    EditText mFiscaleCode;
    EditText mIva;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view also becomes the view field, the same reference the config-change
        // handler replaces.
        view = inflater.inflate(R.layout.fragment_registration_step4, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_registration_step4);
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

        mName = (EditText) view.findViewById(R.id.name_editTxt_registration_step4);
        mAddress = (EditText) view.findViewById(R.id.address_editTxt_registration_step4);
        mPostalCode = (EditText) view.findViewById(R.id.codicePostale_editTxt_registration_step4);
        mCity = (EditText) view.findViewById(R.id.citta_editTxt_registration_step4);
        mFiscaleCode = (EditText) view.findViewById(R.id.codeFiscale_editTxt_registration_step4);
        mIva = (EditText) view.findViewById(R.id.iva_editTxt_registration_step4);

        Button button = (Button) view.findViewById(R.id.confirm_btn_registration_step4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are iva then the fiscal code, matching the parameter order of
                // controlInsertData, not the order of the fields above.
                if(controlInsertData(mName, mAddress, mPostalCode, mCity, mIva, mFiscaleCode)) {
                    HashMap<String,String> registerStep4Data = new HashMap<String,String>();
                    registerStep4Data.put("name",mName.getText().toString());
                    registerStep4Data.put("address",mAddress.getText().toString());
                    registerStep4Data.put("iva",mIva.getText().toString());
                    registerStep4Data.put("fiscale",mFiscaleCode.getText().toString());
                    registerStep4Data.put("postalCode",mPostalCode.getText().toString());
                    registerStep4Data.put("city",mCity.getText().toString());
                    // The map keys are "name", "address", "iva", "fiscale", "postalCode" and
                    // "city".
                    mListener.onConfirmBtnClicked(registerStep4Data);
                } else
                    Toast.makeText(getActivity(), getString(R.string.alert_data_no_valid), Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a RegisterActivity; otherwise the cast fails and is rethrown with
            // the activity's toString in the message.
            mListener = ((RegisterActivity) activity).callbackRegistrationStep4Fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Checks name, address, postal code and city in turn, each for emptiness, and stops at the
     * first empty one with a field error and a toast. The last two fields form a single rule: at
     * least one of iva or the fiscal code must be filled.
     */
    public boolean controlInsertData(EditText nameEdt, EditText addressEdt, EditText postalCodeEdt, EditText cityEdt, EditText ivaEdt, EditText fiscaleCodeEdt) {
        String name;
        String address;
        String postalCode;
        String city;
        String iva;
        String fiscaleCode;
        boolean dataValid=true;

        name = nameEdt.getText().toString();
        if(name==null || name.length()==0) {
            nameEdt.setError(getString(R.string.name_not_entered));
            dataValid=false;
            Toast.makeText(getActivity(),getString(R.string.name_not_entered), Toast.LENGTH_LONG).show();
        } else {
            address = addressEdt.getText().toString();
            if(address==null || address.length()==0) {
                addressEdt.setError(getString(R.string.address_not_entered));
                dataValid=false;
                Toast.makeText(getActivity(),getString(R.string.address_not_entered), Toast.LENGTH_LONG).show();
            } else {
                postalCode=postalCodeEdt.getText().toString();
                if(postalCode==null || postalCode.length()==0) {
                    postalCodeEdt.setError(getString(R.string.postalCode_not_entered));
                    dataValid=false;
                    Toast.makeText(getActivity(),getString(R.string.postalCode_not_entered), Toast.LENGTH_LONG).show();
                } else {
                    city = cityEdt.getText().toString();
                    if(city==null || city.length()==0) {
                        cityEdt.setError(getString(R.string.city_not_entered));
                        dataValid=false;
                        Toast.makeText(getActivity(),getString(R.string.city_not_entered), Toast.LENGTH_LONG).show();
                    } else {
                        iva=ivaEdt.getText().toString();
                        fiscaleCode = fiscaleCodeEdt.getText().toString();
                        // Passes if either value is non-empty. For example, iva "" with a fiscal
                        // code "ABC" is valid. When both are empty, the error is shown only on the
                        // iva field.
                        if((iva==null && fiscaleCode==null) || (iva.length()==0 && fiscaleCode.length()==0)) {
                            ivaEdt.setError(getString(R.string.fiscalCode_not_entered));
                            dataValid=false;
                            Toast.makeText(getActivity(),getString(R.string.fiscalCode_not_entered), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        // True only if every check reached passed.
        return dataValid;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, a confirm click would use a null mListener.
        mListener = null;
    }

    /**
     * Receives the billing data entered in this step once it has been validated.
     */
    public interface CallbackRegistrationStep4Fragment {

        /**
         * Called only after controlInsertData returns true.
         */
        public void onConfirmBtnClicked(HashMap<String, String> registerStep4Data);
    }

}
