/*
 * Runs the registration flow: creating the user account, adding a car, adding a payment card,
 * adding a billing record and entering an activation code, each shown as a fragment in
 * main_layout_register. The activity starts on the activation fragment when launched with a true
 * "activation" extra, otherwise on step 1. Public callback fields hand each step's confirmed form
 * data to the matching do* method. Each of those methods hides the keyboard, shows a blocking
 * progress dialog, sends one request through ParkeyFacade and on success swaps in the next
 * fragment, or shows an alert on failure. In the shown code, step 1 leads to activation, the car
 * leads to step 3, the card to step 4 and billing to activation. A successful activation clears
 * the incomplete-profile flag and restarts StartActivity in a fresh task.
 */
package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.datamodel.gestpay.GestPayS2SToken;
import parkey.sma.com.parkey.datamodel.gestpay.TokenRequestS2SResult;
import parkey.sma.com.parkey.enums.RestAction;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.fragment.RegistrationActivationFragment;
import parkey.sma.com.parkey.fragment.RegistrationStep1Fragment;
import parkey.sma.com.parkey.fragment.RegistrationStep2Fragment;
import parkey.sma.com.parkey.fragment.RegistrationStep3Fragment;
import parkey.sma.com.parkey.fragment.RegistrationStep4Fragment;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.gcm.GcmUtils;
import parkey.sma.com.parkey.utils.gcm.RegisterApp;

public class RegisterActivity extends ActionBarActivity {
    /**
     * Log tag taken from the class's simple name.
     */
    private static String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Each map holds the data from its step's confirm callback. Within this class only the step 3
     * map is read back, by doAddCard.
     */
    private HashMap<String, String> mResgistrationDataStep1;
    private HashMap<String, String> mResgistrationDataStep2;
    private HashMap<String, String> mResgistrationDataStep3;
    private HashMap<String, String> mResgistrationDataStep4;

    /**
     * Public fields, null until onCreate assigns them. Each one forwards a step's confirmed data,
     * or the activation code, to the matching do* method.
     */
    public RegistrationActivationFragment.CallbackRegistrationActivationFragemnt callbackRegistartionActivationFragemnt;
    public RegistrationStep1Fragment.CallbackRegistrationStep1Fragment callbackRegistrationStep1Fragment;
    public RegistrationStep2Fragment.CallbackRegistrationStep2Fragment callbackRegistrationStep2Fragment;
    public RegistrationStep3Fragment.CallbackRegistrationStep3Fragment callbackRegistrationStep3Fragment;
    public RegistrationStep4Fragment.CallbackRegistrationStep4Fragment callbackRegistrationStep4Fragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Fragment fragment;
        FragmentTransaction transaction;

        Bundle bundle = getIntent().getExtras();
        // Bundle.getBoolean returns false when the "activation" key is absent. So when extras
        // exist but do not set "activation" to true, neither branch places a fragment.
        if (bundle != null) {
            if(bundle.getBoolean("activation")) {
                 fragment= new RegistrationActivationFragment();
                 transaction = getFragmentManager().beginTransaction();
                // This runs on every onCreate, including recreation after a configuration change.
                // Any fragment the framework restored is therefore replaced by a fresh one.
                transaction.replace(R.id.main_layout_register, fragment);
                transaction.commit();
            }
        }else{
             fragment  = new RegistrationStep1Fragment();
             transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.main_layout_register, fragment);
            transaction.commit();
        }

        callbackRegistrationStep1Fragment = new RegistrationStep1Fragment.CallbackRegistrationStep1Fragment() {
            @Override
            public void onConfirmBtnClicked(HashMap<String, String> registrationDataStep1) {
                mResgistrationDataStep1 = registrationDataStep1;
                // The step 1 data is stored before the request is sent, so it is kept even if the
                // request fails.
                doMainRegistration(registrationDataStep1);
            }
        };

        callbackRegistrationStep2Fragment = new RegistrationStep2Fragment.CallbackRegistrationStep2Fragment() {
            @Override
            public void onConfirmBtnClicked(HashMap<String, String> registrationDataStep2) {
                mResgistrationDataStep2 = registrationDataStep2;
                doAddCar(registrationDataStep2);
            }
        };

        callbackRegistrationStep3Fragment = new RegistrationStep3Fragment.CallbackRegistrationStep3Fragment() {
            @Override
            public void onConfirmBtnClicked(HashMap<String, String> resgistrationDataStep3) {
                // doAddCard reads its card data from mResgistrationDataStep3, not from its
                // argument, so this assignment must happen before the call.
                mResgistrationDataStep3 = resgistrationDataStep3;
                doAddCard(resgistrationDataStep3);
            }
        };

        callbackRegistrationStep4Fragment = new RegistrationStep4Fragment.CallbackRegistrationStep4Fragment() {
            @Override
            public void onConfirmBtnClicked(HashMap<String, String> registerStep4Data) {
                mResgistrationDataStep4 = registerStep4Data;
                doAddBilling(registerStep4Data);
            }
        };

        // The activation path hides the keyboard here because doActivation does not do it itself.
        callbackRegistartionActivationFragemnt = new RegistrationActivationFragment.CallbackRegistrationActivationFragemnt() {
            @Override
            public void onBtnClciked(String code) {
                hideKeyboard();
                doActivation(code);
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Register","onConfigurationChange");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, but no items are ever added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Sends the step 1 map to the registration endpoint. A successful call that returns a user
     * registers the device for push messages with that user's id and moves to the activation
     * fragment. A successful call with no user object shows the already_in message with a
     * try-again button. A failed call shows the connection alert.
     */
    public void doMainRegistration(HashMap<String,String> resgistrationDataStep1){
        hideKeyboard();
        ProgressDialog progress = new ProgressDialog(this);
        progress= ProgressDialog.show(this, getString(R.string.register_title),getString(R.string.register_dialog_progress), true);
        // A final copy is needed so the anonymous callback can dismiss the dialog that
        // ProgressDialog.show returned.
        final ProgressDialog progressFinal = progress;
        ParkeyFacade.getInstance().registerCallback(resgistrationDataStep1, new ResponseCallback<UserDatamodel>() {
            @Override
            public void requestCallback(boolean success, UserDatamodel responseObject) {
                if (success) {
                    if (responseObject != null) {
                            // register gcm service
                            registerGcmService(responseObject.getUser().getId());

                        //show registration activation fragment after successful registration
                        Fragment fragment = new RegistrationActivationFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_layout_register, fragment);
                        // Added to the back stack, so pressing back from activation returns to
                        // step 1.
                        transaction.addToBackStack(null);
                        transaction.commit();
                        progressFinal.dismiss();
                    } else {
                        progressFinal.dismiss();
                        CommonUtilities.showErrorAlert(RegisterActivity.this, false, getString(R.string.try_again), getString(R.string.register_error), getString(R.string.already_in));
                    }
                } else {
                    progressFinal.dismiss();
                    CommonUtilities.showConnectionAlert(RegisterActivity.this, false);
                }
            }
        });
    }


    /**
     * Push registration starts only when Play Services are usable, no registration id is stored
     * yet, and a user id is given. In that case a RegisterApp task runs in the background with the
     * app version and user id. Every other case is only logged.
     */
    private void registerGcmService(String userId){
        Context context = getBaseContext();
            if (GcmUtils.checkPlayServices(context,this)) {
                String regId = GcmUtils.getRegistrationId(context);
                GoogleCloudMessaging gcm= GcmUtils.getGoogleCloudMessage(context);
                // regId.isEmpty() is called before the null check on userId, so it relies on
                // getRegistrationId returning a non-null string.
                if (regId.isEmpty() && userId != null){
                    new RegisterApp(context, gcm, CommonUtilities.getAppVersion(context), userId).execute();
                }else {
                    if (regId.isEmpty()) {
                        Log.d(TAG, "You should login first to register device");
                    }else {
                        Log.d(TAG,"Device already Registered");
                    }
                }
            } else {
                Log.w(TAG, "No valid Google Play Services APK found.");
            }
    }


    /**
     * Builds a favorite Car from the step 2 map. The keys number, fuelType, model, bollo, rc and
     * revision fill the plate, car type id, model and the three expiry fields. It then asks the
     * server to create the car and moves to step 3 on success.
     */
    public void  doAddCar(HashMap<String,String> resgistrationDataStep2){
        hideKeyboard();
        ProgressDialog progress = new ProgressDialog(this);
        progress= ProgressDialog.show(this, getString(R.string.car_add), getString(R.string.processing), true);
        final ProgressDialog progressFinal = progress;
        // Add new car to parkey server
        final Car myCar = new Car();
        myCar.setFavorite(true);
        myCar.setNumber(resgistrationDataStep2.get("number"));
        myCar.setCar_type_id(resgistrationDataStep2.get("fuelType"));
        myCar.setModel(resgistrationDataStep2.get("model"));
        myCar.setExpiry_stamp(resgistrationDataStep2.get("bollo"));
        myCar.setExpiry_insurance(resgistrationDataStep2.get("rc"));
        myCar.setExpiry_review(resgistrationDataStep2.get("revision"));
        // Make callback after successful adding car.
        ParkeyFacade.getInstance().carRestCallback(myCar, RestAction.CREATE, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                // Check if something is wrong
                if (success) {
                    Fragment fragment = new RegistrationStep3Fragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout_register, fragment);
                    // Saved on the back stack under the name "f3", so this step can be reached by
                    // that name later.
                    transaction.addToBackStack("f3");
                    transaction.commit();
                    progressFinal.dismiss();
                } else {
                    progressFinal.dismiss();
                    CommonUtilities.showConnectionAlert(RegisterActivity.this, false);
                }
            }
        });

    }

    /**
     * Works in two chained requests. First the raw card number, expiry month, year and CVV go to
     * the payment gateway to get a token. Then, only if a token came back, a favorite card record
     * holding that token, the owner's details and the expiry fields is created on the server, and
     * step 4 is shown. The progress dialog stays up across both requests.
     */
    public void doAddCard( HashMap<String,String> resgistrationDataStep3){
        hideKeyboard();
        ProgressDialog progress = new ProgressDialog(this);
        progress= ProgressDialog.show(this, getString(R.string.card_add), getString(R.string.processing), true);
        final ProgressDialog progressFinal = progress;

        // Add new card to parkey server
        final String cardNumber = mResgistrationDataStep3.get("number");
        final String expiryMonth = mResgistrationDataStep3.get("month");
        final String expiryYear = mResgistrationDataStep3.get("year");
        final String cvv =  mResgistrationDataStep3.get("ccv");
        final String ownerName = mResgistrationDataStep3.get("name");
        final String ownerEmail   = mResgistrationDataStep3.get("email");

            ParkeyFacade.getInstance().requestGestToken(cardNumber, expiryMonth, expiryYear, cvv, new ResponseCallback<TokenRequestS2SResult>() {
                @Override
                public void requestCallback(boolean success, TokenRequestS2SResult responseObject) {
                    if (success) {
                        // Reads the token from nested fields of the gateway's S2S token response.
                        GestPayS2SToken response = responseObject.CallRequestTokenS2SResult.GestPayS2S;
                        String gestToken = response.Token;
                        // A token counts as valid only when it is non-null and non-empty.
                        boolean ok = gestToken != null && gestToken.length() > 0 ? true : false;
                        if (ok) {
                            // Add card to Parkey
                            // The card type id is fixed to "1" for cards added during
                            // registration.
                            String cardType = String.valueOf(1);

                            Card myCard = new Card();
                            myCard.setGestToken(gestToken);
                            myCard.setOwner_email(ownerEmail);
                            myCard.setOwner_name(ownerName);
                            myCard.setCard_type_id(cardType);
                            myCard.setExpiration_year(expiryYear);
                            myCard.setExpiration_month(expiryMonth);
                            myCard.setFavorite(true);
                            myCard.setCvv(cvv);
                            // Make callback after succes adding card to Parkey
                            ParkeyFacade.getInstance().cardRestCallback(myCard, RestAction.CREATE, new ResponseCallback<ResponseDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                    // Check if something is wrong after adding card to parkey
                                    if (success) {
                                        // Show next registration step
                                        Fragment fragment = new RegistrationStep4Fragment();
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.replace(R.id.main_layout_register, fragment);
                                        transaction.addToBackStack("f4");
                                        transaction.commit();
                                        progressFinal.dismiss();
                                    } else {
                                        progressFinal.dismiss();
                                        CommonUtilities.showConnectionAlert(RegisterActivity.this, false);
                                    }
                                }
                            });
                        } else {
                            // When no token came back and the gateway reports "KO" (in any letter
                            // case), the gateway's own error description is shown in a
                            // dismiss-only dialog.
                            if (response.TransactionResult.equalsIgnoreCase("KO")) {
                                progressFinal.dismiss();
                                // show error message
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.card_error));
                                builder.setMessage(response.TransactionErrorDescription);

                                builder.setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    } else {
                        // This branch covers the case where the gateway request itself failed, not
                        // the case where the gateway refused the card.
                        progressFinal.dismiss();
                        // show connection alert if something is wrong
                        CommonUtilities.showConnectionAlert(RegisterActivity.this, false);
                    }
                }
            });
    }

    /**
     * Creates a favorite billing record from the step 4 map and shows the activation fragment on
     * success.
     */
    public void doAddBilling(HashMap<String, String> resgistrationDataStep4){
        hideKeyboard();
        ProgressDialog progress = new ProgressDialog(this);
        progress= ProgressDialog.show(this, getString(R.string.billing_add), getString(R.string.processing), true);
        final ProgressDialog progressFinal = progress;
        // Add new billing to Parkey
        Billing billing = new Billing();
        // Address, postal code and city are joined with semicolons. For example, "A", "P" and "C"
        // become "A;P;C". A missing key is added as the text "null", because string concatenation
        // turns a null into that text.
        String fullAddress = resgistrationDataStep4.get("address") +";"+resgistrationDataStep4.get("postalCode")+";"+resgistrationDataStep4.get("city");
        billing.setAddress(fullAddress);
        billing.setFavorite(true);
        billing.setFiscal_code(resgistrationDataStep4.get("fiscale"));
        billing.setName(resgistrationDataStep4.get("name"));
        billing.setVat_code(resgistrationDataStep4.get("iva"));
        ParkeyFacade.getInstance().billingRestCallback(billing, RestAction.CREATE, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                // check if something is wrong and show activation fragment
                if (success) {
                    // The dialog is dismissed before the fragment swap here, unlike the other
                    // steps, which dismiss it after the commit.
                    progressFinal.dismiss();
                    Fragment fragment = new RegistrationActivationFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout_register, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    progressFinal.dismiss();
                    CommonUtilities.showConnectionAlert(RegisterActivity.this, false);
                }
            }
        });
    }


    /**
     * Checks connectivity first and shows the connection alert without any request if the device
     * is offline. This method shows no progress dialog. Any unsuccessful answer is reported as a
     * wrong activation code, whatever its cause.
     */
    public void doActivation(String  code) {
        if (CommonUtilities.checkNetworkConnection(this)){
            ParkeyFacade.getInstance().activateRegistrationWithCode(code, new ResponseCallback<ResponseDatamodel>() {
                @Override
                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                    if (success){
                        // Clearing the incomplete-profile preference before leaving means the next
                        // launch treats the profile as complete.
                        SharedPreferencsHelpers.saveBooleanToPrefs(RegisterActivity.this, SharedPreferencsHelpers.PREFS_INCOMPLETE_PROFILE, false);
                        Intent intent = new Intent(RegisterActivity.this, StartActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // back cannot return to the registration screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        RegisterActivity.this.finish();

                    }else {

                        CommonUtilities.showErrorAlert(RegisterActivity.this, true ,getString(R.string.ok), getString(R.string.alert_register), getString(R.string.activation_error_code));

                    }
                }
            });
        }else {
            CommonUtilities.showConnectionAlert(this,false);
        }
    }


    /**
     * Hides the soft keyboard by using the window token of the view that currently has focus.
     * HIDE_NOT_ALWAYS leaves a keyboard open if the user explicitly forced it open.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // Check if no view has focus:
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
