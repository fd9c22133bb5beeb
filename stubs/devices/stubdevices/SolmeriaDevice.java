// Stand-in for a peripheral of the Bluetooth gate library, for tests (see below).
package stubdevices;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanlaria.sha256.SHA256NativeTools;
import com.solmeria.passepartout.utils.Crypto;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.SolmeriaGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a peripheral of the Bluetooth gate library (com.solmeria.passepartout) under
 * Robolectric's Bluetooth shadows, for tests: a device with a name and address that, when the
 * phone connects, offers the GATT services PPLBasePeripheral looks for (SolmeriaGattAttributes)
 * and answers over the notify characteristic as the device would:
 * - authentication, SHA-256 (secret = IC|SK|RI, 144 hex digits) or AES-128 (aes, 32 hex digits),
 *   computed from its own secret; then every message both ways ciphered as the library does;
 * - key generation (0xAA, before any secret), installing the new secret in {@link #secret};
 * - commands, kept decoded in {@link #commands}: 0x94 drops the link, others get the reply of
 *   the device type its name starts with (Parkey/Solmeria outputs, Ulock, Safe, Near, Witt);
 * - OTAU: CS block and CS keys on request (in boot mode left to be read), boot mode, the image
 *   written to {@link #image}, and a restart (link dropped) when the transfer completes.
 * Making one also gives the phone what the library needs: Bluetooth LE on, permissions granted.
 */
public class SolmeriaDevice {

    static UUID uuid(String s) {
        return UUID.fromString(s);
    }

    static final UUID WRITE = uuid(SolmeriaGattAttributes.SOLMERIA_WRITE_CHARACTERISTIC);
    static final UUID CURRENT_APP = uuid(SolmeriaGattAttributes.characteristicCurrentAppUuid);
    static final UUID DATA_TRANSFER = uuid(SolmeriaGattAttributes.characteristicDataTransferUuid);
    static final UUID TRANSFER_CONTROL = uuid(SolmeriaGattAttributes.characteristicTransferControlUuid);
    static final UUID GET_KEYS = uuid(SolmeriaGattAttributes.characteristicGetKeysUuid);
    static final UUID GET_KEY_BLOCK = uuid(SolmeriaGattAttributes.characteristicGetKeyBlockUuid);

    public final BluetoothDevice device;
    public final String name;
    /** SHA-256 secret or AES-128 key, hex; null until one is installed. */
    public String secret;
    public boolean aes;
    /** Once the phone is authenticated its writes fail, as on a link that breaks then. */
    public boolean failWritesAfterAuthentication;
    /** Decoded commands the phone wrote, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Lock state of Ulock and Safe: 1 closed, 3 open. */
    public byte lock = 1;
    /** OTAU: CS block (build id at 0), CS keys 1 (BD address, low byte first) and 2, boot mode, image received. */
    public final byte[] csBlock = new byte[64];
    public final byte[] bdAddress;
    public byte crystalTrim = 0x25;
    public boolean boot;
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /**
     * Wittkopp: status with the time delay and opening window left, time delay and opening window,
     * autoclose time; the error code refusing every telegram, or 0.
     */
    public byte[] wittStatus = {0x04, 0, 0}, wittTimeDelay = {30, 10}, wittAutoclose = {5};
    public byte wittError;

    private final boolean replica;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify, dataTransfer;
    private boolean authenticated;
    private byte[] key, chain, challenge;

    public SolmeriaDevice(String name, String address) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        this.name = name;
        this.replica = !name.startsWith("Parkey");
        this.device = adapter.getRemoteDevice(address);
        byte[] a = HexStringUtils.hexStringToByteArray(address.replace(":", ""));
        bdAddress = new byte[6];
        for (int i = 0; i < 6; i++)
            bdAddress[i] = a[5 - i];
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The phone called connectGatt: offer the services, watch its writes, bring the link up. */
    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        phone = shadow.getGattCallback();
        authenticated = false;
        notify = characteristic(SolmeriaGattAttributes.SOLMERIA_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        dataTransfer = characteristic(SolmeriaGattAttributes.characteristicDataTransferUuid, 0x1A);
        shadow.addDiscoverableService(service(SolmeriaGattAttributes.SOLMERIA_SERVICE, notify,
                characteristic(SolmeriaGattAttributes.SOLMERIA_WRITE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        shadow.addDiscoverableService(service(SolmeriaGattAttributes.IDENTIFY_SERVICE,
                characteristic(SolmeriaGattAttributes.IDENTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        BluetoothGattCharacteristic control = characteristic(SolmeriaGattAttributes.characteristicTransferControlUuid, 0x18);
        shadow.addDiscoverableService(service(SolmeriaGattAttributes.serviceApplicationOtauUuid, dataTransfer, control,
                characteristic(SolmeriaGattAttributes.characteristicCurrentAppUuid, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(SolmeriaGattAttributes.characteristicGetKeysUuid, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(SolmeriaGattAttributes.characteristicGetKeyBlockUuid, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{notify, dataTransfer, control})
            shadow.allowCharacteristicNotification(c);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                phone.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue() == null ? null : c.getValue().clone();
                phone.onCharacteristicWrite(g, c, status);
                if (value != null && value.length > 0)
                    written(c.getUuid(), value);
            }
        });
        main.post(g::connect);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid(uuid), properties, 0);
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
            service.addCharacteristic(c);
        return service;
    }

    private void written(UUID uuid, byte[] v) {
        if (WRITE.equals(uuid)) {
            command(v);
        } else if (GET_KEY_BLOCK.equals(uuid)) {
            // offset and length: two little-endian shorts, or two big-endian ints
            ByteBuffer b = ByteBuffer.wrap(v).order(v.length == 8 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int offset = v.length == 8 ? b.getInt() : b.getShort();
            int length = v.length == 8 ? b.getInt() : b.getShort();
            send(dataTransfer, Arrays.copyOfRange(csBlock, offset, offset + length));
        } else if (GET_KEYS.equals(uuid)) {
            // the boot loader keeps the key for the phone to read, the application notifies it
            byte[] key = v[0] == 1 ? bdAddress : new byte[]{crystalTrim, 0};
            if (boot)
                dataTransfer.setValue(key);
            else
                send(dataTransfer, key);
        } else if (CURRENT_APP.equals(uuid) && v[0] == 0) {
            boot = true;
        } else if (DATA_TRANSFER.equals(uuid) && boot) {
            image.write(v, 0, v.length);
        } else if (TRANSFER_CONTROL.equals(uuid) && v[v.length - 1] == 4) {
            drop();
        }
    }

    private void command(byte[] v) {
        if (authenticated) {
            crypt(v);
        } else if (!aes && v[0] != (byte) 0xA0 && v[0] != (byte) 0xA9) {
            // key generation request: ciphered from the library's initial all-zero state
            key = new byte[72];
            chain = new byte[32];
            crypt(v);
        }
        commands.add(v);
        if (v[0] == (byte) 0xA0) {
            challenge = new byte[16];
            new Random().nextBytes(challenge);
            if (aes) {
                reply(concat(new byte[]{0x20}, challenge));
            } else {
                byte[] sd = new byte[32];
                for (int i = 0; i < 16; i++) {
                    sd[i] = challenge[i];
                    sd[31 - i] = (byte) ~challenge[i];
                }
                chain = mac(secretBytes(), (byte) 0, sd);
                reply(concat(new byte[]{0x28, 0, 0}, challenge));
            }
        } else if (v[0] == (byte) 0xA9 || v[0] == (byte) 0xA1) {
            key = secretBytes();
            if (aes)
                chain = aes(key, challenge);
            boolean ok = Arrays.equals(Arrays.copyOfRange(v, 1, aes ? 5 : 17), Arrays.copyOf(chain, aes ? 4 : 16));
            if (aes)
                chain = aes(key, chain);
            reply(new byte[]{(byte) (v[0] & 0x7F), (byte) (ok ? 0 : 1)});
            authenticated = ok;
            if (ok && failWritesAfterAuthentication)
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        } else if (v[0] == (byte) 0xAA) {
            byte[] ri = {0x49, 0x1D, 0x5D, 0, 0, 0, 0, 0x63};
            byte[] ic = {0x10, 0x5F, 0x71, (byte) 0xAF, (byte) 0x9F, 0x6A, 0x4A, 0x13};
            byte[] k = new byte[72];
            for (int i = 0; i < 8; i++) {
                k[i] = ic[i];
                k[i + 8] = (byte) ~ic[i];
                k[i + 16] = ic[7 - i];
                k[i + 24] = (byte) ~ic[7 - i];
            }
            System.arraycopy(ri, 0, k, 64, 8);
            byte[] sd = new byte[32];
            for (int i = 0; i < 32; i++)
                sd[i] = (byte) i;
            System.arraycopy(mac(k, (byte) 0xFF, sd), 0, k, 32, 32);
            secret = HexStringUtils.printHexBinary(k);
            reply(concat(new byte[]{0x2A, 0, 0}, concat(ri, ic)));
        } else if (v[0] == (byte) 0x94) {
            drop();
        } else if (authenticated) {
            reply(answer(v));
        }
    }

    /** The reply of this device type to a decoded command: its code is the command's, bit 7 cleared. */
    private byte[] answer(byte[] v) {
        byte r = (byte) (v[0] & 0x7F);
        if ((name.startsWith("Ulock") || name.startsWith("Safe")) && v[0] == (byte) 0x90 && v[2] != 0)
            lock = (byte) (v[2] == 2 ? 3 : 1);
        if (name.startsWith("Ulock"))
            return new byte[]{r, v[0] == (byte) 0x90 ? lock : 0};
        if (name.startsWith("Safe"))
            return new byte[]{r, r, 1, lock};
        if (name.startsWith("Near") || name.startsWith("Solmeria"))
            return new byte[]{r, r, 1};
        if (name.startsWith("Witt"))
            return concat(new byte[]{r, r, (byte) 0xFF}, telegram(v[5]));
        return new byte[]{r, 1};
    }

    /** Wittkopp: the reply telegram STX LNG command ACK data BCC ETX (NAK error when refusing), BCC = LNG ^ ... ^ data. */
    private byte[] telegram(byte command) {
        byte[] data = wittError != 0 ? new byte[]{0x15, wittError} : concat(new byte[]{6}, command == (byte) 0xC0 ? wittStatus
                : command == (byte) 0xC1 ? wittTimeDelay : command == (byte) 0xC2 ? wittAutoclose : new byte[0]);
        byte[] t = concat(concat(new byte[]{2, (byte) (data.length + 5), command}, data), new byte[2]);
        for (int i = 1; i < t.length - 2; i++)
            t[t.length - 2] ^= t[i];
        t[t.length - 1] = 3;
        return t;
    }

    private void reply(byte[] r) {
        if (authenticated)
            crypt(r);
        send(notify, r);
    }

    private void send(BluetoothGattCharacteristic c, byte[] value) {
        main.post(() -> {
            c.setValue(value);
            phone.onCharacteristicChanged(gatt, c);
        });
    }

    private void drop() {
        main.post(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** One message either way: the next link of the chain ciphers it (SHA-256 past a replica byte). */
    private void crypt(byte[] d) {
        byte[] pad = chain;
        int n = !aes && replica ? 1 : 0;
        if (aes)
            chain = aes(key, chain);
        else
            pad = chain = mac(key, (byte) 0, chain);
        for (int i = n; i < d.length; i++)
            d[i] ^= pad[i - n];
    }

    private byte[] secretBytes() {
        return secret == null ? new byte[aes ? 16 : 72] : HexStringUtils.hexStringToByteArray(secret);
    }

    /** SHA-256 of the library's one-time pad message: IC, seed, SK, RI word by word reversed, mode. */
    private static byte[] mac(byte[] key, byte mode, byte[] seed) {
        byte[] b = new byte[119];
        for (int i = 0; i < 104; i++) {
            int w = i - i % 4 + 3 - i % 4;
            b[i] = i < 32 ? key[w] : i < 64 ? seed[w - 32] : key[w - 32];
        }
        b[104] = mode;
        byte[] out = new byte[32];
        SHA256NativeTools.ComputeSHA256(b, b.length, 1, 1, out);
        return out;
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            return Crypto.encrypt(key, block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
