/*
 * Handler that delivers its messages on whichever Looper the caller passes in.
 */
package parkey.sma.com.parkey.handler;

import android.os.Handler;
import android.os.Looper;

public class BleHandler extends Handler {
    public BleHandler(Looper looper) {
        super(looper);
    }
}
