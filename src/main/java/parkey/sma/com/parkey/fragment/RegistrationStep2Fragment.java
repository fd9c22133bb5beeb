/*
 * Shows the second registration step with a back toolbar, five text fields and a fuel spinner. On
 * confirm only the plate is checked; on success a new map with the plate, fuel type id, model and
 * the three expiry dates goes to the listener, on failure a general toast follows the plate's own
 * one. The listener comes from the RegisterActivity's field at attach time and is cleared at
 * detach.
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

/**
 * Second registration step. It collects the first car (plate, fuel type, model and the stamp,
 * insurance and revision expiry dates) and passes it to the host activity through the step-2
 * callback once controlInsertData accepts it.
 */
public class RegistrationStep2Fragment extends Fragment {

    private CallbackRegistrationStep2Fragment mListener;
    private Toolbar mToolbar;

    EditText mCarNumber;
    EditText mCarModel;
    EditText mBollo;
    EditText mRc;
    EditText mRevision;
    Spinner mFuelType;
    /**
     * Null until the first accepted confirm, then replaced by a new map on each one.
     */
    HashMap<String, String> mRegistrationDataStep2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_step2, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_registration_step2);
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

        mCarNumber = (EditText) view.findViewById(R.id.carNumber_editTxt_registration_step2);
        mCarModel = (EditText) view.findViewById(R.id.model_editTxt_registration_step2);
        mBollo = (EditText) view.findViewById(R.id.bollo_editTxt_registration_step2);
        mRc = (EditText) view.findViewById(R.id.rc_editTxt_registration_step2);
        mRevision = (EditText) view.findViewById(R.id.revision_editTxt_registration_step2);

        mFuelType = (Spinner) view.findViewById(R.id.fuel_spinner_registration_step2);
        // Spinner entries come from the fuel_array resource in its order, which the type id below
        // depends on.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.fuel_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFuelType.setAdapter(adapter);

        Button btn = (Button) view.findViewById(R.id.confirm_btn_registration_step2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check shows two toasts: the plate's own, then this general one.
                if (controlInsertData(mCarNumber)) {
                    // "fuelType" is the car type id: the first fuel entry is type id "1", as in
                    // the profile's car screen. The expiry dates are sent as typed, and may be
                    // empty.
                    mRegistrationDataStep2 = new HashMap<String, String>();
                    // Plate, model and dates are sent untrimmed, exactly as typed.
                    mRegistrationDataStep2.put("number", mCarNumber.getText().toString());
                    // With an ArrayAdapter the item id is the position, so the third entry
                    // (position 2) sends "3".
                    mRegistrationDataStep2.put("fuelType", String.valueOf(mFuelType.getSelectedItemId() + 1));
                    mRegistrationDataStep2.put("model", mCarModel.getText().toString());
                    mRegistrationDataStep2.put("bollo", mBollo.getText().toString());
                    mRegistrationDataStep2.put("rc", mRc.getText().toString());
                    mRegistrationDataStep2.put("revision", mRevision.getText().toString());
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
            mListener.onConfirmBtnClicked(mRegistrationDataStep2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host other than RegisterActivity fails this cast and the exception is rethrown
            // with the host's name; the listener is whatever that field holds at attach time.
            mListener = ((RegisterActivity) activity).callbackRegistrationStep2Fragment;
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
     * Receives the car data entered in this step once it has been validated.
     */
    public interface CallbackRegistrationStep2Fragment {

        public void onConfirmBtnClicked(HashMap<String, String> registrationDataStep2);
    }

    /**
     * Only the plate is required; the field gets an error mark and its own toast when it is empty.
     */
    public boolean controlInsertData(EditText carNumberEdt) {
        // Only emptiness is checked and without trimming, so a plate of spaces passes.
        String carNumber = carNumberEdt.getText().toString();
        if (carNumber.length() == 0) {
            carNumberEdt.setError(getString(R.string.licensePlate_not_entered));
            Toast.makeText(getActivity(), getString(R.string.licensePlate_not_entered), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
