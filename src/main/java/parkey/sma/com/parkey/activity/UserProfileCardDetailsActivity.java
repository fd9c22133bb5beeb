/*
 * Hosts the user's payment cards screen: a list fragment, an add fragment and an edit fragment,
 * swapped in one container and linked back to this activity through the FragmentCardCallback
 * interface that each fragment takes from its host in onAttach. Adding a card takes two network
 * steps: a card token is requested from the card number, expiry and CVV, and only when a non-empty
 * token comes back is a Card built around it and sent with RestAction.CREATE. Updates and deletes
 * send a Card straight to cardRestCallback. Each successful change reopens this activity so the
 * list is rebuilt from the user data. The list fragment fills the static completeElement map that
 * the edit fragment later reads, so the list must be built before an edit opens.
 */
package parkey.sma.com.parkey.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.adapter.CardAdapter;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.gestpay.GestPayS2SToken;
import parkey.sma.com.parkey.datamodel.gestpay.TokenRequestS2SResult;
import parkey.sma.com.parkey.enums.RestAction;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class UserProfileCardDetailsActivity extends ActionBarActivity implements FragmentCardCallback {
    // Cards of the user, keyed by their formatted card number as shown in the list
    public static HashMap<String, Card> completeElement = new HashMap<String, Card>();

    Toolbar mToolbar;
    /**
     * The list fragment is added only on first creation; after recreation the fragment manager
     * restores its own fragments, and adding again would stack a second list in the container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_card_details);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new CardFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items; the toolbar home
        // button still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow set up in onSetView acts like the back key, so from add or edit it
        // returns to the list.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Add and edit fragments are pushed with addToBackStack, so back pops them to the list;
        // only with an empty back stack does the activity itself close.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null)  {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows a blocking dialog titled by the action (UPDATE and DELETE have their own titles, any
     * other action such as CREATE keeps the new-card title), runs the card request, and dismisses
     * the dialog in both outcomes before reloading or alerting.
     */
    public void doRestCard(RestAction action, Card card) {
        String progressTitle = getString(R.string.card_new);
        String progressMsg = getString(R.string.loading);
        if (action == RestAction.UPDATE)
            progressTitle = getString(R.string.card_edit);
        if (action == RestAction.DELETE)
            progressTitle = getString(R.string.card_delete);

        final ProgressDialog progress = ProgressDialog.show(this, progressTitle, progressMsg, true);
        ParkeyFacade.getInstance().cardRestCallback(card, action, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                if (success) {
                    progress.dismiss();
                    // Reopen this activity on top so the card list is rebuilt
                    Intent intent = new Intent( getApplicationContext(), UserProfileCardDetailsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of
                    // this screen in the task, so the add or edit state is not kept on top of the
                    // new list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    progress.dismiss();
                    CommonUtilities.showConnectionAlert(UserProfileCardDetailsActivity.this, false);
                }
            }
        });
    }

    /**
     * The keys read here must match those CardAddFragment puts into the map; a missing key yields
     * null for that value.
     */
    public void doAddCard(HashMap<String, String> cardToAddData) {
        hideKeyboard();
        final String cardNumber = cardToAddData.get("number");
        final String expiryMonth = cardToAddData.get("month");
        final String expiryYear = cardToAddData.get("year");
        final String cvv = cardToAddData.get("ccv");
        final String ownerName = cardToAddData.get("name");
        final String ownerEmail = cardToAddData.get("email");
        final String favorite = cardToAddData.get("favorite");

        String progressTitle = getString(R.string.card_adding);
        String progressMsg = getString(R.string.loading);

        // One dialog spans both the token request and the nested create request; each end branch
        // below dismisses it exactly once.
        final ProgressDialog progress = ProgressDialog.show(this , progressTitle, progressMsg, true);
        // Second step, the card creation, runs only inside the success branch of this token
        // request, so no card is sent without a token.
        ParkeyFacade.getInstance().requestGestToken(cardNumber, expiryMonth, expiryYear, cvv,  new ResponseCallback<TokenRequestS2SResult>() {
            @Override
            public void requestCallback(boolean success, TokenRequestS2SResult responseObject) {
                if (success) {

                    GestPayS2SToken response = responseObject.CallRequestTokenS2SResult.GestPayS2S;
                    String gestToken = response.Token;

                    boolean creditCardValidation = false;

                    // A null or empty token counts as a failed validation even when the request
                    // itself succeeded.
                    if (gestToken != null && gestToken.length() > 0) {
                        creditCardValidation = true;
                    }
                    if (creditCardValidation) {

                        // Every card added here gets type id "1".
                        final String card_type_id = String.valueOf(1);
                        // CardAddFragment always stores "1" or "0", so a checked box gives true
                        // and an unchecked one false.
                        final boolean favoriteBool = favorite.equals("1");


                        // The card carries the token rather than the typed number; the raw number
                        // is not set on it.
                        Card myCard =  new Card();
                        myCard.setGestToken(gestToken);
                        myCard.setOwner_email(ownerEmail);
                        myCard.setOwner_name(ownerName);
                        myCard.setCard_type_id(card_type_id);
                        myCard.setExpiration_year(expiryYear);
                        myCard.setExpiration_month(expiryMonth);
                        myCard.setFavorite(favoriteBool);
                        myCard.setCvv(cvv);

                        ParkeyFacade.getInstance().cardRestCallback(myCard, RestAction.CREATE, new ResponseCallback<ResponseDatamodel>() {
                            @Override
                            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                if (success) {
                                    progress.dismiss();
                                    Intent intent = new Intent( getApplicationContext(), UserProfileCardDetailsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    progress.dismiss();
                                    // The server message is compared exactly, case included. Any
                                    // other failure, with no answer or no message (the reload of
                                    // the user after a stored card), falls back to the generic
                                    // connection alert.
                                    if (responseObject != null && "this card is already in system".equals(responseObject.getResponseMessage()))
                                        CommonUtilities.showErrorAlert( UserProfileCardDetailsActivity.this, false, "OK", "Error",getString(R.string.carta_same));
                                    else
                                        CommonUtilities.showConnectionAlert(UserProfileCardDetailsActivity.this, false);
                                }
                            }
                        });



                    } else {
                        progress.dismiss();
                        // Error code "74" gets a fixed localized message; any other code shows the
                        // transaction error description sent back with the token response.
                        if (response.AuthorizationErrorCode.equals("74"))
                            CommonUtilities.showErrorAlert(UserProfileCardDetailsActivity.this, false, "OK", "Error",getString(R.string.carta_non_authorized));
                        else
                            CommonUtilities.showErrorAlert(UserProfileCardDetailsActivity.this, false, "OK", "Error", response.TransactionErrorDescription);

                    }

                } else {
                    progress.dismiss();
                    CommonUtilities.showConnectionAlert(UserProfileCardDetailsActivity.this, false);
                }
            }
        });

    }

    @Override
    public void mainFragmentCallback() {
        // Replaces the list with the add form and records it on the back stack so back returns to
        // the list.
        getFragmentManager().beginTransaction().replace(R.id.container,new CardAddFragment()).addToBackStack(null).commit();
    }

    @Override
    public void mainFragmentCallbackEdit(Bundle bundle) {

        // The bundle carries the formatted card number under "number", which CardEditFragment uses
        // as its key into completeElement.
        CardEditFragment cardEditFragment =  new CardEditFragment();
        cardEditFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.container, cardEditFragment).addToBackStack(null).commit();
    }

    @Override
    public void addFragmentCallback(HashMap<String, String> cardToAddData) {
        doAddCard(cardToAddData);
    }

    @Override
    public void editFragmentCallbackEdit(Card card) {
      // The Card here holds only id, owner email, owner name and favorite, as built by
      // CardEditFragment.
      doRestCard(RestAction.UPDATE, card);
    }

    @Override
    public void editFragmentCallbackDelete(Card card) {
        // The Card here holds only its id.
        doRestCard(RestAction.DELETE,card);
    }

    @Override
    public void onSetView(View v) {
        // Each fragment passes its own toolbar from onCreateView, so the action bar is reinstalled
        // on every fragment swap.
        mToolbar = (Toolbar) v;
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

    }

    /**
     * Form for a new card: collects number, expiry, CVV, owner and favorite flag into a string map
     * and hands it to the host, which does the network work.
     */
    public static class CardAddFragment extends Fragment {
        FragmentCardCallback mListner;
        Toolbar mToolbar;

        EditText mCardNumber;
        EditText mOwnerEmail;
        EditText mCcvCard;
        EditText mOwnerName;
        CheckBox mFavorite;

        public CardAddFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_card_details_add, container, false);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_profile_card_details_add);

            final Spinner spinnerMonth = (Spinner) rootView.findViewById(R.id.month_spinner_profile_card_details_add);
            // Month and year choices come from array resources; the selected entry's text goes
            // into the map as is.
            ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(getActivity(), R.array.month_array, android.R.layout.simple_spinner_item);
            adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMonth.setAdapter(adapterMonth);

            final Spinner spinnerYear = (Spinner) rootView.findViewById(R.id.year_spinner_profile_card_details_add);
            ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(getActivity(), R.array.year_array, android.R.layout.simple_spinner_item);
            adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerYear.setAdapter(adapterYear);

            // mListner is already set here because onAttach runs before onCreateView.
            mListner.onSetView(mToolbar);

            mCardNumber = (EditText) rootView.findViewById(R.id.cardnumber_txtedit_profile_card_details_add);

            mOwnerEmail = (EditText) rootView.findViewById(R.id.email_txtedit_profile_card_details_add);
            mOwnerEmail.setText(ParkeyFacade.getInstance().getUserData().getUser().getEmail());

            mCcvCard = (EditText) rootView.findViewById(R.id.cardCvv_editTxt_profile_card_details_add);

            mOwnerName = (EditText) rootView.findViewById(R.id.name_txtedit_profile_card_details_add);
            // Pre-fills the owner as name, a space, then surname; for example "First" and "Last"
            // give "First Last".
            mOwnerName.setText(ParkeyFacade.getInstance().getUserData().getUser().getName() + " " + ParkeyFacade.getInstance().getUserData().getUser().getSurName());

            mFavorite = (CheckBox) rootView.findViewById(R.id.favorite_checkbox_profile_card_details_add);

            TextView btn = (TextView) rootView.findViewById(R.id.confirm_btn_profile_card_details_add);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On invalid input the user sees the field-specific toast from
                    // controlInsertData and then this generic one as well.
                    if (controlInsertData(mCardNumber, mCcvCard, mOwnerEmail, mOwnerName)) {
                        HashMap<String, String> cardToAddData = new HashMap<String, String>();
                        cardToAddData.put("number", mCardNumber.getText().toString());
                        cardToAddData.put("month", spinnerMonth.getSelectedItem().toString());
                        cardToAddData.put("year", spinnerYear.getSelectedItem().toString());
                        cardToAddData.put("ccv", mCcvCard.getText().toString());
                        cardToAddData.put("name",mOwnerName.getText().toString());
                        cardToAddData.put("email", mOwnerEmail.getText().toString());
                        // Favorite is sent as "1" or "0", the form doAddCard compares against.
                        if (mFavorite.isChecked())
                            cardToAddData.put("favorite", "1");
                        else
                            cardToAddData.put("favorite", "0");

                        mListner.addFragmentCallback(cardToAddData);
                    } else
                        Toast.makeText(getActivity(),getString(R.string.alert_data_no_valid),Toast.LENGTH_LONG).show();
                }
            });

            return rootView;
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mListner = (FragmentCardCallback)getActivity();
        }

        /**
         * Checks in a fixed order, card number, CVV, email present, email valid, name, and stops
         * at the first failure, marking only that field; for example with both CVV and email empty
         * only the CVV field gets an error. Returns true only when all five checks pass.
         */
        public boolean controlInsertData(EditText cardNumber, EditText cardCvv, EditText email, EditText name) {
            boolean check = false;

            String cardNumberString = cardNumber.getText().toString();
            if (cardNumberString != null && cardNumberString.length() != 0) {
                String cardCvvString = cardCvv.getText().toString();
                if (cardCvvString != null && cardCvvString.length() != 0) {
                    String emailString = email.getText().toString();
                    if (emailString != null && emailString.length() != 0) {
                        if (CommonUtilities.validateEmail(emailString)) {
                            String nameString = name.getText().toString();
                            if (nameString != null && nameString.length() != 0)
                                check = true;
                            else {
                                name.setError(getString(R.string.name_not_entered));
                                Toast.makeText(getActivity(), getString(R.string.name_not_entered),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            email.setError(getString(R.string.forgot_pwd_email_not_valid));
                            Toast.makeText(getActivity(), getString(R.string.forgot_pwd_email_not_valid),Toast.LENGTH_LONG).show();
                        }
                    } else {
                        email.setError(getString(R.string.email_not_entered));
                        Toast.makeText(getActivity(), getString(R.string.email_not_entered), Toast.LENGTH_LONG).show();
                    }
                } else {
                    cardCvv.setError(getString(R.string.ccv_not_entered));
                    Toast.makeText(getActivity(), getString(R.string.ccv_not_entered),Toast.LENGTH_LONG).show();
                }
            } else {
                cardNumber.setError(getString(R.string.card_not_entered));
                Toast.makeText(getActivity(), getString(R.string.card_not_entered),Toast.LENGTH_LONG).show();
            }
            return check;
        }
    }

    /**
     * Shows one stored card with number and expiry read-only and owner fields editable; confirm
     * sends an update, the other button a delete.
     */
    public static class CardEditFragment extends Fragment {
        FragmentCardCallback mListner;
        Toolbar mToolbar;

        TextView mCardNumber;
        TextView mExpiryMonth;
        TextView mExpiryYear;
        EditText mOwnerEmail;
        EditText mOwnerName;
        CheckBox mFavorite;

        Button mDeleteBtn;
        TextView mConfirmBtn;

        /**
         * Static, so it is shared by every CardEditFragment; it is set when a view is built from
         * arguments and read by both click handlers.
         */
        static String cardId;

        public CardEditFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_card_details_modify, container, false);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_profile_card_details_modify);

            mListner.onSetView(mToolbar);

            mCardNumber = (TextView) rootView.findViewById(R.id.cardNumber_txt_profile_card_details_modify);
            mExpiryMonth = (TextView) rootView.findViewById(R.id.month_txt_profile_card_details_modify);
            mExpiryYear = (TextView) rootView.findViewById(R.id.year_txt_profile_card_details_modify);
            mOwnerEmail = (EditText) rootView.findViewById(R.id.email_txtedit_profile_card_details_modify);
            mOwnerName = (EditText) rootView.findViewById(R.id.name_txtedit_profile_card_details_modify);
            mFavorite = (CheckBox) rootView.findViewById(R.id.favorite_checkbox_profile_card_details_modify);

            mDeleteBtn = (Button) rootView.findViewById(R.id.confirm_btn__profile_card_details_modify);
            mConfirmBtn = (TextView) rootView.findViewById(R.id.toolbar_right_btn_profile_card_details_modify);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // The lookup key is the formatted number from the clicked row, so it must equal
                // the key getuserCard stored.
                Card card = completeElement.get(bundle.getString("number"));
                cardId  = card.getId();
                // The shown number is the formatted token, the same string used as the map key.
                mCardNumber.setText(CommonUtilities.formatCardNumber(card.getGestToken()));
                mExpiryMonth.setText(card.getExpirationMonth());
                mExpiryYear.setText(card.getExpirationYear());
                mOwnerEmail.setText(card.getOwnerEmail());
                mOwnerName.setText(card.getOwnerName());
                // Only a favorite card checks the box; otherwise the box keeps its state from the
                // layout.
                if (card.getFavorite())
                    mFavorite.setChecked(true);
            }

            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete needs only the id, so the other card fields stay unset.
                    Card card = new Card();
                    card.setId(cardId);

                    mListner.editFragmentCallbackDelete(card);
                }
            });

            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Number and expiry are not editable here, so only id, email, name and
                    // favorite are sent in the update.
                    Card card = new Card();
                    card.setId(cardId);
                    card.setOwner_email(mOwnerEmail.getText().toString());
                    card.setOwner_name(mOwnerName.getText().toString());
                    card.setFavorite(mFavorite.isChecked());

                    mListner.editFragmentCallbackEdit(card);
                }
            });

            return rootView;
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mListner = (FragmentCardCallback)getActivity();
        }
    }


    /**
     * The list screen: shows the user's cards, opens the add form from the toolbar button and the
     * edit form on a row tap.
     */
    public static class CardFragment extends Fragment {
        FragmentCardCallback fragmentCallback;
        Toolbar mToolbar;

        public CardFragment() {   }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_card_details, container, false);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_user_card_profile);

            (rootView.findViewById(R.id.toolbar_right_btn_card_profile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentCallback.mainFragmentCallback();
                }
            });

            ListView list = (ListView) rootView.findViewById(android.R.id.list);
            // getuserCard also fills completeElement, which the row click below relies on.
            list.setAdapter(getuserCard());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Bundle bundle = new Bundle();
                    // The edit key is read from the row's number view rather than from the
                    // position, so it is the displayed formatted string.
                    TextView textView = (TextView) view.findViewById(R.id.number_item_card_list);
                    String number = textView.getText().toString();
                    bundle.putString("number", number);

                    fragmentCallback.mainFragmentCallbackEdit(bundle);
                }
            });

            fragmentCallback.onSetView(mToolbar);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            fragmentCallback = (FragmentCardCallback) getActivity();
        }

        /**
         * Reads the cards from the facade's user data, stores each in completeElement under
         * formatCardNumber of its token, and returns a CardAdapter over the same card list.
         */
        public ListAdapter getuserCard() {
            List<Card> cards = ParkeyFacade.getInstance().getUserData().getCard();
            List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
            for (Card c : cards) {
                HashMap<String, String> element = new HashMap<String, String>();
                element.put("number", CommonUtilities.formatCardNumber(c.getGestToken()));
                // Two cards whose tokens format to the same string share one key; the later one in
                // the list replaces the earlier.
                completeElement.put(CommonUtilities.formatCardNumber(c.getGestToken()), c);
                liste.add(element);
            }

            return new CardAdapter(getActivity(), R.layout.item_card_list, cards);
        }

    }

}
