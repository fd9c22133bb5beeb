/*
 * Checks three parts of PPLCentralManager under Robolectric: the secret store keyed by btcode, how
 * btcodes map to addresses and peripheral types, and how raw scan callbacks become discovered
 * peripherals. Each test gets its service from manager(), which records the controller so the
 * @After step can unbind it. A second service built without initialize reads the same persisted
 * store as the first, which is how the tests tell saved secrets from per-instance ones. Device
 * objects are created before the lookups or scan callbacks that name their addresses.
 */
package com.solmeria.passepartout.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.ParkeyPeripheral;
import com.solmeria.passepartout.peripherals.UlockPeripheral;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptionsBuilder;
import com.solmeria.passepartout.utils.AdvertiseRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubdevices.SolmeriaDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The central manager's rules: the secrets keychain, btcodes and addresses, scan results. */
@RunWith(RobolectricTestRunner.class)
public class CentralManagerRulesTest {

    /**
     * Set by each manager() call and read by stopScanner. Services built directly, such as "later"
     * in the keychain test, are not held here and are not unbound.
     */
    private ServiceController<PPLCentralManager> controller;

    private PPLCentralManager manager() {
        controller = Robolectric.buildService(PPLCentralManager.class).create();
        PPLCentralManager manager = controller.get();
        // Auto scan, connect and authenticate are off, so nothing starts until a test calls it.
        // The root 4CE2F1 is what extractBtcodeFrom puts in front of a name's trailing digits:
        // "... 000201" gives 4CE2F1000201. initialize must return true, or every test fails here.
        assertTrue(manager.initialize(new PPLCentralManagerOptionsBuilder().setDeviceIdentifiers("Parkey").setBtcodeRoot("4CE2F1")
                .setAutoScan(false).setAutoConnect(false).setAutoAuthenticate(false).build()));
        return manager;
    }

    @After
    public void stopScanner() {
        controller.unbind();
    }

    @Test
    public void keychainKeepsOneSecretPerBtcodeAcrossStartsTemporaryOnesFirst() {
        PPLCentralManager manager = manager();
        assertFalse(manager.hasSecretForBtcode("4CE2F1000101"));
        assertTrue(manager.setSecretForBtcode("4CE2F1000101", "AA"));
        manager.setSecretForBtcode("4CE2F1000102", "BB");
        manager.setSecretForBtcode("4CE2F1000103", "");

        // Never initialized, yet it sees "AA": the secret was written to shared storage, not kept
        // on the first instance.
        PPLCentralManager later = Robolectric.buildService(PPLCentralManager.class).create().get();
        assertEquals("AA", later.secretForBtcode("4CE2F1000101"));
        assertFalse(later.hasSecretForBtcode("4CE2F1000103"));
        manager.setTemporarySecretForBtcode("4CE2F1000101", "TT");
        assertEquals("TT", manager.secretForBtcode("4CE2F1000101"));
        assertEquals("AA", later.secretForBtcode("4CE2F1000101"));
        // Removal through one instance shows in the other and leaves the other btcodes in place.
        manager.removeSecretForBtcode("4CE2F1000102");
        assertNull(later.secretForBtcode("4CE2F1000102"));
        assertEquals("AA", later.secretForBtcode("4CE2F1000101"));
        manager.removeAllSecrets();
        assertFalse(later.hasSecretForBtcode("4CE2F1000101"));
        assertEquals("TT", manager.secretForBtcode("4CE2F1000101"));

        // an unreadable keychain gives no secret and takes none
        RuntimeEnvironment.getApplication().getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE)
                .edit().putString("keychain", "{broken").commit();
        // With malformed JSON under the keychain key, allSecrets gives null rather than an empty
        // result, and writes fail instead of replacing the broken value.
        assertNull(later.allSecrets());
        assertFalse(later.setSecretForBtcode("4CE2F1000101", "AA"));
        assertFalse(later.hasSecretForBtcode("4CE2F1000101"));
    }

    @Test
    public void btcodesGiveAddressesAndPeripheralsOfTheDeviceNamesType() {
        PPLCentralManager manager = manager();
        // A 12-character code gets a colon after every two characters. An address passes through
        // unchanged. A 10-character code gives null.
        assertEquals("4C:E2:F1:00:02:01", PPLDiscoveredPeripheral.addressFromBtcode("4CE2F1000201"));
        assertEquals("4C:E2:F1:00:02:01", PPLDiscoveredPeripheral.addressFromBtcode("4C:E2:F1:00:02:01"));
        assertNull(PPLDiscoveredPeripheral.addressFromBtcode("4CE2F10002"));
        // The trailing six digits of the name follow the configured root; a four-digit name gives
        // null.
        assertEquals("4CE2F1000201", manager.extractBtcodeFrom("Parkey 1.2 000201"));
        assertNull(manager.extractBtcodeFrom("0201"));
        // The asserted values fit major*10000+minor written as six hex digits: 11*10000+120 =
        // 110120 = 0x01AE28, and reading it back gives 110120/10000 = 11 and 110120%10000 = 120.
        assertEquals("01AE28", PPLCentralManager.halfBtcodeWithMajorMinor(11, 120));
        assertEquals(11, PPLCentralManager.majorValueWithString("4CE2F101AE28"));
        assertEquals(120, PPLCentralManager.minorValueWithString("01AE28"));
        // A string too short to hold six hex digits gives 0 rather than throwing.
        assertEquals(0, PPLCentralManager.majorValueWithString("01AE2"));

        // The peripheral subclass follows the device name's first word, not the identifiers passed
        // to initialize, which name only the other type.
        new SolmeriaDevice("Ulock 000201", "4C:E2:F1:00:02:01");
        PPLDiscoveredPeripheral ulock = manager.getOrRestorePeripheralWithBtcode("4CE2F1000201");
        assertTrue(ulock instanceof UlockPeripheral);
        assertEquals("4C:E2:F1:00:02:01", ulock.device.getAddress());
        // Looking up by the colon form returns the same object, so both spellings reach one cached
        // entry.
        assertSame(ulock, manager.getOrRestorePeripheralWithBtcode("4C:E2:F1:00:02:01"));

        // a device seen at an address of its own is found again by it
        new SolmeriaDevice("Parkey 000102", "00:11:22:33:44:55");
        // This overload looks up a btcode at an address that does not spell it. Afterwards the
        // btcode alone finds the same peripheral, and a repeat call does not create another.
        PPLDiscoveredPeripheral gate = manager.getOrRestorePeripheralWithBtcode(PPLDiscoveredPeripheral.class, "4CE2F1000102", "00:11:22:33:44:55");
        assertTrue(gate instanceof ParkeyPeripheral);
        assertSame(gate, manager.getOrRestorePeripheralWithBtcode("4CE2F1000102"));
        assertSame(gate, manager.getOrRestorePeripheralWithBtcode(PPLDiscoveredPeripheral.class, "4CE2F1000102", "00:11:22:33:44:55"));

        new SolmeriaDevice("Gate 000103", "4C:E2:F1:00:01:03");
        // A name whose first word matches no peripheral type gives null.
        assertNull(manager.getOrRestorePeripheralWithBtcode("4CE2F1000103"));
    }

    @Test
    public void scanResultsFindPeripheralsByAdvertisedOrDeviceName() {
        PPLCentralManager manager = manager();
        // Length-prefixed AD structures: {2,1,6} is a 2-byte flags entry. {20,9} opens a 20-byte
        // complete-local-name entry: the type byte plus 19 name bytes, filling indices 4 to 23.
        byte[] name = "Parkey 1.2   000101".getBytes();
        byte[] record = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 20, 9}, 0, record, 0, 5);
        System.arraycopy(name, 0, record, 5, 19);
        // Length 9 at index 24 would need bytes up to index 33 of a 30-byte array.
        record[24] = 9; // runs past the end: not a record
        List<AdvertiseRecord> records = manager.parseScanRecord(record);
        assertEquals(2, records.size());
        assertNull(records.get(0).localName());
        assertEquals(new String(name), records.get(1).localName());
        assertTrue(manager.parseScanRecord(null).isEmpty());
        assertEquals(1, manager.parseScanRecord(new byte[]{2, 1, 6, 0, 9, 9}).size());

        // The first device's own name has no digits, so its btcode must come from the record's
        // local name. The second has no record and is named by its device name. The third's type
        // is not among the initialized identifiers.
        SolmeriaDevice advertised = new SolmeriaDevice("Parkey", "4C:E2:F1:00:01:01");
        SolmeriaDevice named = new SolmeriaDevice("Parkey 2.0 000102", "4C:E2:F1:00:01:02");
        SolmeriaDevice other = new SolmeriaDevice("Ulock 000103", "4C:E2:F1:00:01:03");
        manager.startScan();
        // Assumes startScan registered exactly one LE scan callback.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(advertised.device, -60, record);
        scan.onLeScan(advertised.device, -70, record);
        scan.onLeScan(named.device, -50, null);
        scan.onLeScan(other.device, -50, null);

        // Only the two matching devices, in arrival order; the third is ignored.
        assertEquals(Arrays.asList("4CE2F1000101", "4CE2F1000102"), manager.discoveredBtcodes);
        PPLDiscoveredPeripheral first = manager.discoveredPeripherals.get(0);
        // The version comes from the "1.2" in the advertised name.
        assertEquals(1.2f, first.firmwareVersion, 0);
        assertEquals(-60, first.rssi); // a result within the refresh period updates nothing
        assertEquals(2.0f, manager.discoveredPeripherals.get(1).firmwareVersion, 0);
        List<String> discovered = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (PPLCentralManager.ACTION_DISCOVERED_PERIPHERAL.equals(intent.getAction()))
                discovered.add(intent.getStringExtra(PPLCentralManager.ACTION_GATT_ADDRESS_EXTRA)
                        + intent.getBooleanExtra(PPLCentralManager.ACTION_NEW_PERIPHERAL_EXTRA, false));
        assertEquals(Arrays.asList("4CE2F1000101true", "4CE2F1000102true"), discovered);
    }
}
