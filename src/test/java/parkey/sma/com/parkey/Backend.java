package parkey.sma.com.parkey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import stubserver.ApiServer;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in for tests and the start command: one per JVM, reached through the proxy
 * settings that point api.example at it; and the app started as the launcher starts it.
 */
public final class Backend {
    public static final String PASSWORD = "demo1234";
    private static ApiServer server;
    private static int drivers = 10000;

    private Backend() {
    }

    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** Points the app's connections at a closed port (the network is down), or back at the stand-in. */
    public static void network(boolean up) throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = up ? server().port() : closed.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A new active user on the server, with a car and a favourite card like the seed's demo user. */
    public static synchronized Store.User newDriver() throws Exception {
        Store store = server().store;
        String id = String.valueOf(++drivers);
        Store.User user = new Store.User();
        user.id = id;
        user.name = "Mario";
        user.surname = "Rossi";
        user.username = user.email = "driver" + id + "@example.com";
        user.password = PASSWORD;
        user.active = true;
        Store.Car car = new Store.Car();
        car.id = id;
        car.user_id = id;
        car.car_type_id = "1";
        car.number = "AB" + id.substring(1) + "CD";
        car.model = "Panda";
        car.favorite = true;
        Store.Card card = new Store.Card();
        card.id = id;
        card.user_id = id;
        card.gestToken = "41QWERTYUIO" + id;
        card.owner_name = "Mario Rossi";
        card.owner_email = user.email;
        card.card_type_id = "1";
        card.expiration_month = "12";
        card.expiration_year = "2030";
        card.cvv = "123";
        card.favorite = true;
        store.users.add(user);
        store.cars.add(car);
        store.cards.add(card);
        return user;
    }

    /**
     * Starts the app as the launcher does, with the given credentials saved (none when username is
     * null), following each of its own activities that it starts; returns the one that shows.
     */
    public static Activity launch(String username, String password) throws Exception {
        server();
        ParkeyFacade app = (ParkeyFacade) RuntimeEnvironment.getApplication();
        if (username != null) {
            SharedPreferencsHelpers.saveStringToPrefs(app, SharedPreferencsHelpers.PREFS_LOGIN_USERNAME_KEY, username);
            SharedPreferencsHelpers.saveStringToPrefs(app, SharedPreferencsHelpers.PREFS_LOGIN_PASSWORD_KEY, password);
            app.onCreate();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (int started = 0; intent != null && started < 10; started++) {
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            final Activity current = shown;
            long end = System.currentTimeMillis() + 3000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                intent = shadowOf(current).getNextStartedActivity();
                // a system screen (settings, Bluetooth) is not one of the app's: it is not followed
            } while ((intent == null || intent.getComponent() == null) && System.currentTimeMillis() < end);
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        return shown;
    }

    /** The device's position fix, as the GPS provider reports it. */
    public static void locateAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The text a screen shows in the TextView with that id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds (15 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }
}
