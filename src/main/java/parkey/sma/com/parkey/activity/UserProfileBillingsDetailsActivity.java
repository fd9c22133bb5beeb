/*
 * Runs a billing-profile screen in which one container swaps between three fragments: a list of
 * the user's billing entries, an edit form and an add form. The fragments reach the activity only
 * through the CallBackBillingFragment interface, which each casts from its host in onAttach.
 * Through it they install their toolbar, open the forms and request a create, update or delete.
 * Each request goes through doRestBilling, which shows a blocking progress dialog, calls
 * ParkeyFacade and, on success, returns to UserProfileMainActivity. The list fragment fills the
 * static completeElement map by entry name, and the edit fragment reads its entry back from that
 * map, so the list must be built before an edit opens.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.enums.RestAction;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class UserProfileBillingsDetailsActivity extends ActionBarActivity implements CallBackBillingFragment {
    /**
     * Maps each billing name to its full entry and is rebuilt every time the list adapter is
     * built; the edit fragment looks up the clicked entry here. Because it is static it outlives
     * any single fragment instance. Entries that share a name collapse to the last one put.
     */
    public static HashMap<String, Billing> completeElement;
    /**
     * Holds the toolbar handed over by whichever fragment is currently showing, through onSetView.
     */
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_billings_details);

        // Adds the list only on first creation. After a restore the fragment manager re-adds the
        // saved fragments itself, so adding here too would stack a second list fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new BillingFragment())
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu; the toolbar
        // actions are plain buttons inside the fragment layouts.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean isAction = false;

        // The home item is the navigation icon set in onSetView. It is routed through
        // onBackPressed so that an open form pops back to the list instead of leaving the
        // activity.
        if(id == android.R.id.home){
            onBackPressed();
            isAction = true;

        }else{
            isAction = super.onOptionsItemSelected(item);
        }

        return isAction;
    }

    /**
     * Sends a create, update or delete for one billing entry. The dialog title defaults to the
     * "new" text and is replaced for UPDATE or DELETE. The dialog is indeterminate and is
     * dismissed in both branches of the callback.
     */
    public void doRestBilling(RestAction action,Billing billing){

        String progressTitle = getString(R.string.billing_new);
        String progressMsg   = getString(R.string.loading);

        if(action == RestAction.UPDATE){
            progressTitle = getString(R.string.billing_edit);
        }
        if(action == RestAction.DELETE){
            progressTitle = getString(R.string.billing_delete);
        }
        // Hides the soft keyboard before the modal dialog covers the form.
        hideKeyboard();

        final ProgressDialog progress = ProgressDialog.show(this,progressTitle,progressMsg,true);

        ParkeyFacade.getInstance().billingRestCallback(billing,action, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean result, ResponseDatamodel response) {
                // On success, FLAG_ACTIVITY_CLEAR_TOP finishes the activities above
                // UserProfileMainActivity if one is already in the task, this one included, so the
                // user lands back on the profile screen. On failure the dialog closes and a
                // connection alert appears, leaving the form filled for another try.
                if(result) {
                    progress.dismiss();
                    Intent intent = new Intent(getApplicationContext(), UserProfileMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else{
                    progress.dismiss();
                    CommonUtilities.showConnectionAlert(UserProfileBillingsDetailsActivity.this,false);
                }
            }
        });


    }

    @Override
    public void onBackPressed() {

        // The add and edit fragments are pushed with addToBackStack. A back press with entries on
        // the stack therefore returns to the list; with none, the list is showing and the activity
        // finishes.
        if(getFragmentManager().getBackStackEntryCount() > 0){
            getFragmentManager().popBackStack();
        }else{
            super.onBackPressed();
        }

    }

    public void hideKeyboard(){

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();

        // getCurrentFocus returns null when no view has focus. There is then no window token to
        // pass, so nothing is hidden.
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void mainFragmentCallback() {

        // Using replace together with addToBackStack lets the back press restore the list
        // fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new BillingAddFragment())
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void mainFragmentCallbackEdit(Bundle elem) {

        // elem carries only the entry's "name". BillingEditFragment uses it as the key into
        // completeElement.
        Fragment fragment = new BillingEditFragment();
        fragment.setArguments(elem);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void addFragmentCallbackAdd(Billing b) {

        doRestBilling(RestAction.CREATE,b);
    }

    @Override
    public void editFragmentCallbackEdit(Billing billing) {
        doRestBilling(RestAction.UPDATE,billing);
    }

    @Override
    public void editFragmentCallbackDelete(Billing billing) {
        doRestBilling(RestAction.DELETE,billing);
    }

    /**
     * Each fragment calls this from onCreateView with its own toolbar, so the action bar is
     * rebound on every fragment swap. The title is hidden and the home button shows the back icon,
     * which onOptionsItemSelected handles.
     */
    @Override
    public void onSetView(View view) {
        mToolbar = (Toolbar) view;
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
    }

    /**
     * Lists the user's billing entries by name. A row tap opens the edit form and the toolbar
     * button opens the add form.
     */
    public static class BillingFragment extends Fragment {

        /**
         * Set in onAttach, which runs before onCreateView, so the click listeners and the
         * onSetView call below can use it.
         */
        CallBackBillingFragment mListner;
        Toolbar mToolbar;

        public BillingFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_billings_details, container, false);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_user_billings_profile);


            rootView.findViewById(R.id.toolbar_right_btn_billings_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListner.mainFragmentCallback();

                }
            });

            final ListView list = (ListView) rootView.findViewById(android.R.id.list);
            // The adapter reads the user's billing data when the view is created. Coming back from
            // a form with back rebuilds the view, so the list is read again.
            list.setAdapter(getuserBillings());

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    Bundle elem = new Bundle();
                    // SimpleAdapter returns the row maps built in getuserBillings, so each item is
                    // a HashMap with a "name" key.
                    HashMap<String, String> row = (HashMap) list.getItemAtPosition(i);
                    String name = row.get("name");
                    elem.putString("name", name);
                    mListner.mainFragmentCallbackEdit(elem);

                }
            });


            mListner.onSetView(mToolbar);

            return rootView;
        }

        @Override
        public void onAttach(Activity activity){
            super.onAttach(activity);

            // The cast ties the fragment to a host that implements CallBackBillingFragment; any
            // other host throws ClassCastException here.
            mListner = (CallBackBillingFragment) activity;
        }

        /**
         * Turns each Billing into a one-key row map {"name" -> name} for SimpleAdapter, which
         * binds that key to the row's text view. It also records the full Billing in
         * completeElement under the same name. For entries "A" and "B", the list shows two rows
         * and the map holds two entries. An empty billing list gives an empty list view and an
         * empty map.
         */
        public ListAdapter getuserBillings(){

            List<Billing> bill = ParkeyFacade.getInstance().getUserData().getBilling();
            List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

            // A fresh map on each call keeps entries that are no longer in the user data from
            // lingering after an earlier build.
            completeElement = new HashMap<String, Billing>();

            for(Billing b:bill) {
                HashMap<String, String> element = new HashMap<String, String>();

                element.put("name", b.getName());
                completeElement.put(b.getName(),b);

                liste.add(element);

            }


            return new SimpleAdapter(
                    getActivity(),
                    liste,
                    R.layout.item_billings_list,
                    new String[] { "name" },
                    new int[] {R.id.name_item_billings_list });

        }
    }

    /**
     * Edits one existing entry: it fills the form from the stored entry, validates the fields,
     * then asks the host to update or delete that entry.
     */
    public static class BillingEditFragment extends Fragment {

        CallBackBillingFragment mListner;
        Toolbar mToolbar;
        TextView mConfirmBtn;
        Button mDeleteBtn;

        EditText mAddressTxtEdit,mIvaTxtEdit,mBusinessTxtEdit,mFiscaleCodeTxtEdit;

        private EditText mCity, mPostalCode;

        public BillingEditFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_billings_details_modify, container, false);

            // The arguments come from mainFragmentCallbackEdit. Their name picks the entry out of
            // the map the list fragment filled.
            Bundle elementoCliccato = this.getArguments();
            if(elementoCliccato != null) {
                final Billing elemento = completeElement.get(elementoCliccato.getString("name"));
                // The toolbar and the form fields are filled only when the lookup finds an entry.
                if(elemento != null) {
                    mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_profile_billing_details_modify);

                    mListner.onSetView(mToolbar);

                    // Stored address format: "street;postal code;city"
                    String[] parti = elemento.getAddress().split(";", -1);

                    mPostalCode = (EditText) rootView.findViewById(R.id.codicePostale_billing_details_modify);
                    mCity = (EditText) rootView.findViewById(R.id.citta_billing_details_modify);

                    // Worked example: "Via Roma 1;00100;Roma" splits into street "Via Roma 1",
                    // postal code "00100" and city "Roma". An address with no ';' stays whole in
                    // the street field and leaves postal code and city empty. The limit -1 keeps
                    // trailing empty parts, so "Via Roma 1;00100;" gives an empty city, and
                    // "Via Roma 1;00100", with no city part, leaves the city empty too.
                    if(parti.length>1) {
                        mPostalCode.setText(parti[1]);
                        mCity.setText(parti.length>2 ? parti[2] : "");
                    }

                    mAddressTxtEdit = (EditText) rootView.findViewById(R.id.address_billing_details_modify);
                    mAddressTxtEdit.setText(parti[0]);



                    mBusinessTxtEdit = (EditText) rootView.findViewById(R.id.businessName_billing_details_modify);
                    mBusinessTxtEdit.setText(elemento.getName());

                    mIvaTxtEdit = (EditText) rootView.findViewById(R.id.iva_billing_details_modify);
                    mIvaTxtEdit.setText(elemento.getVatCode());


                    mFiscaleCodeTxtEdit = (EditText) rootView.findViewById(R.id.fiscaleCode_billing_details_modify);
                    mFiscaleCodeTxtEdit.setText(elemento.getFiscalCode());
                }

                // Delete sends the stored entry as it is, without any validation.
                mDeleteBtn = (Button) rootView.findViewById(R.id.delete_btn__profile_billing_details_modify);
                mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mListner.editFragmentCallbackDelete(elemento);
                    }
                });

                mConfirmBtn = (TextView) rootView.findViewById(R.id.toolbar_right_btn_profile_billing_details_modify);
                mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Validation reads the current field text. On failure controlInsertData
                        // has already shown a toast for the specific field, and a general toast
                        // follows it.
                        if(controlInsertData(mBusinessTxtEdit,mAddressTxtEdit,mPostalCode,mCity,mIvaTxtEdit,mFiscaleCodeTxtEdit)) {
                            // Joins the three fields back into the same ';'-separated form that
                            // was split when the view was built.
                            String address = mAddressTxtEdit.getText().toString() + ";" + mPostalCode.getText().toString() + ";" + mCity.getText().toString();

                            // The object taken from completeElement is changed in place before the
                            // request goes out, so it holds the edited values whatever the
                            // request's outcome.
                            elemento.setAddress(address);
                            elemento.setFiscal_code(mFiscaleCodeTxtEdit.getText().toString());
                            elemento.setName(mBusinessTxtEdit.getText().toString());
                            elemento.setVat_code(mIvaTxtEdit.getText().toString());

                            mListner.editFragmentCallbackEdit(elemento);
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.alert_data_no_valid), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }



            return rootView;
        }


        @Override
        public void onAttach(Activity activity){
            super.onAttach(activity);

            mListner = (CallBackBillingFragment) activity;
        }

        /**
         * Checks the fields in a fixed order (name, address, postal code, city, then the VAT and
         * fiscal code pair) and stops at the first one that fails, showing one toast for it. For
         * example, with name "Acme", an address filled in and an empty postal code, only the
         * postal-code toast appears and false is returned. Text of spaces only counts as filled,
         * because only the length is tested.
         */
        public boolean controlInsertData(EditText businessName,EditText address,EditText postCode, EditText city,EditText ivaCode, EditText fiscaleCode) {

            boolean   isValid   = true;
            String    name      = businessName.getText().toString();
            String    add       = address.getText().toString();
            String    postCode1 = postCode.getText().toString();
            String    city1     = city.getText().toString();
            String    taxNumber = ivaCode.getText().toString();
            String    fiscalNo  = fiscaleCode.getText().toString();


            if(name == null || name.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.name_not_entered), Toast.LENGTH_LONG).show();
                isValid   = false;
            }
            else if(add == null || add.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.address_not_entered), Toast.LENGTH_LONG).show();
                isValid   = false;
            }

            else if(postCode1 == null || postCode1.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.postalCode_not_entered), Toast.LENGTH_LONG).show();
                isValid   = false;
            }
            else if(city1 == null || city1.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.city_not_entered), Toast.LENGTH_LONG).show();
                isValid   = false;
            }

            // Either the VAT number or the fiscal code is required
            else if((taxNumber == null && fiscalNo == null) || (taxNumber.length() == 0 && fiscalNo.length() == 0)){
                Toast.makeText(getActivity(), getString(R.string.fiscalCode_not_entered), Toast.LENGTH_LONG).show();
                isValid = false;
            }

            return isValid;
        }
    }

    /**
     * Collects a new entry: it validates the fields, builds a Billing from them and asks the host
     * to create it.
     */
    public static class BillingAddFragment extends Fragment {

        CallBackBillingFragment mListner;
        Toolbar mToolbar;

        EditText mAddress,mName,mIva,mFiscaleCode;

        private EditText mCity, mPostalCode;

        public BillingAddFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_billings_details_add, container, false);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_user_billings_profile_add);

            // The toolbar is installed as soon as the view is inflated, so the back icon works
            // before any field is touched.
            mListner.onSetView(mToolbar);

            mPostalCode = (EditText) rootView.findViewById(R.id.codicePostale_billing_add);
            mCity = (EditText) rootView.findViewById(R.id.citta_billing_add);
            mName = (EditText) rootView.findViewById(R.id.businessName_billing_add);
            mAddress = (EditText) rootView.findViewById(R.id.address_billing_add);
            mIva = (EditText) rootView.findViewById(R.id.vat_billing_add);
            mFiscaleCode = (EditText) rootView.findViewById(R.id.fiscaleCode_billing_add);


            rootView.findViewById(R.id.confirm_btn_billing_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The Billing is built only after validation passes, so an invalid form sends
                    // nothing.
                    if(controlInsertData(mName,mAddress,mPostalCode,mCity,mIva,mFiscaleCode)) {
                        Billing billing = new Billing();

                        // Stores street, postal code and city as one ';'-separated string, the
                        // form the edit fragment splits again.
                        String address = mAddress.getText().toString() + ";" + mPostalCode.getText().toString() + ";" + mCity.getText().toString();

                        billing.setAddress(address);
                        // A new entry always starts as not favorite.
                        billing.setFavorite(false);
                        billing.setFiscal_code(mFiscaleCode.getText().toString());
                        billing.setName(mName.getText().toString());
                        billing.setVat_code(mIva.getText().toString());

                        // The host runs the CREATE request; on success it leaves this screen, and
                        // on failure the form stays filled.
                        mListner.addFragmentCallbackAdd(billing);
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.alert_data_no_valid), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onAttach(Activity activity){
            super.onAttach(activity);

            mListner = (CallBackBillingFragment) activity;
        }
        /**
         * Uses the same field order and first-failure rule as the edit form's check. Here the
         * failing input is also marked with setError next to the toast.
         */
        public boolean controlInsertData(EditText businessName,EditText address,EditText postCode, EditText city,EditText ivaCode, EditText fiscaleCode) {

            boolean   isValid   = true;
            String    name      = businessName.getText().toString();
            String    add       = address.getText().toString();
            String    postCode1 = postCode.getText().toString();
            String    city1     = city.getText().toString();
            String    taxNumber = ivaCode.getText().toString();
            String    fiscalNo  = fiscaleCode.getText().toString();


            if(name == null || name.length() == 0) {
                String errorMsg = getString(R.string.name_not_entered);
                businessName.setError(errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                isValid   = false;
            }
            else if(add == null || add.length() == 0) {
                String errorMsg = getString(R.string.address_not_entered);
                address.setError(errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                isValid   = false;
            }

            else if(postCode1 == null || postCode1.length() == 0) {
                String errorMsg = getString(R.string.postalCode_not_entered);
                address.setError(errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                isValid   = false;
            }
            else if(city1 == null || city1.length() == 0) {
                String errorMsg = getString(R.string.city_not_entered);
                address.setError(errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                isValid   = false;
            }

            // Either the VAT number or the fiscal code is required
            else if((taxNumber == null && fiscalNo == null) || (taxNumber.length() == 0 && fiscalNo.length() == 0)){
                String errorMsg = getString(R.string.fiscalCode_not_entered);
                ivaCode.setError(errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                isValid = false;
            }

            return isValid;
        }
    }

}
