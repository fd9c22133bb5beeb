// Stand-in for a parking gate, the BLE peripheral that BluetoothHelper opens, for tests (see below).
package stubdevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import parkey.sma.com.parkey.bluetooth.BluetoothHelper;
import parkey.sma.com.parkey.security.Crypter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a parking gate: the BLE peripheral that bluetooth/BluetoothHelper opens over GATT,
 * played under Robolectric's Bluetooth shadows (there is no gate here).
 *
 * <pre>
 * GateDevice gate = new GateDevice("4CE2F1000101"); // a peripheral's btcode; before launching the app
 * ... start the app, reach the screen that scans ...
 * gate.advertise(-60);      // a scan result (name "PK-" + btcode, this rssi) to every LE scan running
 * ... the app connects (BluetoothHelper.connect) ...
 * gate.opened();            // true once the app authenticated and wrote 1 to STATE
 * gate.writes();            // the values written to STATE, LED and BEEP, in order ([1], [0], [1])
 * gate.failNextConnection(); // the next link drops during the challenge (the app reports false)
 * gate.failNextDiscovery(); // the next link finds no gate service (discovery fails)
 * gate.outOfRange();        // every connection attempt fails, 30 s after it starts, before connecting
 * gate.otherKey();          // the gate holds another key, so it refuses the app's AUTH write
 * gate.device();            // its BluetoothDevice
 * </pre>
 *
 * Making one switches the phone's Bluetooth adapter on (Robolectric gives each test a new one) and
 * drops BluetoothHelper's process-wide instance, which would still hold an earlier test's adapter.
 * The btcode (12 hex digits, as the app reads the last 12 characters of the name) is also its address.
 *
 * Each connection gets a fresh GATT service 1d14d6ee-... with CRYPT (read: 16 random bytes), AUTH
 * (write), STATE (read 0 = closed / write), LED and BEEP (write). The connection is answered on the
 * main looper. The gate accepts AUTH only when it equals Crypter.encrypt(the CRYPT value), the key
 * the app holds; STATE, LED and BEEP writes are refused (GATT_WRITE_NOT_PERMITTED) before that.
 */
public class GateDevice {

    private static final UUID SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private static final UUID AUTH = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private static final UUID CRYPT = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326062");
    private static final UUID STATE = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    private static final UUID LED = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326064");
    private static final UUID BEEP = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326065");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final int GATT_ERROR = 133;

    private final String btcode;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> writes = new ArrayList<>();
    private boolean opened;
    private boolean failNext;
    private boolean failDiscovery;
    private boolean outOfRange;
    private boolean otherKey;
    private int attempts;

    public GateDevice(String btcode) {
        this.btcode = btcode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        try {
            Field instance = BluetoothHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        device = adapter.getRemoteDevice(btcode.toUpperCase().replaceAll("(..)(?!$)", "$1:"));
        shadowOf(device).setName("PK-" + btcode);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Hands a scan result for this gate to every LE scan running on the adapter. */
    public void advertise(int rssi) {
        byte[] name = ("PK-" + btcode).getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    public boolean opened() {
        return opened;
    }

    public List<byte[]> writes() {
        return writes;
    }

    public void failNextConnection() {
        failNext = true;
    }

    public void failNextDiscovery() {
        failDiscovery = true;
    }

    public void outOfRange() {
        outOfRange = true;
    }

    public void otherKey() {
        otherKey = true;
    }

    /** How many times the app has tried to connect. */
    public int attempts() {
        return attempts;
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        attempts++;
        if (outOfRange) {
            final BluetoothGattCallback app = shadow.getGattCallback();
            handler.postDelayed(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED), 30000);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        service.addCharacteristic(characteristic(CRYPT, BluetoothGattCharacteristic.PROPERTY_READ, challenge));
        service.addCharacteristic(characteristic(AUTH, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        service.addCharacteristic(characteristic(STATE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{0}));
        service.addCharacteristic(characteristic(LED, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        service.addCharacteristic(characteristic(BEEP, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        // a failed discovery finds only the generic access service, not the gate's
        shadow.addDiscoverableService(failDiscovery ? new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY) : service);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), challenge, failNext, failDiscovery));
        failNext = false;
        failDiscovery = false;
        handler.post(gatt::connect);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(value);
        return c;
    }

    /** One connection: passes the shadow's calls on to the app's callback with the gate's answers. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final byte[] challenge;
        private final boolean dropDuringChallenge;
        private final boolean discoveryFails;
        private boolean authenticated;

        Link(BluetoothGattCallback app, byte[] challenge, boolean dropDuringChallenge, boolean discoveryFails) {
            this.app = app;
            this.challenge = challenge;
            this.dropDuringChallenge = dropDuringChallenge;
            this.discoveryFails = discoveryFails;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, discoveryFails ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (dropDuringChallenge && CRYPT.equals(c.getUuid())) {
                app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (AUTH.equals(c.getUuid())) {
                try {
                    authenticated = !otherKey && Arrays.equals(value, Crypter.encrypt(challenge));
                } catch (Exception e) {
                    authenticated = false;
                }
                status = authenticated ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            } else if (!authenticated) {
                status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            } else {
                writes.add(value == null ? null : value.clone());
                if (STATE.equals(c.getUuid()) && value != null && value.length > 0 && value[0] == 1) {
                    opened = true;
                }
            }
            app.onCharacteristicWrite(gatt, c, status);
        }
    }
}
