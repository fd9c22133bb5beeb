/*
 * Shows the activation step with a back toolbar and a code field. On confirm the code is trimmed;
 * an empty code marks the field and shows a toast, anything else goes to the listener through
 * onButtonPressed. The listener is read from the RegisterActivity's field when the fragment
 * attaches and dropped when it detaches, so a tap outside that window does nothing.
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

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.RegisterActivity;

/**
 * Last registration screen: takes the activation code sent by email and passes it to the host
 * activity, which submits it.
 */
public class RegistrationActivationFragment extends Fragment {

    private CallbackRegistrationActivationFragemnt mListener;
    private Toolbar mToolbar;

    EditText mCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_activation, container, false);

        // The toolbar becomes the support action bar first, so the three getSupportActionBar calls
        // below configure this toolbar.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_registration_activation);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow runs the activity's own back handling, as the system
                // back key would.
                getActivity().onBackPressed();
            }
        });
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mCode = (EditText) view.findViewById(R.id.code_editTxt_registration_activation);

        Button btn = (Button) view.findViewById(R.id.confirm_btn_registration_activation);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a code of only spaces count as empty and keeps surrounding spaces
                // from reaching the listener.
                String code = mCode.getText().toString().trim();
                if (code.length() == 0) {
                    mCode.setError(getString(R.string.activationCode_not_entered));
                    Toast.makeText(getActivity(), getString(R.string.activationCode_not_entered), Toast.LENGTH_LONG).show();
                } else
                    onButtonPressed(code);
            }
        });
        return view;
    }

    public void onButtonPressed(String code) {
        // Null before onAttach or after onDetach, or when the activity's field was not set; the
        // code is then dropped.
        if (mListener != null) {
            mListener.onBtnClciked(code);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host other than RegisterActivity fails this cast and the exception is rethrown
            // with the host's name; the field is read once here, so a later change to it is not
            // seen.
            mListener = ((RegisterActivity) activity).callbackRegistartionActivationFragemnt;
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
     * Receives the activation code the user typed.
     */
    public interface CallbackRegistrationActivationFragemnt {

        /**
         * Called with a trimmed, non-empty code.
         */
        public void onBtnClciked(String code);
    }
}
