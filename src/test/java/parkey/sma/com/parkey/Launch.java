package parkey.sma.com.parkey;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start command (see README), not a test: starts the app as Android would under Robolectric.
 * The server stand-in starts first, with the proxy settings that point api.example at it.
 * The Application of the manifest is up before this runs; with -Dparkey.username and
 * -Dparkey.password it is started again on those saved credentials; -Dparkey.location=LAT,LON
 * gives the device a position fix. Then the activity of the
 * MAIN/LAUNCHER filter starts, and every activity it starts in turn (Backend.launch), the main
 * looper run until idle; the window that shows is written to -Dparkey.screen (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in on 127.0.0.1:" + Backend.server().port());
        String location = System.getProperty("parkey.location");
        if (location != null) {
            Backend.locateAt(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        }
        Activity shown = Backend.launch(System.getProperty("parkey.username"), System.getProperty("parkey.password", ""));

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
