/*
 * Shows the user's extra wallet balance and lets them submit a promotion code, inside a single
 * fragment hosted by this activity. The fragment sets up a back-arrow toolbar, draws the balance
 * from the facade's cached user data, and on the save button sends the typed code through
 * ParkeyFacade.addPromotionCode. On acceptance it asks for a user refresh with loginNotify,
 * redraws the balance, and then uses a non-cancelable dialog to reopen UserProfileMainActivity. On
 * rejection it maps the server's error code to an alert. One progress dialog covers both network
 * calls and is dismissed before any result alert appears.
 */
package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.TimeOutProgessUtil;

public class PromoCodesActivity extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_codes);

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one, so adding it again would stack a second copy in
        // main_layout_promocodes.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_layout_promocodes, new PromoCodesFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Static nested class with a public no-argument constructor, which the framework needs to
     * recreate the fragment from saved state. promotionCode keeps the text of the last submitted
     * code.
     */
    public static class PromoCodesFragment extends Fragment {
        Toolbar mToolbar;
        TextView yourWallet;
        String promotionCode;
        public PromoCodesFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            //inflate main layout of fragment
            View rootView = inflater.inflate(R.layout.fragment_promocodes, container, false);

            // Declared final so the click listener and the nested callbacks can read it and clear
            // it after a successful add.
            final EditText enterCode = (EditText) rootView.findViewById(R.id.enter_edit_text);
            // Must be assigned before changeValue runs below, because changeValue writes the
            // balance into this view.
            yourWallet = (TextView) rootView.findViewById(R.id.pocket_txt_view);



            //Toolbar settings
            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_promo);
            ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
            // The toolbar arrow goes through the activity's onBackPressed, so it behaves exactly
            // like the hardware back key.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            // The first balance comes from user data already held by the facade; no request is
            // made here.
            changeValue();

                    // Created once per view creation and shared by every press of the save button,
                    // so repeated presses reuse the same dialog object.
                    final TimeOutProgessUtil progress = new TimeOutProgessUtil(getActivity(), getString(R.string.promo_code),
                            getString(R.string.promo_in_progress));

                    TextView addBTN = (TextView) rootView.findViewById(R.id.save_button);
                    addBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progress.showDialog();
                            // The text is read at press time, so any edits up to the press are
                            // sent. An empty field is sent as an empty string, with no local
                            // check.
                            promotionCode = enterCode.getText().toString();
                            ParkeyFacade.getInstance().addPromotionCode(ParkeyFacade.getInstance().getUserId_2(), promotionCode, new ResponseCallback<ResponseDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                    // A response code of "ok" means the code was accepted. Any
                                    // other value, or no answer, goes through the error switch
                                    // below.
                                    if (success && responseObject.getResponseCode().equals("ok")) {
                                        // After the code is accepted, a second request through
                                        // loginNotify runs. The field is cleared and the balance
                                        // redrawn only when that request succeeds, so the wallet
                                        // shown reflects the user data as it stands after the
                                        // refresh.
                                        ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                                            @Override
                                            public void requestCallback(boolean success, UserDatamodel responseObject) {
                                                // The answer can arrive after the fragment has left
                                                // its activity. getString and the dialog builder
                                                // need an attached activity, so the callback stops
                                                // here.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                if (success) {
                                                    progress.dismissDialog();
                                                    enterCode.setText("");
                                                    changeValue();


                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    // Not cancelable, so the only way out is OK, which
                                                    // leaves this screen.
                                                    builder.setCancelable(false);
                                                    builder.setTitle(getString(R.string.alert_register));
                                                    builder.setMessage(getString(R.string.promocode_added));
                                                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                                            // CLEAR_TOP brings an existing
                                                            // UserProfileMainActivity instance forward and drops
                                                            // anything above it in the task. finish() then
                                                            // closes this activity as well, in case it was not
                                                            // one of those dropped.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(intent);
                                                            getActivity().finish();

                                                        }
                                                    });

                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                } else {
                                                    // The code was already accepted at this point. Only
                                                    // the refresh failed, so the balance is not redrawn
                                                    // and the typed code stays in the field.
                                                    progress.dismissDialog();
                                                    CommonUtilities.showConnectionAlert(getActivity(), false);
                                                }
                                            }
                                        });
                                        // Logged as soon as the refresh request is issued, before
                                        // its answer arrives.
                                        Log.d("ADD PROMOTION", "UDALO SIE");
                                    } else {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        progress.dismissDialog();

                                        // Without an answer the code is empty and the
                                        // connection error text is shown.
                                        String resCode = success ? responseObject.getResponseErrorCode() : "";
                                        Log.d("PROMO", resCode);
                                        // The switch matches on the string value. For example,
                                        // "12" shows alert_12 under the alert_register title,
                                        // while an empty code or any unlisted code falls to the
                                        // default branch and shows the connection error text.
                                        switch (resCode) {
                                            case ("11"):
                                                CommonUtilities.showErrorAlert(getActivity(), true, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.alert_11));
                                                break;
                                            case ("12"):
                                                CommonUtilities.showErrorAlert(getActivity(), true, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.alert_12));
                                                break;

                                            case ("13"):
                                                CommonUtilities.showErrorAlert(getActivity(), true, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.alert_13));
                                                break;
                                            case ("14"):
                                                CommonUtilities.showErrorAlert(getActivity(), true, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.alert_14));
                                                break;
                                            default:
                                                CommonUtilities.showErrorAlert(getActivity(), true, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.error_connection));
                                        }

                                        Log.d("ADD PROMOTION", String.valueOf(responseObject));
                                    }
                                }
                            });

                        }
            });
            return rootView;
        }

        /**
         * Reads extra_wallet from the cached user, clamps negative values to zero and formats the
         * result with two decimals. For example, -3.5 becomes "0.00" and 12.5 becomes "12.50",
         * each followed by a space and the euro string resource.
         */
        private void changeValue(){
            float value = ParkeyFacade.getInstance().getUserData().getUser().getExtra_wallet();
            if (value<0){
                value = 0;
            }
            // String.format without a locale uses the device's default locale, so the decimal
            // separator can be a comma (for example "12,50").
            String formattedString = String.format("%.02f", value);

            yourWallet.setText(formattedString+" "+getString(R.string.euro));

        }

    }
}
