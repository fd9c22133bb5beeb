/*
 * Builds a payment confirmation dialog for one offline reservation and drives the server calls
 * that settle it. onCreateView reads the reservation and gross amount from the arguments, shows
 * the wallet credit and the net total, and fills a card spinner whose labels are keys into
 * completeCards; onResume rebuilds that list whenever the dialog returns to the foreground. The
 * confirm click checks the network and the selected card, opens the reservation on the server when
 * its id is 0, then hands off to doPay. doPay chains promo code, card charge, an optional debit
 * fallback and a user data refresh, and shares amountToPay, cardId, billingId and reservation with
 * the click handler.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.activity.UserProfileCardDetailsActivity;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineResponseDataModel;
import parkey.sma.com.parkey.database.datamodels.UserOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

/**
 * Dialog that settles an offline parking reservation online. It opens the reservation on the
 * server if needed, applies any promo code, charges the selected card and, if the card is refused,
 * offers a debit charge. After a confirmed payment it saves the reservation locally with status 3
 * and calls the host's pay() if it is still attached.
 */
public class OfflinePaymentFragment extends DialogFragment {

	/**
	 * Log tag for the error messages written when the confirm click finds an invalid state.
	 */
	public static String TAG = OfflinePaymentFragment.class.getSimpleName();

	Spinner myCardsSpinner;

	Spinner myBillingSpinner;

	/**
	 * Taken from the selected card on each confirm click and read later by both the card charge
	 * and the debit charge, so it must be set before doPay runs.
	 */
	String cardId;

	/**
	 * Reset to null on every confirm click and passed unchanged to the card charge.
	 */
	String billingId;
	Button confirmBtn;
	private OnFragmentInteractionListener mCallback;
	private UserDatamodel mUserData;
	private List<Card> cards;
	private ArrayAdapter cardsAdapter;
	/**
	 * Maps the formatted card number shown in the spinner to its Card; two cards with the same
	 * formatted label keep only the last one put.
	 */
	private HashMap<String, Card> completeCards = new HashMap<String, Card>();
	private HashMap<String, Billing> completeBillings = new HashMap<String, Billing>();
	/**
	 * Spinner labels in display order: the favorite (or first) card, then the cards not flagged
	 * favorite, then the manage-cards entry last.
	 */
	private ArrayList<String> userCards = new ArrayList<String>();
	Bundle arguments;

	FrameLayout progressLayer;

	ReservationOfflineDataModel reservation;
	ParkeyFacade facade;
	/**
	 * Gross amount from the arguments; doPay replaces it with the promo result, and that value is
	 * what gets charged and saved.
	 */
	float amountToPay = 0;
	/**
	 * Only used for the displayed total: the gross minus wallet credit, floored at zero.
	 */
	float newAmountToPay = 0.f;
	float extra_wallet =0.f;



	/**
	 * Read from the local offline user table; its user id is sent when the reservation is opened
	 * on the server, and it stays null if the database fails to open.
	 */
	UserOfflineDataModel mUser;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle(getString(R.string.pay_confirm));
		View rootView = inflater.inflate(R.layout.fragment_offline_payment, container,
				false);

		progressLayer = (FrameLayout) rootView
				.findViewById(R.id.offline_progressBarHolder);

		TextView parkingDate = (TextView) rootView
				.findViewById(R.id.offline_pay_labelDate);

		TextView parkingDuration = (TextView) rootView
				.findViewById(R.id.offline_pay_parkingTime);
		TextView parkingCost = (TextView) rootView.findViewById(R.id.offline_pay_parkingCost);
		TextView totalAmountTxtView = (TextView) rootView.findViewById(R.id.offline_pay_totalAmount);
		TextView promoCode = (TextView) rootView.findViewById(R.id.offline_dicount_parkingCost);

		facade = ParkeyFacade.getInstance();
		// Read straight from the facade's field, while getUserData stores the same facade's user
		// data for getFavoriteUserCard.
		cards = facade.userData.getCard();
		getUserData();


		confirmBtn = (Button) rootView
				.findViewById(R.id.offline_pay_confirmPayment);

		arguments = getArguments();
		PriceOfflineDataSource priceOfflineDataSource = new PriceOfflineDataSource(getActivity());
		UserOfflineDataSource userOfflineDataSource = new UserOfflineDataSource(getActivity());
		// Both local sources are opened, but only the user source is read here.
		try {
			priceOfflineDataSource.open();
			userOfflineDataSource.open();

			mUser = userOfflineDataSource.getUserOffline();
		} catch (SQLException e) {
			e.printStackTrace();
		}


		if (arguments != null){
			reservation =(ReservationOfflineDataModel)arguments.getSerializable("reservation");

			// The amount arrives as a string; Float.valueOf throws if it is missing or not
			// numeric.
			amountToPay = Float.valueOf(arguments.getString("amount"));

			 extra_wallet = facade.getUserData().getUser().getExtra_wallet();
			// Two decimals in the default locale, for example 3.5 becomes "3.50" followed by the
			// euro label.
			String formattedString = String.format("%.02f", extra_wallet);
			promoCode.setText(formattedString+" "+getString(R.string.euro));

			String timeStampString = reservation.getEnter_time();


			// enter_time is parsed and reformatted so only the day part, yyyy-MM-dd, is shown.
			Date date = DateUtils.dateStringToDate(timeStampString);

			String dateFormat = "yyyy-MM-dd";
			parkingDate.setText(DateUtils.dateToString(date,dateFormat));

			parkingDuration.setText(" (" + reservation.getParkingTime() + ")");
			parkingCost.setText(AmountUtil.formatAmount(amountToPay));

			// Example: amount "10.00" with 3.5 wallet credit gives 6.5; with 12 credit it gives
			// -2, which the next check turns into 0.
			newAmountToPay = amountToPay -extra_wallet;
			if(newAmountToPay<=0){
				newAmountToPay = 0.f;
			}

			String totalAmount = AmountUtil.formatAmount(newAmountToPay);
			totalAmountTxtView.setText(totalAmount);
		}

		ArrayList<Card> newCards = new ArrayList<>();

		// getFavoriteUserCard returns the favorite or, failing that, the first card, so it is only
		// called when the list is non-empty.
		if (cards.size() != 0) {
				userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
				completeCards.put(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()), getFavoriteUserCard());
			for (Card card : cards) {
				if (!card.getFavorite()) {
					userCards.add(CommonUtilities.formatCardNumber(card.getGestToken()));
					completeCards.put(CommonUtilities.formatCardNumber(card.getGestToken()), card);
				}
			}
		}



		myCardsSpinner = (Spinner) rootView
				.findViewById(R.id.offline_pay_myCardsSpinner);
		// onResume runs after this method and clears and rebuilds the list, so the labels seen on
		// screen come from onResume.
		userCards.add("Gestisci le carte");

		cardsAdapter = new ArrayAdapter(getActivity(),
				R.layout.component_payment_card_row, R.id.pay_cardNumber,
				userCards);
		myCardsSpinner.setAdapter(cardsAdapter);
		myCardsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking the manage label opens card management; when the user comes back,
				// onResume refreshes the labels and resets the selection to the first entry.
				if (myCardsSpinner.getSelectedItem().toString() == "Gestisci le carte") {
					Intent i = new Intent(getActivity(),UserProfileCardDetailsActivity.class);
					startActivity(i);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (CommonUtilities.checkNetworkConnection(getActivity())) {
					// The button, progress layer and cancelable flag are locked so a second
					// payment cannot start while requests run; the early returns below restore
					// them.
					v.setEnabled(false);
					progressLayer.setVisibility(View.VISIBLE);
					getDialog().setCancelable(false);
					// The selected spinner label is the key into completeCards, so token, id and
					// CVV all come from the same card.
					final String gestToken = completeCards.get(myCardsSpinner.getSelectedItem()).getGestToken();

					cardId = completeCards.get(myCardsSpinner.getSelectedItem()).getId();

					final String myCvv = completeCards.get(myCardsSpinner.getSelectedItem()).getCvv();

					billingId=null;
					if(reservation==null){
						Log.e(TAG,"ILLEGAL STATE reservation");
						v.setEnabled(true);
						progressLayer.setVisibility(View.INVISIBLE);
						getDialog().setCancelable(true);
						return;
					}
					if(cards.size() == 0 || cards.isEmpty()){
						Log.e(TAG,"ILLEGAL STATE no added cards");
						return;
					}
					Log.d("onClick", "CompleteCards: " + completeCards);
					if(myCvv ==null){
						Log.e(TAG,"ILLEGAL STATE myCvv");
						v.setEnabled(true);
						progressLayer.setVisibility(View.INVISIBLE);
						getDialog().setCancelable(true);
						return;
					}
					if(gestToken ==null){
						Log.e(TAG,"ILLEGAL STATE gestToken");
						v.setEnabled(true);
						progressLayer.setVisibility(View.INVISIBLE);
						getDialog().setCancelable(true);
						return;
					}
					Log.d("DEBET", "START: "+cardId+"  reservation: "+reservation.getReservation_id());
					// An id of 0 marks a reservation not yet known to the server; the server id is
					// stored on the reservation before paying so the later local update carries
					// it.
					if (reservation.getReservation_id() == 0) {
						Log.d("DEBET", "OPEN OFFLINE RESERVATION");
						ParkeyFacade.getInstance().offlineReservationEnter(
								String.valueOf(mUser.getUser_id()), String.valueOf(reservation.getParking_id()), reservation.getEnter_time(),
								new ResponseCallback<ReservationOfflineResponseDataModel>() {
									@Override
									public void requestCallback(boolean success,
																ReservationOfflineResponseDataModel responseObject) {
										if (success) {
											Integer reservation_id = Integer.valueOf(responseObject.getReservation_id());
											reservation.setReservation_id(reservation_id);
											Log.d("DEBET", "PAY OFFLINE RESERVATION");
											doPay(reservation_id, gestToken, myCvv);
										} else if (getActivity() != null) {
											// Failure to open reservation.
											progressLayer.setVisibility(View.INVISIBLE);
											v.setEnabled(true);
											getDialog().setCancelable(true);
											CommonUtilities.showConnectionAlert(getActivity(), false);
										}
									}
								});
					} else {
						// Reservation open already.
						Log.d("DEBET", "PAY OFFLINE RESERVATION ONLY");
						doPay(reservation.getReservation_id(), gestToken, myCvv);
					}

				}else {

					// The confirm flow needs the network, so without it only an alert is shown and
					// nothing is locked.
					CommonUtilities.showAlert(getActivity(), false,
							getString(R.string.ok),
							"Error",getString(R.string.offline_error_net_needed));

				}
			}

		});
		return rootView;
	}

	/**
	 * Caches the facade's user data for getFavoriteUserCard.
	 */
	private void getUserData() {
		mUserData = ParkeyFacade.getInstance().getUserData();
	}

	/**
	 * Returns the first card flagged favorite; without one it falls back to index 0 of the card
	 * list.
	 */
	private Card getFavoriteUserCard() {
		for (Card card : mUserData.getCard()) {
			if (card.getFavorite()) {
				return card;
			}
		}
		// There is no card set as favorite, return first card if exists that you can find in array.
		if (mUserData.getCard() != null) {
			return mUserData.getCard().get(0);
		}
		return null;
	}

	/**
	 * Rebuilds the spinner after returning from card management: both collections are cleared and
	 * refilled in the same order as onCreateView, with a "Nessuna carta" placeholder when there
	 * are no cards.
	 */
	@Override
	public void onResume() {
		super.onResume();

		facade = ParkeyFacade.getInstance();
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
		} else {
			userCards.add("Nessuna carta");
		}
		userCards.add("Gestisci le carte");
		myCardsSpinner.setSelection(0);
		// The adapter wraps the same userCards list, so notifying it is enough to show the
		// refreshed labels.
		cardsAdapter.notifyDataSetChanged();
		Log.d("onResume", "UserCards 2: " + userCards);
		// With no mapped card there is nothing to charge, so the confirm button is hidden.
		if (completeCards.size() == 0 || completeCards.isEmpty()) {
			Log.e(TAG,"ILLEGAL STATE no added cards");
			confirmBtn.setVisibility(View.INVISIBLE);
		} else {
			confirmBtn.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Implemented by the host; pay() is called after a confirmed charge has been saved locally.
	 */
	public interface OnFragmentInteractionListener {
		public void pay();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is taken from the host activity's field, so attaching to any other activity
		// type throws ClassCastException.
		mCallback = ((OfflineModeMainActivity) getActivity()).callbackPaymentFragment;
	}

	/**
	 * Steps run strictly in order inside callbacks: promo code, then card charge, then either the
	 * data refresh and local save, or the debit offer.
	 */
	private void doPay(final Integer reservation_id, final String gestToken, final String myCvv) {
		ParkeyFacade.getInstance().payPromotionCode(
				reservation_id, amountToPay, new ResponseCallback<ResponseDatamodel>() {
					@Override
					public void requestCallback(boolean success, ResponseDatamodel responseObject) {
						Log.d("DEBET", "PAY OFFLINE RESERVATION PROMO CODE");
						if (success) {
							// Example: a promo answer with new_amount 4.0 turns a 6.5 charge into
							// 4.0, and 4.0 is also what the debit uses and what is saved as
							// total_value.
							amountToPay = responseObject.getNew_amount();
						} else
						{
							Log.d("ZNIZKA NIEUDANA", String.valueOf(responseObject));
						}
						// Pay with the selected card, whether or not the promo code applied.
						facade.payWithGestToken(
								gestToken, myCvv, reservation_id,
								amountToPay, billingId, cardId,
								new ResponseCallback<ResponseDatamodel>() {

									@Override
									public void requestCallback(
											boolean success,
											ResponseDatamodel responseObject) {
										Log.d("DEBET", "PAY OFFLINE RESERVATION PAID");
										// Payment time is set on the in-memory reservation for
										// every answer, success or not; the pattern H gives an
										// unpadded hour, such as 9:05:07.
										Date payment_time = new Date();
										SimpleDateFormat dt = new SimpleDateFormat(
												"yyyy-MM-dd H:mm:ss");
										reservation.setPayment_time(dt
												.format(payment_time));
										Log.d(TAG, responseObject + "");
										if (success) {
											Log.d("DEBET", "PAY OFFLINE RESERVATION PAID SUCCESS");
											Log.d("PAY TOKEN", responseObject+"");
											// success only means the request was answered; a
											// response code of "ok", in any case, means the card
											// was charged, and any other code is treated as a
											// refusal.
											if (responseObject.getResponseCode()
													.equalsIgnoreCase("ok")) {
												Log.d("DEBET", "PAY OFFLINE RESERVATION PAID SUCCESS OK");
												// The card is charged, so the local record is updated
												// once the user data refresh answers, even if it failed or the dialog is gone.
												ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
													@Override
													public void requestCallback(boolean success, UserDatamodel responseObject) {
														super.requestCallback(success, responseObject);

														// The context comes from the progress view rather
														// than the activity, so the save still runs after
														// the dialog has been detached.
														ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(progressLayer.getContext());
														try {
															reservationOfflineDataSource.open();
															reservation.setTotal_value(String.valueOf(amountToPay));
															// Status 3 and the final amount as a string, for
															// example "4.0", are written to the local record.
															reservation.setReservation_status(3);
															reservationOfflineDataSource.updateReservationOffline(reservation);
															reservationOfflineDataSource.close();
															progressLayer.setVisibility(View.INVISIBLE);
															// The host is only notified while the fragment is
															// attached.
															if (getActivity() != null) {
																mCallback.pay();
															}
														} catch (SQLException e) {
															e.printStackTrace();
														}
													}
												});
											} else if (getActivity() != null) {
												Log.d("DEBET", "PAY OFFLINE RESERVATION PAID ERROR");
												// Payment refused, showing
												// debit payment message.
												progressLayer.setVisibility(View.INVISIBLE);

												// Not cancelable, so the user must pick either the
												// debit charge or cancel.
												AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
														getActivity());
												alertDialogBuilder.setCancelable(false);
												alertDialogBuilder
														.setTitle("Errore");
												alertDialogBuilder
														.setMessage(
																getString(R.string.credit_main_text));
												alertDialogBuilder
														.setPositiveButton(
																"CREDITO",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// The debit charge reuses the same reservation id,
																		// amount and card id as the refused card charge.
																		progressLayer.setVisibility(View.VISIBLE);

																		ParkeyFacade.getInstance().payDebit(
																				reservation_id,
																				amountToPay,
																				cardId,
																				new ResponseCallback<ResponseDatamodel>() {

																					@Override
																					public void requestCallback(
																							boolean success,
																							ResponseDatamodel responseObject) {

																						if (success) {
																							Log.d("DEBET", "PAY OFFLINE RESERVATION DEBIT");
																							ParkeyFacade.getInstance()
																									.loginNotify(
																											true,
																											new ResponseCallback<UserDatamodel>() {
																												@Override
																												public void requestCallback(
																														boolean success,
																														UserDatamodel responseObject) {
																													super.requestCallback(
																															success,
																															responseObject);
																													Log.d("DEBET", "PAY OFFLINE RESERVATION DEBIT SUCCESS");
																													// Same local save as after a card charge: status 3
																													// and the current amountToPay.
																													ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(progressLayer.getContext());
																													try {
																														reservationOfflineDataSource.open();
																														reservation.setTotal_value(String.valueOf(amountToPay));
																														reservation.setReservation_status(3);
																														reservationOfflineDataSource.updateReservationOffline(reservation);
																														reservationOfflineDataSource.close();
																														progressLayer.setVisibility(View.INVISIBLE);
																														if (getActivity() != null) {
																															mCallback.pay();
																														}
																													} catch (SQLException e) {
																														e.printStackTrace();
																													}

																												}
																											});

																						} else if (getActivity() != null) {
																							// On debit failure the payment dialog is closed and
																							// a connection alert is shown; nothing is saved.
																							Log.d("DEBET", "PAY OFFLINE RESERVATION DEBIT FAILURE");
																							progressLayer.setVisibility(View.INVISIBLE);
																							getDialog().dismiss();
																							CommonUtilities.showConnectionAlert(getActivity(), false);
																						}

																					}
																				});
																	}
																});
												alertDialogBuilder
														.setNegativeButton(
																"ANULLA",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Cancelling closes the payment dialog without
																		// touching the local record.
																		getDialog().dismiss();
																	}
																});
												AlertDialog alertDialog = alertDialogBuilder
														.create();
												alertDialog.show();
											}

										} else if (getActivity() != null) // Failure at card payment
										{
											// A failed card request unlocks the button and the
											// dialog so the user can retry.
											Log.d("DEBET", "PAY OFFLINE RESERVATION FAILURE");
											progressLayer.setVisibility(View.INVISIBLE);
											confirmBtn.setEnabled(true);
											getDialog().setCancelable(true);
											CommonUtilities.showConnectionAlert(getActivity(), false);
										}
									}

								});
					}
				});
	}

}
