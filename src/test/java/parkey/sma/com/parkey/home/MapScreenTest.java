/*
 * Checks the map screen after login and supplies the helpers that the other home tests call.
 * launch logs a Store.User in through Backend.launch and waits until the map has one marker per
 * parking in the server store, so callers start with a complete map. map reaches the GoogleMap
 * inside MapsFragment's child MapFragment, and marker, tap, text and shows read or operate the
 * screen through it. The tests compare the markers and the offline tables with the store, check
 * the panel's texts and its call and directions intents, and check the favourite star against the
 * driver's favourites on the server.
 */
package parkey.sma.com.parkey.home;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.fragment.MapsFragment;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen that StartActivity shows after the launcher's login: markers, offline cache and
 * the details panel of a tapped parking, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void mapShowsOneMarkerPerParkingAndCachesThemForOffline() throws Exception {
        StartActivity start = launch(Backend.newDriver());
        List<String> names = new ArrayList<>(), titles = new ArrayList<>();
        // Marker titles must equal the store's names in the same order, so markers are added in
        // the order the server lists the parkings.
        for (JsonObject p : Backend.server().store.parkings) names.add(p.getAsJsonObject("Parking").get("name").getAsString());
        for (Marker m : map(start).getMarkers()) titles.add(m.getTitle());
        assertEquals(names, titles);

        // the parkings with automatic access (Duomo, Navigli) go to the offline tables with their prices
        ParkingOfflineDataSource parkings = new ParkingOfflineDataSource(start);
        PriceOfflineDataSource prices = new PriceOfflineDataSource(start);
        // Both data sources are opened before any query.
        parkings.open();
        prices.open();
        // Caching ends after the markers appear, so the test waits for the full count: 52 prices
        // over the two cached parkings, 26 for id 3 and 26 for the other.
        Backend.waitFor(() -> prices.getAllPrices().size() == 52);
        List<String> cached = new ArrayList<>();
        for (ParkingOfflineDataModel p : parkings.getAllParkings()) cached.add(p.getName());
        assertEquals(List.of("Parcheggio Duomo", "Parcheggio Navigli"), cached);
        assertEquals(26, prices.getPricesWithId(3).size());
    }

    @Test
    public void markerTapShowsTheParkingWithItsCallAndDirections() throws Exception {
        // The fix is set before launch so that the directions intent carries it as saddr.
        Backend.locateAt(45.4642, 9.1900);
        StartActivity start = launch(Backend.newDriver());
        tap(start, "Garage Centrale");
        assertTrue(start.findViewById(R.id.second_layout_sliding).isShown());
        assertEquals("GARAGE CENTRALE", text(start, R.id.parkingName_txt_slideMap));
        assertEquals("VIA VITTOR PISANI 20, MILANO", text(start, R.id.parkingAddress_txt_slideMap));
        LinearLayout rates = (LinearLayout) start.findViewById(R.id.ratesLayout);
        // 26 rate rows; the first reads price then time, and the last uses the week label.
        assertEquals(26, rates.getChildCount());
        assertEquals("2,5€ 1a", text(rates.getChildAt(0), R.id.rateItemPriceTextView) + " " + text(rates.getChildAt(0), R.id.rateItemTimeTextView));
        assertEquals(start.getString(R.string.week), text(rates.getChildAt(25), R.id.rateItemTimeTextView));
        assertEquals("Stazione Centrale", text(start, R.id.near1_txt_slideMap));
        assertEquals("Piazza della Repubblica", text(start, R.id.near2_txt_slideMap));
        tap(start, "Parcheggio Navigli"); // near one place only
        assertEquals("Darsena", text(start, R.id.near1_txt_slideMap));
        // A parking near only one place must clear the second label rather than keep Garage
        // Centrale's text.
        assertEquals("", text(start, R.id.near2_txt_slideMap));
        tap(start, "Garage Centrale");
        assertEquals("lun-dom, 24/24", text(start, R.id.opening_txt_slideMap));
        assertEquals(start.getString(R.string.manual), text(start, R.id.access_txt_slideMap));
        // Garage Centrale shows fuel and no area C; Duomo below shows the reverse.
        assertEquals(View.VISIBLE, start.findViewById(R.id.fuel_txtBtn_slideMap).getVisibility());
        assertEquals(View.INVISIBLE, start.findViewById(R.id.area_c).getVisibility());

        start.findViewById(R.id.call_txtBtn_slideMap).performClick();
        Intent call = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone number goes into the tel: URI unchanged, spaces included.
        assertEquals("tel:+39 02 2222222", call.getData().toString());

        start.findViewById(R.id.direct_entry_actionbtn_map).performClick();
        Intent directions = shadowOf(start).getNextStartedActivity();
        // saddr is the fix printed as a double, so 9.1900 becomes 9.19; daddr holds the parking's
        // coordinates as stored.
        assertEquals("http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.4833,9.2010", directions.getDataString());
        // The intent targets the Google Maps app package explicitly.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        tap(start, "Parcheggio Duomo");
        assertEquals(View.VISIBLE, start.findViewById(R.id.area_c).getVisibility());
        assertEquals(View.INVISIBLE, start.findViewById(R.id.fuel_txtBtn_slideMap).getVisibility());
        assertEquals(start.getString(R.string.automatic), text(start, R.id.access_txt_slideMap));
    }

    @Test
    public void favouriteStarAddsAndRemovesTheParkingOnTheServer() throws Exception {
        Store.User driver = Backend.newDriver();
        StartActivity start = launch(driver);
        tap(start, "Parcheggio Navigli");
        View star = start.findViewById(R.id.favorite_btn_slideMap);
        assertTrue(shows(star, R.drawable.ic_favourite));

        star.performClick();
        // The drawable changes only after the server answers, and the change also shows in
        // driver.favorites as id "3".
        Backend.waitFor(() -> shows(star, R.drawable.ic_favourite_active));
        assertEquals(List.of("3"), driver.favorites);

        star.performClick();
        Backend.waitFor(() -> shows(star, R.drawable.ic_favourite));
        assertTrue(driver.favorites.isEmpty());
    }

    // ---- shared with the other home tests ----

    static StartActivity launch(Store.User user) throws Exception {
        // Backend.launch returns the activity reached after login, cast here to StartActivity.
        StartActivity start = (StartActivity) Backend.launch(user.username, Backend.PASSWORD);
        GoogleMap map = map(start);
        int parkings = Backend.server().store.parkings.size();
        // Returns only once every marker exists, so callers can tap any parking by its title.
        Backend.waitFor(() -> map.getMarkers().size() == parkings);
        return start;
    }

    /** The user leaves the app (home button): the screen pauses and stops. */
    static void leave(Activity activity) {
        // Pause and stop are called directly, so the activity stays alive for a later restart.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(activity);
        android.callActivityOnStop(activity);
    }

    static GoogleMap map(StartActivity start) {
        // MapsFragment sits in mainLayout of the platform fragment manager, and the MapFragment is
        // in its child manager.
        MapsFragment maps = (MapsFragment) start.getFragmentManager().findFragmentById(R.id.mainLayout);
        return ((MapFragment) maps.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static Marker marker(StartActivity start, String title) {
        // Matches titles exactly; a missing marker fails the test with its name instead of
        // returning null.
        for (Marker m : map(start).getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    static void tap(StartActivity start, String title) throws Exception {
        // The wait after the click lets the panel update before the caller reads it.
        map(start).performMarkerClick(marker(start, title));
        Backend.waitFor(() -> true);
    }

    static String text(Activity screen, int id) {
        // Searches from the window's decor view, so any view in the window is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, int drawable) {
        // Compares constant states, because getBackground and getDrawable return separate Drawable
        // objects while the same resource shares its state.
        return view.getBackground().getConstantState().equals(view.getResources().getDrawable(drawable).getConstantState());
    }
}
