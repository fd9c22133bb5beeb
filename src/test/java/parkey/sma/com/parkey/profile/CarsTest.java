/*
 * Drives the car list screen of the profile hub through one add, edit and delete cycle, and checks
 * each step twice. One check is the list that the screen rebuilds after the server answers. The
 * other is the stub server's store, which the car helper reads directly. The Screens helpers
 * click, type and follow the restarted activity, so every assertion runs on the screen the app
 * shows at that moment.
 */
package parkey.sma.com.parkey.profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.UserProfileCarDetailsActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's cars, from the profile hub: added (not without a plate), edited and deleted on the server, as the list shows. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    @Test
    public void carIsAddedEditedAndDeleted() throws Exception {
        // The driver already owns at least one car in the store, and car(driver, null) takes the
        // first one. Its plate heads every expected list, so the list is expected to show existing
        // cars before the new one.
        Store.User driver = Backend.newDriver();
        Store.Car first = car(driver, null);
        UserProfileCarDetailsActivity cars = Screens.open(Screens.hub(driver), R.id.cars_btn_user_profile_main, UserProfileCarDetailsActivity.class);

        // A model is typed but no plate, so the confirm must stop inside the app: a toast is shown
        // and no activity is started.
        Screens.click(cars, R.id.toolbar_right_btn_car_profile);
        Screens.type(cars, R.id.model_txtedit_profile_car_details_add, "Golf");
        Screens.click(cars, R.id.confirm_btn_profile_car_details_add);
        assertTrue(ShadowToast.showedToast(cars.getString(R.string.licensePlate_not_entered)));
        assertNull(shadowOf(cars).getNextStartedActivity());
        Screens.type(cars, R.id.carNumber_txt_profile_car_details_add, "FG123HI");
        Screens.click(cars, R.id.confirm_btn_profile_car_details_add);
        // awaitStart waits until the server has answered and the screen has restarted itself. From
        // here on, the returned activity replaces cars, because the old one is paused under it.
        cars = Screens.awaitStart(cars, UserProfileCarDetailsActivity.class);
        assertEquals(Arrays.asList(first.number, "FG123HI"), Screens.rows(cars, R.id.number_item_car_list));
        // Reading the car back from the store by its plate proves that the model was sent together
        // with the plate.
        assertEquals("Golf", car(driver, "FG123HI").model);

        // Tapping the row opens the modify form in the same activity, filled from the saved car,
        // so its model field shows Golf.
        Screens.tapRow(cars, R.id.number_item_car_list, "FG123HI");
        assertEquals("Golf", Backend.text(cars, R.id.model_txtedit_profile_car_details_modify));
        Screens.type(cars, R.id.carNumber_txt_profile_car_details_modify, "FG124HI");
        Screens.type(cars, R.id.model_txtedit_profile_car_details_modify, "Polo");
        Screens.click(cars, R.id.toolbar_right_btn_profile_car_details_modify);
        cars = Screens.awaitStart(cars, UserProfileCarDetailsActivity.class);
        // The list must show the edited plate in place of FG123HI, not next to it.
        assertEquals(Arrays.asList(first.number, "FG124HI"), Screens.rows(cars, R.id.number_item_car_list));
        assertEquals("Polo", car(driver, "FG124HI").model);

        Screens.tapRow(cars, R.id.number_item_car_list, "FG124HI");
        Screens.click(cars, R.id.delete_btn__profile_car_details_modify);
        cars = Screens.awaitStart(cars, UserProfileCarDetailsActivity.class);
        assertEquals(Collections.singletonList(first.number), Screens.rows(cars, R.id.number_item_car_list));
        // After the delete, the store no longer holds a car with the edited plate for this driver.
        assertNull(car(driver, "FG124HI"));
    }

    /** The driver's car with that plate on the server (the first one with null), or null. */
    static Store.Car car(Store.User driver, String number) throws Exception {
        // Scans every car in the store and returns the first one owned by driver. A null number
        // matches any plate; otherwise the plate must match exactly, with case counted, because
        // String.equals is used.
        for (Store.Car c : Backend.server().store.cars) {
            if (driver.id.equals(c.user_id) && (number == null || number.equals(c.number))) {
                return c;
            }
        }
        return null;
    }
}
