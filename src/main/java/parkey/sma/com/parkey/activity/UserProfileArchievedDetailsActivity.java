/*
 * Shows the user's past reservations and sends an invoice for one of them. ArchievedFragment fills
 * a list from reservationArchiveCallback. Tapping a row puts its reservation id into the arguments
 * of an ArchievedDetailsFragment, which replaces the list and is added to the back stack. That
 * fragment loads the details with reservationGetDetails and wires a button to sendInvoice. Both
 * fragments take a toolbar callback from the activity's fields in onAttach and call it from
 * onCreateView, so the toolbar of whichever view is current becomes the action bar.
 */
package parkey.sma.com.parkey.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationsDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

public class UserProfileArchievedDetailsActivity extends ActionBarActivity {

        Toolbar mToolbar;
    /**
     * Fragment hosts read these fields through a cast to this activity, so they must be non-null
     * before any fragment attaches.
     */
    CallbackArchievedFragment callbackArchievedFragment;
    CallbackArchievedDetailsFragment callbackArchievedDetailsFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments read these fields in onAttach, which for fragments restored after a
        // recreation runs inside super.onCreate, so they are set first.
        callbackArchievedFragment = new CallbackArchievedFragment() {

            // Each fragment layout carries its own toolbar, so this runs on every fragment view
            // creation and replaces the previous action bar.
            @Override
            public void onSetView(View v) {
                mToolbar = (Toolbar) v;
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(true);
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

            }
        };
        callbackArchievedDetailsFragment = new CallbackArchievedDetailsFragment() {

            @Override
            public void onSetView(View v) {
                mToolbar = (Toolbar) v;
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(true);
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_archieved_details);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ArchievedFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with nothing inflated, so the only item handled below is the home button.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Pops the details fragment back to the list. With no back stack entries left, the
        // activity finishes through the default behaviour.
        if(getFragmentManager().getBackStackEntryCount() > 0){
            getFragmentManager().popBackStack();
        }else {
            super.onBackPressed();
        }
    }

    public interface CallbackArchievedFragment{

        public void onSetView(View v);
    }
    public interface CallbackArchievedDetailsFragment{

        public void onSetView(View v);
    }

    public static class ArchievedFragment extends Fragment{

        CallbackArchievedFragment mListner;

        Toolbar mToolbar;
        /**
         * Holds the adapter that the archive callback last stored through setAdapter, and is null
         * before the first successful response.
         */
        ListAdapter adapter = null;
        ListView list;

        public ArchievedFragment(){
        }
        public void setAdapter(ListAdapter adapter){
            this.adapter = adapter;
        }
        public ListAdapter getAdapter() {
            return adapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_archieved_details, container, false);
            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_user_archieved_profile);
            // The fragment also hands its toolbar to mListner before returning the view. That
            // listener is set in onAttach, which runs before onCreateView.
            list = (ListView) rootView.findViewById(android.R.id.list);
            // Whatever adapter exists at call time is set here, and the archive callback later
            // sets the new adapter on the list itself.
            list.setAdapter(getuserArchieved());
            //listener for the click action
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Bundle bundle = new Bundle();
                    // Every row is a HashMap built in getuserArchieved, and its "id" key holds the
                    // reservation id that the details fragment reads back under the same key.
                    bundle.putString("id",((HashMap<String, String>) list.getItemAtPosition(position)).get("id"));
                    //replace the detail fragment with the one containing the bill's id
                    ArchievedDetailsFragment fragInvoice = new ArchievedDetailsFragment();


                    fragInvoice.setArguments(bundle);
                    // Adding to the back stack lets back and home return to this list through the
                    // activity's onBackPressed.
                    getFragmentManager().beginTransaction().replace(R.id.container, fragInvoice).addToBackStack(null).commit();
                }
            });

            //set the toolbar
            mListner.onSetView(mToolbar);

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);


            // The cast ties this fragment to UserProfileArchievedDetailsActivity, and any other
            // host activity throws ClassCastException here.
            mListner = ((UserProfileArchievedDetailsActivity) activity).callbackArchievedFragment;
        }
        @Override
        public void onDetach() {
            super.onDetach();
            // Dropping the reference when detached keeps the fragment from calling into an
            // activity that has gone away.
            mListner = null;
        }
        //get the past reservations
        public ListAdapter getuserArchieved(){

            // These lists are filled inside the callback. If the callback runs after this method
            // returns, the return below is the previously stored adapter, null on the first call.
            List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
            final List<ReservationDatamodel> archieveds = new ArrayList<ReservationDatamodel>();
            ParkeyFacade.getInstance().reservationArchiveCallback(new ResponseCallback<ReservationsDatamodel>() {
                @Override
                public void requestCallback(boolean success, ReservationsDatamodel responseObject) {
                    super.requestCallback(success, responseObject);
                    if (success) {
                        // On failure nothing is added and the list keeps its current adapter.
                        archieveds.addAll(responseObject.getReservations());

                        //format data to need in adapter

                        for (ReservationDatamodel archieved : archieveds) {

                            HashMap<String, String> element;
                            element = new HashMap<String, String>();
                            element.put("name",CommonUtilities.formatAndCaptilaseString(archieved.getParking().getName()));
                            // A missing entry time shows the alert_entry_date text instead of a
                            // formatted date such as "Mon, 3 Feb …" from the pattern "EEE, d MMM
                            // yyyy".
                            if(archieved.getReservation().getEnterTime() != null){
                                element.put("date",  DateUtils.dateStringToDateStringFormatted(archieved.getReservation().getEnterTime(), "EEE, d MMM yyyy"));
                            } else {
                                element.put("date", getString(R.string.alert_entry_date));
                            }
                            // A missing value is shown as a formatted zero amount rather than left
                            // blank.
                            if(archieved.getReservation().getValue() != null) {
                                element.put("price", AmountUtil.formatAmount(archieved.getReservation().getValue().doubleValue()));
                            } else {
                                element.put("price", AmountUtil.formatAmount(0.0F));
                            }
                            element.put("id", archieved.getReservation().getId());
                            liste.add(element);
                        }

                        // Associate Adapter

                        try {


                            // The key array and the view id array pair by position: name, date,
                            // price and id each fill their own TextView in item_archieved_list.
                            SimpleAdapter myAdapter = new SimpleAdapter(getActivity(), liste, R.layout.item_archieved_list, new String[]{"name", "date", "price", "id"}, new int[]{R.id.parking_item_archieved_list, R.id.date_item_archieved_list, R.id.price_item_archieved_list, R.id.id_item_archieved_list});
                            setAdapter(myAdapter);
                            list.setAdapter(myAdapter);

                        } catch (Exception e) {

                        }
                    }
                }
            });

            return getAdapter();
        }
    }
    /**
     * fragment for single bill.
     */
    public static class ArchievedDetailsFragment extends Fragment {

        TextView parkingNameTxtView;
        TextView parkingAddressTxtView;
        TextView carNumberTxtView;
        TextView entryDateTxtView;
        TextView exitDateTxtView;
        TextView cardNumberTxtView;
        TextView durationTxtView;
        Button sendInvoiceBtn;

        CallbackArchievedDetailsFragment mListener;

        //Here are our credit cards
        List<Card> cards = ParkeyFacade.getInstance().userData.getCard();
        List<Billing> billings = ParkeyFacade.getInstance().userData.getBilling();

        Toolbar mToolbar;
        String mReservationId;

        public ArchievedDetailsFragment(){

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_profile_archieved_details_get_invoice, container, false);
            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_archieved_details_invoice);
            mListener.onSetView(mToolbar);
            //get the id of the reservation as clicked on before
            mReservationId = getArguments().getString("id");

            // Views are looked up before the request so that the callback can fill them. With a
            // null id they keep their layout contents.
            parkingNameTxtView = (TextView) rootView.findViewById(R.id.parkingName_txt_archieved_details_invoice);
            parkingAddressTxtView = (TextView) rootView.findViewById(R.id.parkingAddress_txt_archieved_details_invoice);
            entryDateTxtView = (TextView) rootView.findViewById(R.id.entryDate_txt_archieved_details_invoice);
            exitDateTxtView = (TextView) rootView.findViewById(R.id.exitDate_txt_archieved_details_invoice);
            durationTxtView = (TextView) rootView.findViewById(R.id.duration_txt_archieved_details_invoice);
            carNumberTxtView = (TextView) rootView.findViewById(R.id.car_number_archieved_details_invoice);
            cardNumberTxtView = (TextView) rootView.findViewById(R.id.card_number_archieved_details_invoice);
            sendInvoiceBtn = (Button) rootView.findViewById(R.id.action_btn_archieved_details_invoice);

            if (mReservationId != null) {

                //fill out the fields in the view with the data from the webservice
                ParkeyFacade.getInstance().reservationGetDetails(mReservationId, new ResponseCallback<ReservationDatamodel>() {
                    @Override
                    public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                        // The response can arrive after the fragment has been detached, and
                        // getString would then throw IllegalStateException, so the update is
                        // dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        if(success){
                            parkingNameTxtView.setText(CommonUtilities.formatAndCaptilaseString(responseObject.getParking().getName()));
                            parkingAddressTxtView.setText(CommonUtilities.formatAndCaptilaseString(responseObject.getParking().getAddress()));
                            entryDateTxtView.setText(getString(R.string.entry_time) + " : "+ DateUtils.dateStringToDateStringFormatted(responseObject.getReservation().getEnterTime(), "HH:mm  dd MMMM yyyy"));
                            exitDateTxtView.setText(getString(R.string.exit_time) + " : "+ DateUtils.dateStringToDateStringFormatted(responseObject.getReservation().getExitTime(), "HH:mm  dd MMMM yyyy"));
                            // The caller passes the reservation's getParkingTime value as the
                            // second timestamp. getParkingTime computes the difference between the
                            // two.
                            durationTxtView.setText(getString(R.string.stop_time) + " : "+getParkingTime(responseObject.getReservation().getEnterTime(),responseObject.getReservation().getParkingTime()));
                          carNumberTxtView.setText(responseObject.getCar().getNumber());
                        cardNumberTxtView.setText(CommonUtilities.formatCardNumber(responseObject.getCard().getGestToken()));
                            // The invoice names the card this reservation was paid with.
                            final String gestToken = responseObject.getCard().getGestToken();

                            // The listener is attached only after a successful load, so before
                            // that the button has no click action.
                            sendInvoiceBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ParkeyFacade.getInstance().sendInvoice(mReservationId, gestToken, new ResponseCallback<ResponseDatamodel>() {
                                        @Override
                                        public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if(success){
                                                Toast.makeText(getActivity(),getString(R.string.bill_sent),Toast.LENGTH_SHORT).show();
                                                // After a sent invoice, this goes through the
                                                // activity's onBackPressed, which pops this fragment
                                                // and shows the list again.
                                                getActivity().onBackPressed();
                                            }else {
                                                Toast.makeText(getActivity(), getString(R.string.bill_error), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.reservations_details_alert), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            return rootView;
        }
        /**
         * Parses both timestamps with the pattern "yyyy-MM-dd H:mm:ss" and splits their difference
         * into days, hours and minutes. For example, a difference of 90,061,000 ms gives 1 day, 1
         * hour and 1 minute, which returns "1gg 1h 1 m".
         */
        public String getParkingTime(String enter_time, String pay_time){
            String timeOfParking = "";
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
                Date d1 = null;
                Date d2 = null;
                // Only enter_time is tested. When it is empty, both dates are set to now, the
                // difference is about zero, and the result is "0gg 0h 0 m".
                if (!enter_time.isEmpty()) {
                    d1 = dateFormat.parse(enter_time);
                    d2 = dateFormat.parse(pay_time);
                } else {
                    d1 = new Date();
                    d2 = new Date();
                }
                //in milliseconds
                long diff = d2.getTime() - d1.getTime();

                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                // The cast applies to diff before the division, so the day count comes from the
                // int value of the millisecond difference.
                int diffDays = (int) diff / (24 * 60 * 60 * 1000);
                timeOfParking = String.valueOf(diffDays) + "gg " + String.valueOf(diffHours) + "h " + String.valueOf(diffMinutes) + " m";

            } catch (Exception e) {
                // A parse failure, or a null timestamp, ends up here, and the method returns the
                // empty string set above.
                Log.d(this.getClass().getSimpleName(), "Exception", e);
            }
            return timeOfParking;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // As in ArchievedFragment, the cast requires this activity as host, and the callback
            // it reads is set at the start of the activity's onCreate.
            mListener = ((UserProfileArchievedDetailsActivity) activity).callbackArchievedDetailsFragment;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }

    }
}
