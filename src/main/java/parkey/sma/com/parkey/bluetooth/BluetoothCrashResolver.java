package parkey.sma.com.parkey.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Watches the Bluetooth adapter for a crash of the Bluetooth stack and turns the adapter back on.
 * An orderly switch-off (by the user or the system) passes through STATE_TURNING_OFF; a crashed
 * stack drops from STATE_ON straight to STATE_OFF, and only that drop is treated as a crash.
 * Created once by BluetoothHelper, it listens for as long as the application lives.
 */
public class BluetoothCrashResolver {

    private static final String TAG = BluetoothCrashResolver.class.getSimpleName();

    private final Context mContext;
    private int mCrashCount;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF && previousState == BluetoothAdapter.STATE_ON) {
                mCrashCount++;
                Log.e(TAG, "Bluetooth stack crashed (" + mCrashCount + "), turning the adapter back on");
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.enable();
                }
            }
        }
    };

    public BluetoothCrashResolver(Context context) {
        // The application context is kept, as in BluetoothHelper, so no activity is held.
        mContext = context.getApplicationContext();
        mContext.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
