/*
 * Shows the user's pending reservation and lets them pay the outstanding balance with a chosen
 * saved card. onCreate reads the shared user data from the ParkeyFacade singleton, picks the
 * reservation to settle, fills the header views and wires the card spinner and pay button. The
 * spinner is backed by a list of card labels, and a label-to-Card map turns the selected label
 * back into a Card at payment time. onResume rebuilds both of these from the facade on every
 * resume, so cards added elsewhere appear on return. A successful payment refreshes the user data
 * through the facade and then leads to the user profile main screen.
 */
package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class DebitActivity extends ActionBarActivity {

    /**
     * Shared singleton, read again in onResume; every call in this screen goes through it.
     */
    ParkeyFacade facade;

    private final String TAG = "DEBIT";

    Toolbar mToolbar;
    TextView mToolbarTitle, mParkingName, mParkingAddress, mEntryTime, mParkingTime, mTotal;
    Spinner mCards;
    Button mButton;

    /**
     * Adapter built directly on userCards, so onResume can change that list in place and then call
     * notifyDataSetChanged.
     */
    private ArrayAdapter cardsAdapter;
    /**
     * Maps each spinner label (the formatted gest token) back to its Card. With HashMap.put, a
     * repeated label keeps only the last card stored under it.
     */
    private HashMap<String, Card> completeCards = new HashMap<>();
    private ArrayList<String> userCards = new ArrayList<>();

    private UserDatamodel mUserData;
    private ReservationDatamodel mReservation;
    private List<Card> cards;

    /**
     * Both fields are set on each pay click: billingId to null and cardId to the selected card's
     * id. Both are then passed to payWithGestToken.
     */
    String billingId;
    String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debit);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_debit);

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final FrameLayout progressLayer = (FrameLayout) findViewById(R.id.progressBarHolderDebit);

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_debit_title);
        mParkingName = (TextView) findViewById(R.id.parkingName_debit);
        mParkingAddress = (TextView) findViewById(R.id.parkingAddress_debit);
        mEntryTime = (TextView) findViewById(R.id.enter_time_debit);
        mParkingTime = (TextView) findViewById(R.id.parking_time_debit);
        mTotal = (TextView) findViewById(R.id.debit_totalAmount);
        mCards = (Spinner) findViewById(R.id.debit_myCardsSpinner);
        mButton = (Button) findViewById(R.id.debit_confirmPayment);

        facade = ParkeyFacade.getInstance();
        // Card list taken from the facade's user data. onResume reads it again from the same
        // place.
        cards = facade.userData.getCard();
        // Must run before the reservation check below, which reads mUserData.
        getUserData();

        if (!mUserData.getReservation().isEmpty()) {

            // the reservation to pay is the one with status "4"
            for (ReservationDatamodel r : mUserData.getReservation()) {
                // The loop does not break, so if several reservations share this status the last
                // one in the list is used.
                if (r.getStatusId().equals("4")) {
                    mReservation = r;
                }
            }

            // Without a payable reservation there is nothing to show, so the screen backs out at
            // once.
            if(mReservation == null) {
                this.onBackPressed();
                return;
            }

            mToolbarTitle.setText(mUserData.getUser().getName() + " " + mUserData.getUser().getSurName());
            mParkingName.setText(mReservation.getParking().getName());
            mParkingAddress.setText(mReservation.getParking().getAddress());
            mEntryTime.setText(mReservation.getEnterTime());
            mParkingTime.setText(mReservation.getTimeOfParking());
            // The total is the absolute value of the extra wallet, so a wallet of -7.5 is shown as
            // 7.5. The same value is sent as the amount at payment.
            mTotal.setText(AmountUtil.formatAmount(Math.abs(mUserData.getUser().getExtra_wallet())));
        }

        // The favourite card goes first, so it is the default spinner selection. The loop then
        // adds only the non-favourite cards.
        if (cards.size() != 0) {

            userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));

            completeCards.put(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()), getFavoriteUserCard());

            for (Card c : cards) {

                if (!c.getFavorite()) {
                    userCards.add(CommonUtilities.formatCardNumber(c.getGestToken()));
                    completeCards.put(CommonUtilities.formatCardNumber(c.getGestToken()), c);
                }
            }
        }
        // The manage-cards entry is always the last row and has no entry in completeCards.
        userCards.add("Gestisci le carte");

        cardsAdapter = new ArrayAdapter<>(this, R.layout.component_payment_card_row, R.id.pay_cardNumber, userCards);
        mCards.setAdapter(cardsAdapter);

        // Choosing the manage-cards row opens the card details screen. Coming back triggers
        // onResume, which rebuilds the list.
        mCards.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (mCards.getSelectedItem().toString() == "Gestisci le carte") {

                    Intent intent = new Intent(DebitActivity.this, UserProfileCardDetailsActivity.class);

                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Disabling the button and showing the progress layer first blocks a second tap
                // while the request runs. Only the transport-failure branch enables the button
                // again.
                v.setEnabled(false);
                progressLayer.setVisibility(View.VISIBLE);

                // The selected spinner label is the key into completeCards. The same lookup also
                // gives cardId and the CVV below.
                final String gestToken = completeCards.get(mCards.getSelectedItem()).getGestToken();

                cardId = completeCards.get(mCards.getSelectedItem()).getId();

                final String myCvv = completeCards.get(mCards.getSelectedItem()).getCvv();

                billingId = null;

                if (mReservation == null) {
                    Log.e(TAG, "ILLEGAL STATE reservation");
                    return;
                }

                if (cards.size() == 0 || cards.isEmpty()) {
                    Log.e(TAG, "ILLEGAL STATE no added cards");
                    return;
                }

                // Integer.parseInt throws NumberFormatException if the reservation id is not
                // numeric.
                final Integer reservationId = Integer.parseInt(mReservation.getId());

                Log.d("onClick", "CompleteCards: " + completeCards);

                if (myCvv == null) {
                    Log.e(TAG, "ILLEGAL STATE myCvv");
                    return;
                }

                if (gestToken == null) {
                    Log.e(TAG, "ILLEGAL STATE gestToken");
                    return;
                }

                // The amount is the same absolute extra-wallet value shown in mTotal.
                facade.payWithGestToken(gestToken, myCvv, reservationId, Math.abs(mUserData.getUser().getExtra_wallet()), billingId, cardId, new ResponseCallback<ResponseDatamodel>() {

                    @Override
                    public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                        // success only says the request completed. Whether the payment went
                        // through is in the response code.
                        if (success) {
                            Log.d("PAY DEBIT", "" + responseObject);

                            // Any response code other than "ok" (case ignored) counts as a failed
                            // payment. The dialog cannot be cancelled, and its OK button opens the
                            // profile main screen and closes this one.
                            if (!responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                                progressLayer.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(DebitActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("Errore di pagamento!");
                                builder.setMessage(DebitActivity.this.getString(R.string.credit_paid_error));

                                builder.setPositiveButton(DebitActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(DebitActivity.this, UserProfileMainActivity.class);
                                        DebitActivity.this.startActivity(intent);
                                        DebitActivity.this.finish();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();

                            } else {
                                // The progress layer stays visible while the user data is reloaded
                                // after a successful payment.
                                progressLayer.setVisibility(View.VISIBLE);

                                // refresh the user data after the payment
                                ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {

                                    @Override
                                    public void requestCallback(boolean success, UserDatamodel responseObject) {
                                        super.requestCallback(success, responseObject);

                                        // The confirmation dialog appears only once the refresh
                                        // succeeds. If the refresh fails, a connection alert is
                                        // shown and the user stays here.
                                        if (success) {
                                            progressLayer.setVisibility(View.INVISIBLE);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(DebitActivity.this);
                                            builder.setCancelable(false);
                                            builder.setTitle("Attenzione!");
                                            builder.setMessage(DebitActivity.this.getString(R.string.credit_paid));
                                            builder.setPositiveButton(DebitActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    Intent intent = new Intent(DebitActivity.this, UserProfileMainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();

                                        } else {
                                            progressLayer.setVisibility(View.INVISIBLE);
                                            CommonUtilities.showConnectionAlert(DebitActivity.this, false);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Transport failure: a toast and a connection alert are both shown,
                            // and the user stays on this screen, free to pay again.
                            v.setEnabled(true);
                            progressLayer.setVisibility(View.INVISIBLE);
                            Toast.makeText(DebitActivity.this, DebitActivity.this.getString(R.string.reservations_edit_alert), Toast.LENGTH_LONG).show();
                            CommonUtilities.showConnectionAlert(DebitActivity.this, false);
                        }
                    }
                });
            }
        });


    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    /**
     * Caches the facade's user data in mUserData, which getFavoriteUserCard reads.
     */
    private void getUserData() {
        mUserData = ParkeyFacade.getInstance().getUserData();
    }

    /**
     * Returns the first card flagged favourite. If there is none, it returns the first card in
     * mUserData's list. Callers run it only after checking that the facade's card list is not
     * empty.
     */
    private Card getFavoriteUserCard() {
        Card cardFavorite = null;

        for (Card iter : mUserData.getCard()) {

            if (iter.getFavorite()) {
                cardFavorite = iter;
                return cardFavorite;
            }
        }
        // no favorite card: fall back to the first one
        if (mUserData.getCard() != null) {
            cardFavorite = mUserData.getCard().get(0);
        }
        return cardFavorite;
    }

    @Override
    public void onResume() {

        super.onResume();
        facade = ParkeyFacade.getInstance();
        // onResume also runs right after onCreate, so both lists are cleared first. Otherwise
        // every row would appear twice.
        userCards.clear();
        completeCards.clear();
        cards = facade.userData.getCard();
        Log.d("onResume", "Cards: " + cards);

        if (cards.size() != 0) {
            userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
            completeCards.put(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()), getFavoriteUserCard());

            for (Card c : cards) {

                if (!c.getFavorite()) {
                    userCards.add(CommonUtilities.formatCardNumber(c.getGestToken()));
                    completeCards.put(CommonUtilities.formatCardNumber(c.getGestToken()), c);
                }
            }
        } else {
            // A "Nessuna carta" placeholder row with no matching Card. The pay button is hidden in
            // this case (see below).
            userCards.add("Nessuna carta");
        }
        userCards.add("Gestisci le carte");

        // Resets the selection to the first row, which is the favourite card when cards exist.
        mCards.setSelection(0);
        cardsAdapter.notifyDataSetChanged();

        Log.d("onResume", "UserCards 2: " + userCards);

        // An empty completeCards means there is no payable card, so the pay button is hidden until
        // cards are added.
        if (completeCards.size() == 0 || completeCards.isEmpty()) {
            Log.e(TAG, "ILLEGAL STATE no added cards");
            mButton.setVisibility(View.INVISIBLE);
        } else
            mButton.setVisibility(View.VISIBLE);
    }
}
