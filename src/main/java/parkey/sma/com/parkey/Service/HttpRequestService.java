/*
 * Service with no behavior of its own; binding to it throws UnsupportedOperationException.
 */
package parkey.sma.com.parkey.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HttpRequestService extends Service {

    private static String TAG = HttpRequestService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
