/*
 * Follows the three ways of picking a parking from the map screen up to the point where the map
 * shows it selected. AddressBook, a Robolectric shadow of Geocoder, answers getFromLocationName
 * from a static map of places, or throws IOException while unavailable is set; the tests fill or
 * toggle both. The search and favourites screens are built from the intents that StartActivity
 * starts. Their row taps are replayed on the map screen by selectsOnTheMap, which pauses it,
 * delivers the new intent and resumes it. One test leaves the search during each lookup and then
 * only runs the looper, so it passes as long as late answers cause no failure.
 */
package parkey.sma.com.parkey.home;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.adapter.FavoriteAdapter;
import parkey.sma.com.parkey.activity.FavoriteActivity;
import parkey.sma.com.parkey.activity.SearchActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding a parking from the map: the nearest one, by address (SearchActivity) and among the
 * favourites (FavoriteActivity from the drawer); each ends with the parking selected on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchAndFavouritesTest.AddressBook.class)
public class SearchAndFavouritesTest {

    /** The geocoding service: Robolectric's own shadow does not answer the synchronous lookup. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Keyed by the exact text typed; a name not in the map gives an empty list, not an error.
         */
        static final Map<String, Address> places = new HashMap<>();
        /**
         * While true every lookup throws; the test that sets it resets it in finally.
         */
        static boolean unavailable;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (unavailable) throw new IOException("Service not Available");
            List<Address> found = new ArrayList<>();
            if (places.containsKey(name)) found.add(places.get(name));
            return found;
        }
    }

    @Test
    public void nearestParkingButtonSelectsTheClosestOne() throws Exception {
        // From this fix Navigli is the closest parking, which HomeRulesTest also relies on.
        Backend.locateAt(45.4530, 9.1760);
        StartActivity start = MapScreenTest.launch(Backend.newDriver());
        start.findViewById(R.id.nearestButton).performClick();
        Backend.waitFor(() -> start.findViewById(R.id.second_layout_sliding).isShown());
        assertEquals("PARCHEGGIO NAVIGLI", MapScreenTest.text(start, R.id.parkingName_txt_slideMap));
    }

    @Test
    public void addressSearchListsParkingsByDistanceAndTheTappedOneIsSelected() throws Exception {
        Address larga = new Address(Locale.ITALY);
        larga.setLatitude(45.4615);
        larga.setLongitude(9.1932);
        AddressBook.places.put("Via Larga 7, Milano", larga);
        StartActivity start = MapScreenTest.launch(Backend.newDriver());

        start.findViewById(R.id.toolbarMaps_txt_search).performClick();
        // The click only records a started intent; the test builds SearchActivity from that intent
        // itself.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = (ListView) search.findViewById(android.R.id.list);
        // Waits for the first adapter before searching, so that a later replacement can be told
        // apart.
        Backend.waitFor(() -> list.getAdapter() != null);

        ((EditText) search.findViewById(R.id.toolbar_edittext_search_fragment)).setText("Via Larga 7, Milano");
        // Kept to detect when the search installs a new adapter.
        Object before = list.getAdapter();
        search.findViewById(R.id.toolbar_right_btn__search_fragment).performClick();
        Backend.waitFor(() -> list.getAdapter() != before);
        // populateItems lays out the rows so that getChildAt can reach them.
        shadowOf(list).populateItems();
        // Rows are ordered by distance from the address: Duomo at 0 m, then 1,8 and 2,5 km, with
        // comma decimals.
        assertEquals(List.of("PARCHEGGIO DUOMO 0 m", "PARCHEGGIO NAVIGLI 1,8 km", "GARAGE CENTRALE 2,5 km"), rows(list,
                R.id.parkingName_txt_item_search_parking, R.id.distance_txt_item_search_parking));

        // The third row, which is the farthest parking.
        list.getChildAt(2).performClick();
        selectsOnTheMap(start, search, "Garage Centrale");
    }

    @Test
    public void anAddressNotFoundOrAGeocoderDownEndsTheSearchAndSaysSo() throws Exception {
        Activity search = search(MapScreenTest.launch(Backend.newDriver())).get();
        ListView list = (ListView) search.findViewById(android.R.id.list);
        Backend.waitFor(() -> list.getAdapter() != null);

        ((EditText) search.findViewById(R.id.toolbar_edittext_search_fragment)).setText("Via Che Non C'e' 1");
        search.findViewById(R.id.toolbar_right_btn__search_fragment).performClick();
        // The progress view is already hidden right after the click, so the not-found path
        // completes within the click.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progress_search).getVisibility());
        assertEquals(search.getString(R.string.address_not_found), MapScreenTest.text(search, R.id.feedback_txt_search));

        AddressBook.unavailable = true;
        try {
            // Drives the geocoder failure path; the reset in finally lets later lookups answer
            // again.
            search.findViewById(R.id.toolbar_right_btn__search_fragment).performClick();
        } finally {
            AddressBook.unavailable = false;
        }
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progress_search).getVisibility());
        // A geocoder error shows the connection-error dialog instead of the feedback text.
        assertEquals(search.getString(R.string.connection_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Leaving the search while its position lookup, then its address lookup, is on its way. */
    @Test
    public void answersThatComeAfterTheSearchIsLeftAreDropped() throws Exception {
        Address larga = new Address(Locale.ITALY);
        larga.setLatitude(45.4615);
        larga.setLongitude(9.1932);
        AddressBook.places.put("Via Larga 7, Milano", larga);
        StartActivity start = MapScreenTest.launch(Backend.newDriver());

        search(start).pause().stop().destroy();
        // Runs the looper after destroy so that answers to the abandoned position lookup arrive
        // while no screen is left.
        quiet();

        ActivityController<SearchActivity> search = search(start);
        ListView list = (ListView) search.get().findViewById(android.R.id.list);
        Backend.waitFor(() -> list.getAdapter() != null);
        ((EditText) search.get().findViewById(R.id.toolbar_edittext_search_fragment)).setText("Via Larga 7, Milano");
        search.get().findViewById(R.id.toolbar_right_btn__search_fragment).performClick();
        // Destroyed right after the search click, while the address lookup is still under way.
        search.pause().stop().destroy();
        quiet();
    }

    private static ActivityController<SearchActivity> search(StartActivity start) {
        start.findViewById(R.id.toolbarMaps_txt_search).performClick();
        // setup creates, starts and resumes the activity built from the recorded intent.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    /** Runs the main looper long enough for the stand-in's answers to arrive. */
    private static void quiet() throws Exception {
        // 1.5 s of wall-clock time.
        long end = System.currentTimeMillis() + 1500;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void favouritesFromTheDrawerAreListedAndTheTappedOneIsSelected() throws Exception {
        // Same coordinates as the address in the search test, so the distances match it: 2,5 and
        // 1,8 km.
        Backend.locateAt(45.4615, 9.1932);
        Store.User driver = Backend.newDriver();
        // The expected rows put the 2,5 km parking before the 1,8 km one, so this list is not
        // ordered by distance.
        driver.favorites.addAll(List.of("2", "3"));
        StartActivity start = MapScreenTest.launch(driver);

        start.findViewById(R.id.favorite_txt_drawer).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), intent.getComponent().getClassName());
        Activity favourites = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.favorite_listView);
        shadowOf(list).populateItems();
        assertEquals(List.of("GARAGE CENTRALE 2,5 km", "PARCHEGGIO NAVIGLI 1,8 km"), rows(list,
                R.id.parkingName_txt_favorite_list_item, R.id.distance_txt_favorite_list_item));

        // The second row, Navigli.
        list.getChildAt(1).performClick();
        selectsOnTheMap(start, favourites, "Parcheggio Navigli");
    }

    @Test
    public void favouritesGivenAgainAsAShorterListShowOnlyThose() throws Exception {
        Backend.locateAt(45.4615, 9.1932);
        Store.User driver = Backend.newDriver();
        driver.favorites.addAll(List.of("2", "3"));
        StartActivity start = MapScreenTest.launch(driver);
        start.findViewById(R.id.favorite_txt_drawer).performClick();
        Activity favourites = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.favorite_listView);
        FavoriteAdapter adapter = (FavoriteAdapter) list.getAdapter();

        // Replaces the items with a one-element copy holding only the second entry; the list must
        // shrink to that row rather than keep old ones.
        adapter.setItems(new ArrayList<>(adapter.mItems.subList(1, 2)));
        shadowOf(list).populateItems();
        assertEquals(List.of("PARCHEGGIO NAVIGLI 1,8 km"), rows(list,
                R.id.parkingName_txt_favorite_list_item, R.id.distance_txt_favorite_list_item));
    }

    private static List<String> rows(ListView list, int name, int distance) {
        List<String> rows = new ArrayList<>();
        // One string per row: the name and the distance joined by a space.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(MapScreenTest.text(list.getChildAt(i), name) + " " + MapScreenTest.text(list.getChildAt(i), distance));
        }
        return rows;
    }

    /** The list's tap reopens the map screen, which Android hands the intent as a new one. */
    private static void selectsOnTheMap(StartActivity start, Activity list, String parking) throws Exception {
        // The tap records its intent on the list activity; the intent must target StartActivity
        // with FLAG_ACTIVITY_CLEAR_TOP set.
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric does not perform the hand-over to the existing screen, so the test replays
        // it in Android's order: pause and stop, new intent, restart, start, resume.
        MapScreenTest.leave(start);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnNewIntent(start, back);
        android.callActivityOnRestart(start);
        android.callActivityOnStart(start);
        android.callActivityOnResume(start);
        // The selection can land after resume, hence the wait; afterwards the camera must be
        // centred on the marker.
        Backend.waitFor(() -> start.findViewById(R.id.second_layout_sliding).isShown());
        assertEquals(parking.toUpperCase(), MapScreenTest.text(start, R.id.parkingName_txt_slideMap));
        assertEquals(MapScreenTest.marker(start, parking).getPosition(), MapScreenTest.map(start).getCameraPosition().target);
    }
}
