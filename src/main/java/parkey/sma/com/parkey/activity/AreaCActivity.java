/*
 * Sends a parking code for one of the user's cars as an SMS to a fixed number. onCreate loads the
 * plates from ParkeyFacade into a spinner and wires two listeners that keep mSelectedCar and
 * mTypedCode current. The toolbar send button reads those two fields, asks for confirmation and
 * calls sendTextMessage, which builds the body from the same fields. If either value is missing,
 * it shows a warning dialog instead, so nothing is sent until a car is selected and a code is
 * typed.
 */
package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class AreaCActivity extends ActionBarActivity {

    private Toolbar mToolbar;
    private TextView mToolbarTitle, mSendBtn;
    private Spinner mCarSpinner;
    /**
     * Display strings for the spinner, one per car returned by getUserData; it stays empty when
     * there is no user data or the car list is empty.
     */
    private ArrayList<String> userCars = new ArrayList<>();
    private ArrayAdapter carsAdapter;
    private EditText mCodeEditText;
    private Context mContext;
    private AlertDialog.Builder builder;
    /**
     * Set only by the spinner listener; it stays "" while the spinner has no plates, and that is
     * what leads to the add-a-car dialog.
     */
    private String mSelectedCar = "";
    /**
     * Copied from the edit text on every edit, so it always mirrors the field's current contents.
     */
    private String mTypedCode = "";
    private static final String phoneNumber = "+390000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_c);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_areac);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_areac_title);
        mSendBtn = (TextView) findViewById(R.id.toolbar_right_btn_send_sms);
        mCodeEditText = (EditText) findViewById(R.id.code_edit_text);
        mCarSpinner = (Spinner) findViewById(R.id.car_spinner);
        mContext = this;
        // Setup custom toolbar
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Listener for custom toolbar
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegating to onBackPressed makes the toolbar arrow act like the system back
                // button.
                onBackPressed();
            }
        });
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three checks are separate ifs, not else-ifs, so with no car and no code both
                // warning dialogs are built and shown.
                if (!mSelectedCar.isEmpty() && !mTypedCode.isEmpty()) {
                    builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.alert_register));
                    // The confirmation text ends with the same "code.plate" string that
                    // sendTextMessage sends, e.g. code "12" and plate "AB123CD" give "12.AB123CD",
                    // so the user sees the exact body before it goes out.
                    builder.setMessage(getString(R.string.areac_dialog_message) + mTypedCode + "." + mSelectedCar);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The SMS is sent only from this positive button, never directly from
                            // the toolbar click.
                            sendTextMessage();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                if (mSelectedCar.isEmpty()) {
                    builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.alert_register));
                    builder.setMessage("Aggiungi una macchina prima di inviare un SMS.");
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent userProfileIntent = new Intent(AreaCActivity.this, UserProfileCarDetailsActivity.class);
                            // CLEAR_TOP means that if the car details activity is already in the
                            // task, the activities above it are closed and it is brought back
                            // instead of being stacked again.
                            userProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(userProfileIntent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                if (mTypedCode.isEmpty()) {
                    builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.alert_register));
                    // A missing code can only be fixed on this screen, so this dialog only
                    // dismisses and offers no navigation.
                    builder.setMessage(getString(R.string.areac_dialog__error_message_1));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        // Get user cars plates from datamodel
        UserDatamodel userDatamodel = getUserData();
        if (userDatamodel != null && userDatamodel.getCar().size() != 0) {
            for (Car car : userDatamodel.getCar()) {
                // Each car number goes through CommonUtilities before it is shown, and the
                // selected value is sent as it appears in the spinner.
                userCars.add(CommonUtilities.formatAndCaptilaseString(car.getNumber()));
            }
        }
        // The row layout is reused from the payment card list, and the text goes into its
        // pay_cardNumber view.
        carsAdapter = new ArrayAdapter<>(this, R.layout.component_payment_card_row, R.id.pay_cardNumber, userCars);
        mCarSpinner.setAdapter(carsAdapter);
        mCarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's displayed string is stored, not the Car object, because only the
                // plate text ends up in the SMS.
                mSelectedCar = mCarSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedCar = mCarSpinner.getSelectedItem().toString();
            }
        });
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is read again instead of using the Editable argument, and both give
                // the text after the change.
                mTypedCode = mCodeEditText.getText().toString();
                if (mCarSpinner.getSelectedItem() != null) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void sendTextMessage() {
        SmsManager smsManager = SmsManager.getDefault();
        // The body is "code.plate". No sent or delivery intents are given, so the screen is not
        // told whether the message went out.
        smsManager.sendTextMessage(phoneNumber, null, mTypedCode + "." + mSelectedCar, null, null);
    }

    private UserDatamodel getUserData() {
        // Both branches give the same result: the facade's user data, or null when it has none.
        return ParkeyFacade.getInstance().getUserData() != null ? ParkeyFacade.getInstance().getUserData() : null;
    }
}
