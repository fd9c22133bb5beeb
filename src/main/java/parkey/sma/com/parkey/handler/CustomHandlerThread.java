/*
 * A named HandlerThread whose run only delegates to the base, which prepares a Looper and loops
 * it.
 */
package parkey.sma.com.parkey.handler;

import android.os.HandlerThread;

public class CustomHandlerThread extends HandlerThread {
    @Override
    public void run() {
        super.run();
    }

    public CustomHandlerThread(String name) {
        super(name);
    }
}
