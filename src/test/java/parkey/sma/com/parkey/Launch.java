package parkey.sma.com.parkey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the app as Android would under Robolectric.
 * The Application of the manifest is up before this runs; with -Dparkey.username and
 * -Dparkey.password it is started again on those saved credentials. Then the activity of the
 * MAIN/LAUNCHER filter starts, and every activity it starts in turn, the main looper run until idle;
 * the window that shows is written to -Dparkey.screen (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        ParkeyFacade app = (ParkeyFacade) RuntimeEnvironment.getApplication();
        String username = System.getProperty("parkey.username");
        if (username != null) {
            SharedPreferencsHelpers.saveStringToPrefs(app, SharedPreferencsHelpers.PREFS_LOGIN_USERNAME_KEY, username);
            SharedPreferencsHelpers.saveStringToPrefs(app, SharedPreferencsHelpers.PREFS_LOGIN_PASSWORD_KEY, System.getProperty("parkey.password", ""));
            app.onCreate();
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (int started = 0; intent != null && started < 10; started++) {
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int wait = 0; wait < 50 && (intent = shadowOf(shown).getNextStartedActivity()) == null; wait++) {
                Thread.sleep(100);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }

        View window = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("parkey.screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + shown.getClass().getName() + " (" + png.getAbsolutePath() + ")");
    }
}
