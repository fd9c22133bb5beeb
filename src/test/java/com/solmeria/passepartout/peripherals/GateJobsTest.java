/*
 * Runs the gate library's jobs end to end under Robolectric. Each test builds a SolmeriaDevice
 * through device(), which also starts BluetoothActivity and waits for its PPLCentralManager to
 * initialize, then runs a job through the activity or a peripheral and pumps the main looper with
 * until() until a callback arrives. Result and Otau keep what the callbacks report in volatile
 * fields that until() polls. The assertions check the reported flag, the state the peripheral
 * parsed and the byte arrays in the device's commands list, so device() has to run before activity
 * or manager are used.
 */
package com.solmeria.passepartout.peripherals;

import android.os.Looper;

import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.otau.OTAUDelegate;
import com.solmeria.passepartout.services.BluetoothResponseCallback;
import com.solmeria.passepartout.services.PPLCentralManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import parkey.sma.com.parkey.activity.BluetoothActivity;
import stubdevices.SolmeriaDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gate library's jobs through its service, bound and initialized by BluetoothActivity, against
 * the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GateJobsTest {
    static {
        // the system creates and binds the manifest's service, as on a phone
        System.setProperty("robolectric.bindRealServices", "true");
    }

    static final String SECRET = "61519e1e0ad445307155a2959e779e9639844285dfa9e05110f1495ed6b0543ecf79aae5e33e90b1f94cb78ca910599b989043ac3e3a6c1e1433278127fb60946a2dfd1614c3d431";
    /**
     * device() sets the device's aes flag only when the given secret equals this string, so
     * passing AES_KEY as the secret selects the AES path.
     */
    static final String AES_KEY = "00CF3BA3E3CC6CC2887CA4115725F521";

    /**
     * Both fields are replaced on each device() call, so they always refer to the latest call's
     * activity and service.
     */
    private BluetoothActivity activity;
    private PPLCentralManager manager;

    @Test
    public void bluetoothActivityOpensTheGateWithTheStoredSecretAndDisconnects() throws Exception {
        SolmeriaDevice gate = device("Parkey 000101", SECRET);
        // The btcode is the device's address without colons, so the manager finds this secret for
        // this device.
        manager.setSecretForBtcode("4CE2F1000101", SECRET);

        Result result = new Result();
        activity.solmeriaActionWithBtcode(true, "4CE2F1000101", result);
        until(() -> result.ok != null);

        assertTrue(result.ok);
        // A failed authentication leaves two entries in commands, so index 2 is the first command
        // after authentication and index 3 the one after it.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x01, (byte) 0xFF, 0x0A}, gate.commands.get(2));
        assertEquals((byte) 0x94, gate.commands.get(3)[0]);
        // Success also ends the link: the peripheral is no longer connected and the manager lists
        // no connected btcodes.
        assertFalse(manager.getOrRestorePeripheralWithBtcode("4CE2F1000101").isConnected());
        assertTrue(manager.connectedBtcodes.isEmpty());
    }

    @Test
    public void aWrongSecretFailsAuthenticationAndDropsTheLinkWithoutOpening() throws Exception {
        SolmeriaDevice gate = device("Parkey 000101", SECRET);
        // Changing one hex digit makes the stored secret differ from the device's, so
        // authentication cannot succeed.
        manager.setSecretForBtcode("4CE2F1000101", SECRET.replace("30a3569d", "30a3569e"));

        Result result = new Result();
        activity.solmeriaActionWithBtcode(true, "4CE2F1000101", result);
        until(() -> result.ok != null);

        assertFalse(result.ok);
        // A null exception marks a refusal rather than an error, and the two commands are only
        // those of the failed authentication, so nothing further was sent.
        assertNull(result.exception);
        assertEquals(2, gate.commands.size());
        PPLDiscoveredPeripheral peripheral = manager.getOrRestorePeripheralWithBtcode("4CE2F1000101");
        assertFalse(peripheral.isConnected() || peripheral.isAuthenticated);
    }

    /** The command fails right after connecting, then again on the gate that stays authenticated. */
    @Test
    public void aCommandThatFailsIsReported() throws Exception {
        SolmeriaDevice gate = device("Parkey 000101", SECRET);
        gate.failWritesAfterAuthentication = true;
        manager.setSecretForBtcode("4CE2F1000101", SECRET);

        Result connected = new Result();
        activity.solmeriaActionWithBtcode(true, "4CE2F1000101", connected);
        until(() -> connected.ok != null);
        assertFalse(connected.ok);

        // The first call fails after authenticating, so this second call goes through an
        // already-authenticated peripheral and has to fail as well.
        assertTrue(manager.getOrRestorePeripheralWithBtcode("4CE2F1000101").isAuthenticated);
        Result authenticated = new Result();
        activity.solmeriaActionWithBtcode(true, "4CE2F1000101", authenticated);
        until(() -> authenticated.ok != null);
        assertFalse(authenticated.ok);
    }

    @Test
    public void keyGenerationInstallsTheDevicesNewSecretWhichThenAuthenticates() throws Exception {
        // A null secret leaves nothing stored for this btcode, so the first connect cannot
        // authenticate.
        SolmeriaDevice gate = device("Parkey 000102", null);
        PPLDiscoveredPeripheral peripheral = manager.getOrRestorePeripheralWithBtcode("4CE2F1000102");
        Result auth = new Result();
        peripheral.connectCallback(null, auth);
        until(() -> auth.ok != null);
        assertFalse(auth.ok); // no secret yet

        String[] key = new String[1];
        // The array carries the secret out of the lambda; on failure it holds "failed", which also
        // ends the wait and then fails the length check.
        peripheral.initKeyGenerationCallback((ok, secret, e) -> key[0] = ok ? secret : "failed");
        until(() -> key[0] != null);

        assertEquals(144, key[0].length());
        assertEquals(gate.secret, key[0]);
        assertEquals(gate.secret, manager.secretForBtcode("4CE2F1000102"));
        // not authenticated yet: a secure command or configuration request is refused and not sent
        int sent = gate.commands.size();
        Result refused = new Result(), configuration = new Result();
        peripheral.sendCommand((byte) 0x90, (byte) 0x01, true, refused);
        peripheral.getConnectionConfigurationCallback(configuration);
        assertEquals(Boolean.FALSE, refused.ok);
        assertEquals(Boolean.FALSE, configuration.ok);
        assertEquals(sent, gate.commands.size());
        // The test expects authenticateWithSecret to report through the callback given to
        // connectCallback, so ok is cleared to wait for that second report.
        auth.ok = null;
        peripheral.authenticateWithSecret(key[0]);
        until(() -> auth.ok != null);
        assertTrue(auth.ok);
    }

    @Test
    public void solmeriaReportsItsOutputsStatusAndRefusesAPowerAbove100() throws Exception {
        SolmeriaDevice gate = device("Solmeria 000701", SECRET);
        SolmeriaPeripheral peripheral = authenticated(SolmeriaPeripheral.class, "4CE2F1000701", SECRET);

        Result open = new Result();
        peripheral.solmeriaCommandCallback(open);
        until(() -> open.ok != null);
        assertTrue(open.ok);
        // After the open command the peripheral has parsed a status of 1 from the device's answer.
        assertEquals(1, peripheral.status);

        Result config = new Result();
        peripheral.sendUserConfigurationCallback(101, true, true, config);
        // A power of 101 is refused at once: the count stays at 3, the two authentication entries
        // plus the open command.
        assertEquals(Boolean.FALSE, config.ok);
        assertEquals(3, gate.commands.size());
    }

    @Test
    public void ulockOpensReportsItsStatusAndSetsAutoopen() throws Exception {
        SolmeriaDevice lock = device("Ulock 000201", SECRET);
        UlockPeripheral ulock = authenticated(UlockPeripheral.class, "4CE2F1000201", SECRET);

        Result open = new Result();
        ulock.openCallback(open);
        until(() -> open.ok != null);
        assertTrue(open.ok);
        assertEquals(3, lock.lock);
        assertTrue(ulock.isOpened());

        Result autoopen = new Result();
        ulock.sendEnableAutoopenCallback(autoopen);
        until(() -> autoopen.ok != null);
        assertTrue(autoopen.ok);
        // The last command is checked rather than a fixed index, since both the open and the
        // autoopen job write commands.
        assertArrayEquals(new byte[]{(byte) 0x9A, (byte) 0x9A, 0x01}, lock.commands.get(lock.commands.size() - 1));
    }

    @Test
    public void safeOpensWithItsCodeOverAes128() throws Exception {
        SolmeriaDevice safe = device("Safe 000301", AES_KEY);
        SolmeriaSafePeripheral peripheral = authenticated(SolmeriaSafePeripheral.class, "4CE2F1000301", AES_KEY);

        Result open = new Result();
        peripheral.openLockWithCodeCallback("123456", open);
        until(() -> open.ok != null);

        assertTrue(open.ok);
        // The command ends with the code's six characters as ASCII bytes.
        assertArrayEquals(new byte[]{(byte) 0x90, (byte) 0x90, 0x02, 0, 6, '1', '2', '3', '4', '5', '6'}, safe.commands.get(2));
        assertEquals(SolmeriaSafePeripheral.SolmeriaSafeStatus.SafeUnlocked, peripheral.safeStatus);
    }

    @Test
    public void nearSolmeriaActivatesNfcAndReportsContact() throws Exception {
        SolmeriaDevice near = device("Near 000401", SECRET);
        NearSolmeriaPeripheral peripheral = authenticated(NearSolmeriaPeripheral.class, "4CE2F1000401", SECRET);

        Result activated = new Result();
        peripheral.activate(true, false, activated);
        until(() -> activated.ok != null);

        assertTrue(activated.ok);
        // Only the first four bytes are compared; the rest of the command is left unchecked.
        assertArrayEquals(new byte[]{(byte) 0x98, (byte) 0x98, 0x01, 0x04}, Arrays.copyOf(near.commands.get(2), 4));
        assertTrue(peripheral.NFCActive && peripheral.getNFCStatus());
    }

    @Test
    public void wittkoppOpensThroughATelegramAndReadsTheAck() throws Exception {
        SolmeriaDevice witt = device("Witt 000501", SECRET);
        WittkoppPeripheral peripheral = authenticated(WittkoppPeripheral.class, "4CE2F1000501", SECRET);

        Result open = new Result();
        peripheral.openAutocloseCallback(open);
        until(() -> open.ok != null);

        assertTrue(open.ok);
        assertArrayEquals(new byte[]{(byte) 0xB0, (byte) 0xB0, (byte) 0xFF, 0x02, 0x05, (byte) 0xA0, (byte) 0xA5, 0x03}, witt.commands.get(2));
    }

    @Test
    public void wittkoppReadsItsSettingsAndStatusAndReportsARefusal() throws Exception {
        SolmeriaDevice witt = device("Witt 000502", SECRET);
        // Set before connecting, so the status request reads it: its 25 and 8 return as remaining
        // times, and its first byte is what gives TimeDelayRunning below.
        witt.wittStatus = new byte[]{0x20, 25, 8};
        WittkoppPeripheral peripheral = authenticated(WittkoppPeripheral.class, "4CE2F1000502", SECRET);

        Result delay = new Result(), autoclose = new Result(), status = new Result(), refused = new Result();
        // Each request waits for its own callback before the next starts, so only one is pending
        // at a time.
        peripheral.readTimeDelayConfigurationCallback(delay);
        until(() -> delay.ok != null);
        peripheral.readAutocloseTimeCallback(autoclose);
        until(() -> autoclose.ok != null);
        peripheral.requestLockStatusCallback(status);
        until(() -> status.ok != null);
        assertTrue(delay.ok && autoclose.ok && status.ok);
        // The test never sets 30, 10 and 5, so they come from the SolmeriaDevice's own values.
        assertEquals(Arrays.asList(30, 10, 5), Arrays.asList(peripheral.timeDelay, peripheral.openingWindow, peripheral.autocloseTime));
        assertEquals(WittkoppPeripheral.LockStatus.TimeDelayRunning, peripheral.lockStatus);
        assertEquals(Arrays.asList(25, 8), Arrays.asList(peripheral.timeDelayRemainingTime, peripheral.openingWindowRemainingTime));

        witt.wittError = (byte) 0xF3; // blocked
        peripheral.requestLockStatusCallback(refused);
        until(() -> refused.ok != null);
        assertFalse(refused.ok);
        // The refusal arrives as ok false, with an exception whose message is the text for that
        // error byte.
        assertEquals("Blocked by external signal", refused.exception.getMessage());
    }

    @Test
    public void waitingForAnEventCallsBackOnceWithIt() throws Exception {
        device("Parkey 000103", null);
        PPLDiscoveredPeripheral peripheral = manager.getOrRestorePeripheralWithBtcode("4CE2F1000103");
        // A CopyOnWriteArrayList, so that adds from another thread and the reads here don't
        // conflict.
        List<PCM> events = new CopyOnWriteArrayList<>();
        // An event saved before the wait is expected to satisfy it; the 2 s sleep leaves time for
        // a second delivery, which would make the size 2.
        peripheral.saveCallback(new PCM(peripheral.device, null, null, null, PPLBasePeripheral.kDidConnectPeripheral));
        peripheral.waitForDelegateCallback(PPLBasePeripheral.kDidConnectPeripheral, 1, events::add);
        Thread.sleep(2000);

        assertEquals(1, events.size());
        assertEquals(PPLBasePeripheral.kDidConnectPeripheral, events.get(0).PCMName);
    }

    @Test
    public void otauSendsTheImageFileWithTheDevicesKeysToItsLastBlock() throws Exception {
        SolmeriaDevice gate = device("Parkey 000601", null);
        byte[] iRoot = new byte[16], eRoot = new byte[16];
        Arrays.fill(iRoot, (byte) 0x11);
        Arrays.fill(eRoot, (byte) 0x12);
        // The device's CS block gets the two roots at offsets 8 and 24, the OFFSET values given
        // for IDs 17 and 18 in the JSON below.
        System.arraycopy(iRoot, 0, gate.csBlock, 8, 16);
        System.arraycopy(eRoot, 0, gate.csBlock, 24, 16);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gate.img");
        FileOutputStream out = new FileOutputStream(file);
        // The file is written with a zero address, trim 0 and zero roots, so the final comparison
        // shows that the device's own values were put in.
        out.write(image(new byte[6], (byte) 0, new byte[16], new byte[16]));
        out.close();

        PPLDiscoveredPeripheral peripheral = manager.getOrRestorePeripheralWithBtcode("4CE2F1000601");
        Result auth = new Result();
        peripheral.connectCallback(null, auth);
        until(() -> auth.ok != null);
        peripheral.initOTAU();
        // IDs 17 and 18 are the same numbers image() writes in its config entries.
        assertTrue(peripheral.parseCsKeyJson(new ByteArrayInputStream(("{PSKEY_DATABASE:{PSKEYS:[{BUILD_ID:'78',PSKEY:["
                + "{ID:'17',OFFSET:8,LENGTH:8},{ID:'18',OFFSET:24,LENGTH:8}]}]}}").getBytes())));
        Otau otau = new Otau();
        peripheral.OTAUDelegate = otau;
        peripheral.startOTAU(file.getPath(), false);
        until(() -> otau.message != null);

        assertEquals("Success: Application Update", otau.message);
        assertNull(otau.error);
        assertEquals(100, otau.progress, 0);
        // The received image has to equal the file with the device's BD address, crystal trim and
        // both roots in their places.
        assertArrayEquals(image(gate.bdAddress, gate.crystalTrim, iRoot, eRoot), gate.image.toByteArray());
    }

    /** An image: CS config (BD address, crystal trim, identity and encryption roots), then 42 bytes of application. */
    private static byte[] image(byte[] address, byte trim, byte[] iRoot, byte[] eRoot) {
        // Layout of the 100 bytes: config at 0 to 21 with the trim at 16, address over 6 to 11,
        // identity root at 22 to 37, bytes 38 and 40 set to 18 and 8, encryption root at 42 to 57,
        // and 58 to 99 each holding its own index.
        byte[] image = new byte[100];
        byte[] config = {28, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, trim, 0, 17, 0, 8, 0};
        System.arraycopy(config, 0, image, 0, config.length);
        System.arraycopy(address, 0, image, 6, 6);
        System.arraycopy(iRoot, 0, image, 22, 16);
        image[38] = 18;
        image[40] = 8;
        System.arraycopy(eRoot, 0, image, 42, 16);
        for (int i = 58; i < image.length; i++)
            image[i] = (byte) i;
        return image;
    }

    /** The device, and the service bound by BluetoothActivity holding its secret, if any. */
    private SolmeriaDevice device(String name, String secret) throws Exception {
        // The address uses the name's last four digits: "Parkey 000101" gives 4C:E2:F1:00:01:01,
        // whose colon-free form is the btcode 4CE2F1000101; the first two of the six digits never
        // reach it.
        SolmeriaDevice device = new SolmeriaDevice(name, "4C:E2:F1:00:" + name.substring(name.length() - 4, name.length() - 2) + ":" + name.substring(name.length() - 2));
        device.secret = secret;
        device.aes = AES_KEY.equals(secret);
        // setup() runs the activity from create through resume; its manager comes from the bound
        // service, so the test waits until the field is set and initialized.
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        until(() -> activity.manager != null && activity.manager.isInitialized());
        manager = activity.manager;
        return device;
    }

    private <T extends PPLDiscoveredPeripheral> T authenticated(Class<T> type, String btcode, String secret) throws Exception {
        manager.setSecretForBtcode(btcode, secret);
        T peripheral = manager.getOrRestorePeripheralWithBtcode(type, btcode);
        Result auth = new Result();
        peripheral.connectCallback(null, auth);
        until(() -> auth.ok != null);
        assertTrue(auth.ok);
        return peripheral;
    }

    /** Runs the main looper, its clock going on, until the condition holds (20 s at most). */
    static void until(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, so a condition that is never met fails after 20 s instead
        // of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Each round advances the paused main looper's clock by 100 ms and runs what falls
            // due; the short sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    static class Result extends BluetoothResponseCallback {
        volatile Boolean ok;
        Exception exception;

        @Override
        public void callback(boolean ok, Exception exception) {
            // exception is written before the volatile ok, so a reader that sees ok set also sees
            // the exception.
            this.exception = exception;
            this.ok = ok;
        }
    }

    static class Otau implements OTAUDelegate {
        volatile String message;
        volatile Error error;
        volatile float progress;

        /**
         * error is written before the volatile message that the OTAU test polls, so the error is
         * visible once message is.
         */
        public void completed(String message, Error error) {
            this.error = error;
            this.message = message;
        }

        public void didUpdateProgress(float progress) {
            this.progress = progress;
        }

        public void didGetCsKeyValue(byte[] value) {
        }

        public void didChangeMode(boolean boot) {
        }

        public void statusMessage(String message) {
        }

        /**
         * Only error is set here; the OTAU test waits on message, so an error alone ends that wait
         * only at the 20 s limit.
         */
        public void otauError(Error error) {
            this.error = error;
        }

        public void didChangeConnectionState(boolean connected) {
        }

        public void initComplete(int status) {
        }
    }
}
