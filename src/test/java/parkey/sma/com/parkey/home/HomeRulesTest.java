/*
 * Tests the map screen's decision rules, either through StartActivity launched by
 * MapScreenTest.launch or by parsing datamodels directly. Tests change parking availability or a
 * user's favourites straight in the server store so that the screen sees different answers.
 * Availability is restored in a finally block, so a failed assertion does not leave parkings
 * unavailable. The panel test moves SlidingUpPanelLayout with synthetic touch sequences from drag
 * and checks its states, the marker icons and the toolbar after each move.
 */
package parkey.sma.com.parkey.home;

import android.Manifest;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.slidepanel.SlidingUpPanelLayout;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the map screen: which parking is the nearest, what the favourite star shows,
 * and the states of the details panel.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Test
    public void nearestIsTheClosestAvailableParking() throws Exception {
        // The permission is granted but no position fix is set yet, so the nearest button has no
        // position to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = MapScreenTest.launch(Backend.newDriver());
        // without a position fix yet the user is asked to turn location on
        start.findViewById(R.id.nearestButton).performClick();
        assertEquals(start.getString(R.string.gps_settings_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Backend.locateAt supplies the fix that the distances are measured from.
        Backend.locateAt(45.4530, 9.1760);
        List<JsonObject> parkings = Backend.server().store.parkings;
        try {
            available(parkings.get(2), false); // Navigli, the closest, is full: Duomo is next
            start.findViewById(R.id.nearestButton).performClick();
            Backend.waitFor(() -> start.findViewById(R.id.second_layout_sliding).isShown());
            assertEquals("PARCHEGGIO DUOMO", MapScreenTest.text(start, R.id.parkingName_txt_slideMap));

            // Tapping empty map closes the panel, so the next nearest search starts with the panel
            // hidden.
            MapScreenTest.map(start).performMapClick(new LatLng(45, 9));
            for (JsonObject p : parkings) available(p, false);
            // Keeps the facade's parkings reference from before the click; once the click replaces
            // it a fresh fetch has arrived, and with nothing available no parking gets selected.
            Object before = ParkeyFacade.getInstance().parkings;
            start.findViewById(R.id.nearestButton).performClick();
            Backend.waitFor(() -> ParkeyFacade.getInstance().parkings != before);
            assertFalse(start.findViewById(R.id.second_layout_sliding).isShown());
        } finally {
            for (JsonObject p : parkings) available(p, true);
        }
    }

    @Test
    public void starFollowsTheServersFavouritesAndStaysOnARefusal() throws Exception {
        Store.User driver = Backend.newDriver();
        // Parking "1" is the one shown as Parcheggio Duomo, so the star is active there and plain
        // on Navigli.
        driver.favorites.add("1");
        StartActivity start = MapScreenTest.launch(driver);
        View star = start.findViewById(R.id.favorite_btn_slideMap);
        MapScreenTest.tap(start, "Parcheggio Duomo");
        assertTrue(MapScreenTest.shows(star, R.drawable.ic_favourite_active));
        MapScreenTest.tap(start, "Parcheggio Navigli");
        assertTrue(MapScreenTest.shows(star, R.drawable.ic_favourite));
        MapScreenTest.tap(start, "Parcheggio Duomo");

        // removed meanwhile from another device: the server refuses, the star stays and says why
        driver.favorites.clear();
        // Clicking the active star asks the server to remove the parking; with the list already
        // empty the server refuses, and the star keeps the active drawable after the dialog
        // appears.
        star.performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(MapScreenTest.shows(star, R.drawable.ic_favourite_active));
    }

    @Test
    public void panelTextsFromPricesTimetableAndSignal() {
        // Three prices (one without price_type_id, type 1 at 2, type 25 at 20), timetable rows for
        // days 0 and 6, and one peripheral whose rssi is -70.
        ParkingDatamodel parking = new Gson().fromJson("{\"Price\":[{\"value\":1},{\"price_type_id\":1,\"value\":2},{\"price_type_id\":25,\"value\":20}],"
                + "\"TimeTable\":[{\"day\":0,\"open_time\":\"08:00:00\",\"close_time\":\"00:00:00\"},{\"day\":6,\"open_time\":\"08:00:00\",\"close_time\":\"20:00:00\"}],"
                + "\"Peripheral\":[{\"btcode\":\"4CE2F1000101\",\"type\":\"false\",\"rssi\":\"-70\"}]}", ParkingDatamodel.class);
        // a price without a type is passed over
        assertEquals(20, parking.getMaxPrice().getValue(), 0);
        // Type 1's value fills the first-hour slot and type 25's value fills the day slot of the
        // string.
        assertEquals("prima ora 2\u20ac - giorno 20\u20ac", parking.getPriceString());
        // a day open until midnight keeps the parking open round the clock
        assertEquals("lun-dom, 24/24", parking.getTimeString());
        // the configured rssi is the weakest signal taken
        assertTrue(parking.hasEnoughRssi(-65) && parking.hasEnoughRssi(-70));
        // -75 is weaker than the -70 threshold, so it fails, while -65 and -70 pass.
        assertFalse(parking.hasEnoughRssi(-75));
    }

    @Test
    public void panelHiddenThenCollapsedAnchoredExpandedAndHiddenAgain() throws Exception {
        StartActivity start = MapScreenTest.launch(Backend.newDriver());
        GoogleMap map = MapScreenTest.map(start);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) start.findViewById(R.id.sliding_layout);
        View reserve = start.findViewById(R.id.reservation_actionbtn_map), nearest = start.findViewById(R.id.bottomNavigation);
        // Before any tap the panel is hidden, the bottom navigation is shown and the reserve
        // button is hidden.
        assertTrue(panel.isPanelHidden() && nearest.isShown() && !reserve.isShown());

        MapScreenTest.tap(start, "Parcheggio Duomo");
        // A marker tap leaves the panel collapsed (visible, but neither anchored nor expanded) and
        // gives the tapped marker the big blue pin.
        assertFalse(panel.isPanelHidden() || panel.isPanelAnchored() || panel.isPanelExpanded());
        assertEquals(R.drawable.ic_pin_big_blue, MapScreenTest.marker(start, "Parcheggio Duomo").getIcon().getResourceId());
        assertTrue(reserve.isShown() && !nearest.isShown());

        Toolbar toolbar = (Toolbar) start.findViewById(R.id.toolbar);
        // collapsed, the panel's top is as far from the layout's top as its slide range
        drag(panel, start.findViewById(R.id.sl2), -0.7f * panel.getChildAt(1).getTop());
        // Anchored, the toolbar shows and map scrolling is switched off.
        assertTrue(panel.isPanelAnchored() && toolbar.isShown() && !map.getUiSettings().isScrollGesturesEnabled());
        // The settings item is not present at the moment of anchoring, so the test waits for the
        // menu to gain it.
        Backend.waitFor(() -> toolbar.getMenu().findItem(R.id.action_settings) != null);

        // Dragging up by the full panel height expands the panel, and the toolbar title then shows
        // the parking name in upper case.
        drag(panel, start.findViewById(R.id.sl2), -panel.getHeight());
        assertTrue(panel.isPanelExpanded());
        assertEquals("PARCHEGGIO DUOMO", MapScreenTest.text(start, R.id.toolbar_title));

        // The same drag downward returns the panel to collapsed, not hidden, and map scrolling is
        // enabled again.
        drag(panel, start.findViewById(R.id.sl2), panel.getHeight());
        assertFalse(panel.isPanelHidden() || panel.isPanelAnchored() || panel.isPanelExpanded());
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());

        MapScreenTest.tap(start, "Garage Centrale");
        // Selecting another marker shrinks the previous one's pin; the map click below also
        // shrinks the new one and hides the panel.
        assertEquals(R.drawable.ic_pin_small_blue, MapScreenTest.marker(start, "Parcheggio Duomo").getIcon().getResourceId());
        map.performMapClick(new LatLng(45, 9));
        assertEquals(R.drawable.ic_pin_small_blue, MapScreenTest.marker(start, "Garage Centrale").getIcon().getResourceId());
        assertTrue(panel.isPanelHidden() && nearest.isShown() && !reserve.isShown());
    }

    /**
     * Writes availability straight into the store's JSON under Parking, where the next parkings
     * fetch picks it up.
     */
    private static void available(JsonObject parking, boolean available) {
        parking.getAsJsonObject("Parking").addProperty("availability", available);
    }

    /** A slow drag of the panel by its handle, dy pixels (negative upwards). */
    private static void drag(View panel, View handle, float dy) throws Exception {
        // Turns the handle's screen position into coordinates relative to the panel, which is the
        // frame dispatchTouchEvent uses; x and y are the handle's centre.
        int[] at = new int[2], origin = new int[2];
        handle.getLocationOnScreen(at);
        panel.getLocationOnScreen(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events 500 ms apart, each dy/10 further: with dy = -700 the offsets run -70,
        // -140 and so on to -700, over 5 s in all.
        for (int step = 1; step <= 10; step++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 500, MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
        }
        // UP comes 1 s after the last move, at the full offset.
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 6000, MotionEvent.ACTION_UP, x, y + dy, 0));
        // With a condition that is already true, waitFor only lets queued main-thread work run, as
        // tap also does.
        Backend.waitFor(() -> true);
    }
}
