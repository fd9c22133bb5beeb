/*
 * Static helpers that the screens call directly: dialogs built and shown in one step, a
 * connectivity check, email validation, the package version code, display formats for names, card
 * tokens and distances, a straight-line distance, a phone call intent and reading an asset into
 * bytes. The helpers share no state beyond two constants, so they can be called in any order. The
 * dialog and intent helpers need a Context that can show windows or start activities.
 */
package parkey.sma.com.parkey.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import parkey.sma.com.parkey.R;

/**
 * Alerts, checks and text formats that the screens share.
 */
public class CommonUtilities {
    private static final String TAG = CommonUtilities.class.getSimpleName();

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * Tells the user that the connection is missing, with a way to the system settings.
     */
    public static void showConnectionAlert(final Context context, boolean isCancelable) {
        new AlertDialog.Builder(context)
                .setCancelable(isCancelable)
                .setTitle(R.string.connection_error_title)
                .setMessage(R.string.connection_error_message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the general system settings screen, started from the same context
                        // that shows the dialog.
                        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                })
                .show();
    }

    public static void showErrorAlert(Context context, boolean isCancelable, String button, String title, String message) {
        // The icon is set on the dialog that showAlert has already shown.
        showAlert(context, isCancelable, button, title, message).setIcon(android.R.drawable.ic_dialog_alert);
    }

    /**
     * The dialog is shown before it is returned, so callers can change or dismiss it; the positive
     * button only closes it because its listener is null.
     */
    public static AlertDialog showAlert(Context context, boolean isCancelable, String button, String title, String message) {
        return new AlertDialog.Builder(context)
                .setCancelable(isCancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected, and a network that is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package for the app itself is turned into an unchecked exception rather
            // than a fallback value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Names, addresses and plates as the screens show them: trimmed and in capitals, so plate
     * "ab123cd" gives "AB123CD".
     */
    public static String formatAndCaptilaseString(String text) {
        // The Italian locale keeps case mapping the same whatever the device language; null
        // becomes the empty string.
        return text == null ? "" : text.trim().toUpperCase(Locale.ITALIAN);
    }

    /**
     * A card token shown with only its last four characters.
     */
    public static String formatCardNumber(String token) {
        // Null and tokens shorter than four characters come back unchanged, for example "12" stays
        // "12".
        if (token == null || token.length() < 4) {
            return token;
        }
        // For example "tok_ABCD1234" gives "**** **** **** 1234".
        return "**** **** **** " + token.substring(token.length() - 4);
    }

    /**
     * A distance in meters: "850 m" below a kilometer, else "1,2 km".
     */
    public static String formatDist(float meters) {
        if (meters < 1000) {
            // The cast truncates, so 999.9 meters shows as "999 m".
            return String.format(Locale.ITALIAN, "%d m", (int) meters);
        }
        // For example 1234 meters becomes 1.234 and prints as "1,2 km".
        return String.format(Locale.ITALIAN, "%.1f km", meters / 1000);
    }

    /**
     * The straight distance in meters between two points.
     */
    public static Double calculateRouteDistance(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] results = new float[1];
        // The distance in meters is written into results[0].
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
        return (double) results[0];
    }

    public static void makeCall(String phone, Activity activity) {
        // ACTION_CALL places the call without a dialer step and needs the CALL_PHONE permission.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
    }

    public static byte[] getAssetImageBytes(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4 KB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Asset " + name, e);
            // Callers get null for a missing or unreadable asset instead of an exception.
            return null;
        }
    }
}
