/*
 * Shows a reservation's payment summary in a dialog and charges it to one of the user's saved
 * cards. onCreateView reads the reservation from the fragment arguments, fills the cost labels and
 * builds the card spinner from the facade's user data. onResume rebuilds that spinner each time
 * the dialog comes back, for example after the card management screen. The spinner shows the
 * labels in userCards, and completeCards maps each label back to its Card. Confirm starts a chain
 * of calls: promotion code, then token payment, then an optional debit payment, and after a
 * successful charge a user-data refresh before closing.
 */
package parkey.sma.com.parkey.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.UserProfileCardDetailsActivity;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.Requested;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

public class PaymentFragment extends DialogFragment {

    /**
     * Tag used by the error logs in this class.
     */
    public static String TAG = PaymentFragment.class.getSimpleName();

    Button confirmBtn;
    Bundle arguments;
    ReservationDatamodel reservation;
    ParkeyFacade facade;

    private ProgressDialog progressDialog;

    /**
     * Keyed by the formatted card label shown in the spinner, so the confirm handler can turn the
     * selected item back into a Card; the trailing action entries have no key here.
     */
    private HashMap<String, Card> completeCards = new HashMap<>();
    private HashMap<String, Billing> completeBillings = new HashMap<>();
    /**
     * Backing list of cardsAdapter. onResume changes this same instance and then notifies the
     * adapter, so it must be cleared and refilled rather than replaced.
     */
    private ArrayList<String> userCards = new ArrayList<>();


    Spinner myCardsSpinner, myBillingSpinner;
    private List<Card> cards;


    private UserDatamodel mUserData;



    /**
     * amountToPay is the amount sent to the payment calls and can be replaced by the
     * promotion-code response; newAmountToPay is only the figure displayed after wallet credit.
     */
    float parkingAmount = 0, servicesAmount = 0, amountToPay = 0, newAmountToPay = 0, extra_wallet = 0 ;


    /**
     * Both are set on each confirm; billingId is reset to null there before any call uses it.
     */
    String cardId, billingId;
    private ArrayAdapter cardsAdapter;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.pay_confirm));
        final View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        final FrameLayout progressLayer = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);

        TextView parkingDate            = (TextView) rootView.findViewById(R.id.pay_labelDate);
        TextView hoursLabel             = (TextView) rootView.findViewById(R.id.pay_hoursLabel);
        TextView parkingDuration        = (TextView) rootView.findViewById(R.id.pay_parkingTime);
        TextView parkingCost            = (TextView) rootView.findViewById(R.id.pay_parkingCost);
        TextView parkingServices        = (TextView) rootView.findViewById(R.id.pay_services);
        TextView serviceCost            = (TextView) rootView.findViewById(R.id.pay_servicesCost);
        TextView totalAmountTxtView     = (TextView) rootView.findViewById(R.id.pay_totalAmount);
        TextView totalLabel             = (TextView) rootView.findViewById(R.id.pay_totalLabel);
        TextView promoCode              = (TextView) rootView.findViewById(R.id.dicount_parkingCost);
        TextView myCardsLabel           = (TextView) rootView.findViewById(R.id.pay_myCardsLabel);

        // cards comes straight from the facade's user data, so it reflects whatever the last login
        // or refresh loaded.
        facade = ParkeyFacade.getInstance();
        cards = facade.userData.getCard();
        confirmBtn = (Button) rootView.findViewById(R.id.pay_confirmPayment);

        // Without arguments the summary labels keep their layout defaults and reservation stays
        // null, which the confirm handler logs as an illegal state.
        arguments = getArguments();
        getUserData();


        if (arguments != null) {

            // The reservation must be put into the arguments as a Serializable under the key
            // "reservation".
            reservation = (ReservationDatamodel) arguments.getSerializable("reservation");

            parkingAmount = reservation.getParkingAmountGained();
            servicesAmount = reservation.getAmountServices();
            amountToPay = reservation.getAmountToPay();
            // The wallet credit is read from the logged-in user, not from the reservation.
            extra_wallet = facade.getUserData().getUser().getExtra_wallet();

                // Two decimals, e.g. 3.5 is shown as "3.50" followed by the euro string.
                String formattedString = String.format("%.02f", extra_wallet);
                promoCode.setText(formattedString+" "+getString(R.string.euro));

                // An expired payment only changes the total label's text and colour; the amount
                // shown is computed the same way.
                if (reservation.isPaymentExpired()){
                    totalLabel.setText(getString(R.string.total_extra));
                    totalLabel.setTextColor(getResources().getColor(R.color.orange_parkey));
                }
            // The enter time string is parsed and shown with its date part only, in yyyy-MM-dd
            // form.
            String timeStampString = reservation.getEnterTime();
            Date time = DateUtils.dateStringToDate(timeStampString);
            String dateFormat = "yyyy-MM-dd";
            parkingDate.setText(DateUtils.dateToString(time, dateFormat));

            parkingDuration.setText(" (" + reservation.getParkingTime() + ")");

            parkingCost.setText(AmountUtil.formatAmount(parkingAmount));

            // Only the first requested service is shown, and its labels become visible only when
            // at least one exists.
            if (reservation.getRequested().size() > 0) {
                Requested requested = reservation.getRequested().get(0);
                parkingServices.setText(requested.getServiceType().getName());
                serviceCost.setText(AmountUtil.formatAmount(servicesAmount));
                parkingServices.setVisibility(View.VISIBLE);
                serviceCost.setVisibility(View.VISIBLE);
            }

            // the wallet credit is subtracted from the amount shown, never below zero
            newAmountToPay = amountToPay - extra_wallet;
            // Example: amountToPay 12.50 and wallet 5.00 show 7.50; with wallet 20.00 the total
            // shown is 0.
            if (newAmountToPay <= 0)
                newAmountToPay = 0;

            String totalAmount = AmountUtil.formatAmount(newAmountToPay);
            totalAmountTxtView.setText(totalAmount);
        }

        // favorite card first, then the others
        if (cards.size() != 0) {
            // The label is the card's gest token formatted by CommonUtilities, and the favorite
            // card's label is added first so position 0 holds it.
            userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
            completeCards.put(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()), getFavoriteUserCard());
            for (Card card : cards) {
                if (!card.getFavorite()) {
                    userCards.add(CommonUtilities.formatCardNumber(card.getGestToken()));
                    completeCards.put(CommonUtilities.formatCardNumber(card.getGestToken()), card);
                }
            }
        }

        myCardsSpinner = (Spinner) rootView.findViewById(R.id.pay_myCardsSpinner);

        // This action entry is always last; choosing it opens card management instead of selecting
        // a card.
        userCards.add("Gestisci le carte");

        // Each row uses the payment card row layout, and the text goes into its pay_cardNumber
        // view.
        cardsAdapter = new ArrayAdapter(getActivity(), R.layout.component_payment_card_row, R.id.pay_cardNumber, userCards);
        myCardsSpinner.setAdapter(cardsAdapter);

        myCardsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?  > parent, View view, int position, long id) {
                // After card management closes, onResume rebuilds the list and resets the
                // selection to position 0.
                if (myCardsSpinner.getSelectedItem().toString() == "Gestisci le carte") {
                    Intent intent = new Intent(getActivity(), UserProfileCardDetailsActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button, the progress layer and the dialog's cancelable flag are locked
                // together so the user cannot submit twice or close the dialog while calls are
                // running; failure branches unlock all three.
                v.setEnabled(false);
                progressLayer.setVisibility(View.VISIBLE);
                getDialog().setCancelable(false);

                // read the data of the selected card
                final String gestToken = completeCards.get(myCardsSpinner.getSelectedItem()).getGestToken();
                cardId = completeCards.get(myCardsSpinner.getSelectedItem()).getId();
                final String myCvv = completeCards.get(myCardsSpinner.getSelectedItem()).getCvv();
                billingId = null;

                // check state can pay
                if (reservation == null) {
                    Log.e(TAG, "ILLEGAL STATE reservation");
                    return;
                }
                else if (cards.size() == 0 || cards.isEmpty()) {
                    Log.e(TAG, "ILLEGAL STATE no added cards");
                    return;
                }

                // The reservation id is sent to the server as an Integer parsed from its string
                // id.
                final Integer reservationId = Integer.parseInt(reservation.getId());

                Log.d("onClick", "CompleteCards: "+ String.valueOf(completeCards));

                // A missing CVV or token unlocks the dialog so another card can be chosen.
                if (myCvv == null) {
                    Log.e(TAG, "ILLEGAL STATE myCvv");
                    v.setEnabled(true);
                    progressLayer.setVisibility(View.INVISIBLE);
                    getDialog().setCancelable(true);
                    return;
                }
                else if (gestToken == null) {
                    Log.e(TAG, "ILLEGAL STATE gestToken");
                    v.setEnabled(true);
                    progressLayer.setVisibility(View.INVISIBLE);
                    getDialog().setCancelable(true);
                    return;
                }

                // Payment always follows this call, because payWithGestToken is made inside its
                // callback in both branches; a failed promotion call only leaves amountToPay
                // unchanged.
                ParkeyFacade.getInstance().payPromotionCode(reservationId, amountToPay, new ResponseCallback<ResponseDatamodel>(){
                    @Override
                    public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                        if(success){
                            // The server's new amount replaces amountToPay, so the token payment
                            // and any later debit payment both charge the discounted amount.
                            amountToPay = responseObject.getNew_amount();
                        }
                        else {
                            Log.d("ZNIZKA NIEUDANA", String.valueOf(responseObject));
                        }
                    // The charge uses the card's gest token and CVV, the reservation id and the
                    // current amountToPay.
                    facade.payWithGestToken(gestToken, myCvv, reservationId, amountToPay, billingId, cardId, new ResponseCallback<ResponseDatamodel>() {

                        @Override
                        public void requestCallback(boolean success, ResponseDatamodel responseObject) {

                            // success only means the request completed; a response code of "ok",
                            // compared ignoring case, means the card was charged, and any other
                            // code leads to the credit alert.
                            if (success){
                                Log.d("PAY TOKEN", ""+responseObject);
                                if (responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                                    progressLayer.setVisibility(View.VISIBLE);

                                    // User data is refreshed before closing, and the dialog closes
                                    // only if that refresh succeeds. Otherwise the progress layer
                                    // is hidden and the dialog can be closed.
                                    ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                                        @Override
                                        public void requestCallback(boolean success, UserDatamodel responseObject) {
                                            super.requestCallback(success, responseObject);
                                            // The fragment may have been detached while the
                                            // refresh was running, so the UI is touched only while
                                            // an activity is attached.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if(success) {
                                                progressLayer.setVisibility(View.INVISIBLE);
                                                Log.d("STATUS",reservation.getStatusId()+" "+reservation.getStatus());
                                                getDialog().setCancelable(true);
                                                getDialog().dismiss();
                                                // After dismissing, the host activity is sent back
                                                // as well, leaving the payment screen.
                                                getActivity().onBackPressed();
                                            } else {
                                                progressLayer.setVisibility(View.INVISIBLE);
                                                getDialog().setCancelable(true);
                                                // Payment succeeded but the refresh failed: the
                                                // dialog stays open and can now be cancelled, while
                                                // the confirm button remains disabled.
                                                CommonUtilities.showConnectionAlert(getActivity(), false);
                                            }
                                        }
                                    });

                                } else if (getActivity() != null) {
                                    // The alert cannot be cancelled, so the user must choose
                                    // CREDITO to retry as a debit payment or ANULLA to close.
                                    progressLayer.setVisibility(View.INVISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setCancelable(false);
                                    builder.setTitle("Errore");
                                    builder.setMessage(getString(R.string.credit_main_text));
                                    builder.setPositiveButton("CREDITO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressLayer.setVisibility(View.VISIBLE);

                                            // Same reservation, amount and card as the token
                                            // payment, but without token, CVV or billing id.
                                            ParkeyFacade.getInstance().payDebit(reservationId, amountToPay, cardId,new ResponseCallback<ResponseDatamodel>() {
                                                @Override
                                                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                                    if(success){
                                                        // A successful debit payment follows the same
                                                        // refresh-then-close path as a successful token
                                                        // payment.
                                                        ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                                                            @Override
                                                            public void requestCallback(boolean success, UserDatamodel responseObject) {
                                                                super.requestCallback(success, responseObject);
                                                                if (getActivity() == null) {
                                                                    return;
                                                                }
                                                                if(success) {
                                                                    progressLayer.setVisibility(View.INVISIBLE);
                                                                    Log.d("STATUS",reservation.getStatusId()+" "+reservation.getStatus());
                                                                    getDialog().setCancelable(true);
                                                                    getDialog().dismiss();
                                                                    getActivity().onBackPressed();
                                                                } else {
                                                                    progressLayer.setVisibility(View.INVISIBLE);
                                                                    getDialog().setCancelable(true);
                                                                    CommonUtilities.showConnectionAlert(getActivity(), false);
                                                                }
                                                            }
                                                        });

                                                    }
                                                    else if (getActivity() != null) {
                                                        // Debit failure unlocks the dialog so the user can
                                                        // try again or cancel.
                                                        progressLayer.setVisibility(View.INVISIBLE);
                                                        confirmBtn.setEnabled(true);
                                                        getDialog().setCancelable(true);

                                                        Toast.makeText(getActivity(), getString(R.string.reservations_edit_alert), Toast.LENGTH_LONG).show();
                                                        CommonUtilities.showConnectionAlert(getActivity(), false);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Closing here dismisses the payment dialog without charging
                                    // anything.
                                    builder.setNegativeButton("ANULLA", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getDialog().setCancelable(true);
                                            getDialog().dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();


                                }
                            } else if (getActivity() != null) {
                                // A failed token request unlocks everything and shows both a toast
                                // and the connection alert.
                                progressLayer.setVisibility(View.INVISIBLE);
                                confirmBtn.setEnabled(true);
                                getDialog().setCancelable(true);
                                Toast.makeText(getActivity(), getString(R.string.reservations_edit_alert), Toast.LENGTH_LONG).show();
                                CommonUtilities.showConnectionAlert(getActivity(), false);
                            }
                        }
                    });

                    }
                });
            }
        });
        return rootView;
    }


    /**
     * Refreshes user data and, on success, dismisses the dialog and goes back; unlike the inline
     * refreshes it does nothing on failure and never touches the progress layer.
     */
    private void loginAfterPay() {
        ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
            @Override
            public void requestCallback(boolean success, UserDatamodel responseObject) {
                super.requestCallback(success, responseObject);
                if (getActivity() == null) {
                    return;
                }
                if(success) {
                    Log.d("STATUS",reservation.getStatusId()+" "+reservation.getStatus());
                    getDialog().setCancelable(true);
                    getDialog().dismiss();
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Caches the facade's user data in mUserData, which getFavoriteUserCard reads; onCreateView
     * calls it before the card list is built.
     */
    private void getUserData() {
        mUserData = ParkeyFacade.getInstance().getUserData();
    }

    /**
     * Returns the first card flagged favorite, otherwise the first card in the list. Callers only
     * call it after checking that the card list is not empty.
     */
    private Card getFavoriteUserCard() {
        Card card = null;
        for (Card userCard : mUserData.getCard()) {
            if (userCard.getFavorite()) {
                card = userCard;
                return card;
            }
        }
        if (mUserData.getCard() != null)
            card = mUserData.getCard().get(0);

        return card;
    }

    /**
     * Runs after onCreateView too, so the list shown to the user is always the one built here,
     * from the facade's current cards.
     */
    @Override
    public void onResume() {
        super.onResume();
        facade = ParkeyFacade.getInstance();
        // Clearing first keeps entries from piling up each time the dialog resumes.
        userCards.clear();
        completeCards.clear();
        cards = facade.userData.getCard();
        Log.d("onResume", "Cards: " + cards);

        if (cards.size() != 0) {
            userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
            completeCards.put(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()), getFavoriteUserCard());
            for (Card card : cards) {
                if (!card.getFavorite()) {
                    userCards.add(CommonUtilities.formatCardNumber(card.getGestToken()));
                    completeCards.put(CommonUtilities.formatCardNumber(card.getGestToken()), card);
                }
            }
        } else
            userCards.add("Nessuna carta");

        userCards.add("Gestisci le carte");

        // Position 0 is the favorite card, or the placeholder when there are none.
        myCardsSpinner.setSelection(0);

        // The adapter is notified because userCards was changed in place.
        cardsAdapter.notifyDataSetChanged();
        Log.d("onResume", "UserCards 2: "+userCards);

        // With no cards the confirm button is hidden, since there is nothing in completeCards to
        // pay with; adding a card and returning shows it again.
        if (completeCards.size() == 0 || completeCards.isEmpty()) {
            Log.e(TAG, "ILLEGAL STATE no added cards");
            confirmBtn.setVisibility(View.INVISIBLE);
            return;
        }

        else if (completeCards.size() !=0) confirmBtn.setVisibility(View.VISIBLE);

    }
}
