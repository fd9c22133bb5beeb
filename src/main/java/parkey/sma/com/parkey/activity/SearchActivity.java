/*
 * Finds parkings around a place. SearchActivity hosts SearchFragment, which on view creation asks
 * ParkeyFacade for parkings around the current GPS position or around a fixed fallback coordinate.
 * After that, the toolbar search button or the keyboard search action geocodes the typed address
 * to a single coordinate and queries again. Both routes end in the asynchronous
 * parkingsWithLatitudeLongitude callback, which fills the list through a new SearchAdapter, or
 * shows a connection alert when the request fails. The toolbar back arrow first clears a non-empty
 * query and hides the list; only with an empty query does it leave the screen.
 */
package parkey.sma.com.parkey.activity;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.adapter.SearchAdapter;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ParkingsDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GpsTracker;

public class SearchActivity extends ActionBarActivity {


    public SearchActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // On recreation the support fragment manager restores SearchFragment, so it is added only
        // on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SearchFragment())
                    .commit();
        }
        // setStatusBarColor is available only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.blue_status_parkey));
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed here without any action; the toolbar navigation listener in
        // the fragment does the actual back handling.
        if (item.getItemId() == android.R.id.home)
            return true;
        return super.onOptionsItemSelected(item);
    }


    /**
     * Static nested class, so the framework can re-create it with the public no-argument
     * constructor.
     */
    public static class SearchFragment extends Fragment {
        public static String TAG = SearchFragment.class.getSimpleName();
        private EditText searchEditText;
        SearchAdapter adapter;
        private ListView parkingList;
        private ProgressBar mProgressBar;
        private TextView mFeedbackSearch;
        private Toolbar mToolbar;
        /**
         * Created in onCreateView, re-created in onResume only if still null, and stopped in
         * onPause.
         */
        GpsTracker gpsTracker;


        public SearchFragment() {
        }

        @Override
        public void onResume() {
            super.onResume();
            if (gpsTracker == null) {
                gpsTracker = new GpsTracker(getActivity());
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            gpsTracker = new GpsTracker(getActivity());
            View rootView = inflater.inflate(R.layout.fragment_search, container, false);
            searchEditText = (EditText) rootView.findViewById(R.id.toolbar_edittext_search_fragment);
            parkingList = (ListView) rootView.findViewById(android.R.id.list);

            mFeedbackSearch = (TextView) rootView.findViewById(R.id.feedback_txt_search);
            // The hint is the first state the feedback text shows, before any search result
            // arrives.
            mFeedbackSearch.setText(getString(R.string.search_hint));

            mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_search);

            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_search_fragment);
            ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_gray));
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two-step back: a non-empty query is cleared and the list hidden first; only
                    // an empty query hands the press to the activity.
                    if (!searchEditText.getText().toString().equals("")) {
                        searchEditText.setText("");
                        parkingList.setVisibility(View.INVISIBLE);
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            });
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

            // without a current position, search around a default location
            if (gpsTracker.canGetLocation() && gpsTracker.getLocation() != null) {
                getParkingFromAddress(gpsTracker.getLocation());
            } else {
                // A hand-built Location with a fixed latitude and longitude, used when no GPS fix
                // is available. Only its coordinates are read by the overload below.
                Location loc = new Location("none");
                loc.setLatitude(45.480039);
                loc.setLongitude(9.199757);
                getParkingFromAddress(loc);
            }


            // Same validation as the keyboard action, but this path does not store the text in the
            // facade's parkingSearchText.
            rootView.findViewById(R.id.toolbar_right_btn__search_fragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    String searchText = searchEditText.getText().toString();
                    if (searchText != null && searchText.length() > 0)
                        getParkingFromAddress(searchText);
                    else
                        Toast.makeText(getActivity(), getString(R.string.address_error), Toast.LENGTH_LONG).show();
                }
            });


            // listen for keyboard confirmation button
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action is consumed. Other actions return false so the
                    // EditText's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // hide keyboard
                        hideKeyboard();
                        // get address value
                        String searchText = searchEditText.getText().toString();
                        // check for empty or null address value
                        if (searchText != null && searchText.length() > 0) {
                            // save for request attempts
                            ParkeyFacade.getInstance().parkingSearchText = searchText;
                            // search parkings near the address
                            getParkingFromAddress(searchText);
                        } else
                            // address null or empty
                            Toast.makeText(getActivity(), getString(R.string.address_error), Toast.LENGTH_LONG).show();
                        // Reported as handled even for an empty query, so the keyboard action does
                        // nothing further.
                        handled = true;
                    }
                    return handled;
                }
            });

            return rootView;

        }


        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onPause() {
            super.onPause();
            gpsTracker.stopUsingGPS();
        }


        private int dp2px(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }

        public void hideKeyboard() {
            if (getActivity() == null) {
                Log.e(TAG, "ILLEGAL STATE: activity is null");
            } else {
                // Hides the keyboard using the window token of the focused view. With no focused
                // view nothing happens, and HIDE_NOT_ALWAYS leaves a keyboard that was forced
                // open.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        private void getParkingFromAddress(String address) {
            // The searching state is shown before validation. The early return for an empty address
            // leaves it on screen.
            mFeedbackSearch.setText(getString(R.string.searching));
            mFeedbackSearch.setVisibility(View.VISIBLE);
            parkingList.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            if (address == null || address.length() == 0) {
                Log.e(TAG, "ILLEGAL ARGUMENT: address");
                return;
            }

            // Results use Locale.ITALY. getFromLocationName returns synchronously, asking for at
            // most one match. Its exceptions, such as an unavailable geocoding service, end the
            // search in the catch below with the connection alert.
            Geocoder geocoder = new Geocoder(getActivity(), Locale.ITALY);
            try {

                ArrayList<Address> addresses = (ArrayList<Address>) geocoder.getFromLocationName(address, 1);

                // No geocoder match: the spinner is hidden and the not-found message stays
                // visible, while the list stays hidden from the searching state above.
                if (addresses == null || addresses.size() == 0) {
                    Log.e(TAG, "ILLEGAL STATE: addresses fault");
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFeedbackSearch.setText(getString(R.string.address_not_found));
                    return;
                }

                // Only the first result is used, and the request above asks for at most one.
                Address model = addresses.get(0);
                Log.d(TAG, model.getAddressLine(0) + " " + model.getPostalCode());

                double longitude = model.getLongitude();
                double latitude = model.getLatitude();

                // The request runs asynchronously, so this method returns before any parkings
                // arrive. The views are updated in the callback.
                ParkeyFacade.getInstance().parkingsWithLatitudeLongitude(latitude, longitude, new ResponseCallback<ParkingsDatamodel>() {
                    @Override
                    public void requestCallback(boolean success, ParkingsDatamodel responseObject) {
                        // The fragment may have been detached while the request ran. In that case
                        // nothing is touched.
                        if (getActivity() == null) {
                            return;
                        }
                        // The || short-circuits, so responseObject is dereferenced only when
                        // success is true. On failure the alert is shown and the other views stay
                        // as they are.
                        if (!success || responseObject.getParkings() == null) {
                            CommonUtilities.showConnectionAlert(getActivity(), false);
                            return;
                        }
                        List<ParkingDatamodel> parkings = responseObject.getParkings();
                        // Each result builds a new adapter, replacing any earlier list instead of
                        // appending to it.
                        adapter = new SearchAdapter(getActivity(), R.layout.item_search_parking_list, parkings);
                        parkingList.setVisibility(View.VISIBLE);
                        parkingList.setAdapter(adapter);
                        mFeedbackSearch.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // The hint is restored while the feedback view is hidden, so the next time
                        // it is shown it starts from the hint.
                        mFeedbackSearch.setText(getString(R.string.search_hint));
                    }// requestCallback
                });
            } catch (Exception ex) {
                // Reached for geocoder failures and any other exception in this block. The spinner
                // is hidden and the hint restored before the alert.
                Log.e(TAG, "Exception", ex);
                mProgressBar.setVisibility(View.INVISIBLE);
                mFeedbackSearch.setText(getString(R.string.search_hint));
                CommonUtilities.showConnectionAlert(getActivity(), false);
            }
        }

        /**
         * Skips geocoding because the coordinates are already known. The feedback text is hidden
         * at once instead of showing the searching message.
         */
        private void getParkingFromAddress(Location location) {
            mFeedbackSearch.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            ParkeyFacade.getInstance().parkingsWithLatitudeLongitude(latitude, longitude, new ResponseCallback<ParkingsDatamodel>() {
                @Override
                public void requestCallback(boolean success, ParkingsDatamodel responseObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (!success || responseObject.getParkings() == null) {
                        CommonUtilities.showConnectionAlert(getActivity(), false);
                        return;
                    }
                    // Same success handling as the address search: a new adapter fills the list,
                    // and the spinner and feedback are hidden.
                    adapter = new SearchAdapter(getActivity(), R.layout.item_search_parking_list, responseObject.getParkings());
                    parkingList.setVisibility(View.VISIBLE);
                    parkingList.setAdapter(adapter);
                    mFeedbackSearch.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFeedbackSearch.setText(getString(R.string.search_hint));

                }// requestCallback
            });
        }
    }
}
