/*
 * Runs one ticket hand-off cycle after another on a private HandlerThread: scan, connect, find the
 * ticket characteristic, write, report, then post the next scan. Call startBackgroundHandler
 * before startScanTicket, and call setData first, because scan results are ignored while data is
 * null. The instance lock guards the scanning flag and the gatt connection, which together keep at
 * most one scan or connection alive. Scanner and GATT callbacks can run on other threads, and
 * every path out of a connection ends in finish, which closes it and schedules the next scan
 * unless stopEverything has already run.
 */
package com.veldavik.mobile.blue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.veldavik.mobile.pplibrary.utils.StringTranslator;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Hands the rider's ticket to a Bluetooth LE validator: scans for a validator advertising the
 * ticket service, connects to the first one heard at or above the RSSI threshold and writes the
 * ticket data to its ticket characteristic. Then it scans again after the given interval. The work
 * runs on a background thread; each status text goes to phoneHandler as a message whose obj is the
 * translated string.
 */
@SuppressLint("MissingPermission")
public class BLuEHelper {

    /**
     * The validator must advertise this service and expose this characteristic under it, or the
     * scan filter and the lookup in onServicesDiscovered find nothing.
     */
    private static final UUID TICKET_SERVICE_UUID = UUID.fromString("6e2f0a10-3c1b-4d5e-9b7a-5a1c2e3f4b01");
    private static final UUID TICKET_CHARACTERISTIC_UUID = UUID.fromString("6e2f0a11-3c1b-4d5e-9b7a-5a1c2e3f4b01");

    private final Activity activity;
    private final Handler phoneHandler;
    private final StringTranslator stringTranslator;
    private final int scanAgainInterval;
    /**
     * Null when the system has no BluetoothManager; isBluetoothEnabled and scan both treat that as
     * no Bluetooth.
     */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Created together in startBackgroundHandler and cleared together in stopEverything; a null
     * backgroundHandler means the helper is stopped.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private String data;
    /**
     * Compared with each result's RSSI: a result at -80 is skipped, one at -65 is taken.
     */
    private int rssiThreshold = -70;
    /**
     * True from a successful startScan until stopScan or a scan failure; scan refuses to start a
     * second scan while it is set.
     */
    private boolean scanning = false;

    public BLuEHelper(Activity activity, Handler phoneHandler, StringTranslator stringTranslator, int scanAgainInterval) {
        this.activity = activity;
        this.phoneHandler = phoneHandler;
        this.stringTranslator = stringTranslator;
        this.scanAgainInterval = scanAgainInterval;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * False when the device has no Bluetooth.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Validators heard weaker than this (in dBm, e.g. -70) are ignored.
     */
    public void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    /**
     * Only the first call creates the thread; later calls keep it.
     */
    public synchronized void startBackgroundHandler() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("BLuEHelper");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Does nothing until the background handler is started.
     */
    public synchronized void startScanTicket() {
        if (backgroundHandler != null) {
            // Posting moves the scan onto the background thread, whatever thread calls this.
            backgroundHandler.post(this::scan);
        }
    }

    /**
     * Stops scanning, drops any validator connection and ends the background thread.
     */
    public synchronized void stopEverything() {
        if (backgroundThread == null) {
            return;
        }
        // Drops pending scans, including a delayed rescan from finish, before the thread is quit.
        backgroundHandler.removeCallbacksAndMessages(null);
        stopScan();
        closeGatt();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        report(R.string.transit_blue_stop_scanning);
    }

    private synchronized void scan() {
        // The backgroundHandler check stops a scan that was already queued when stopEverything ran
        // from starting afterwards; the other two checks stop a second cycle from starting over a
        // running one.
        if (scanning || gatt != null || backgroundHandler == null) {
            return;
        }
        // Checking isEnabled first covers both a missing adapter and Bluetooth switched off.
        scanner = isBluetoothEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            report(R.string.transit_blue_not_supported);
            return;
        }
        // Only advertisers of the ticket service reach scanCallback, so onScanResult needs no
        // service check.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(TICKET_SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            // Set only once startScan has returned without throwing.
            scanning = true;
            report(R.string.transit_blue_scanning);
        } catch (SecurityException e) {
            report(R.string.transit_blue_not_supported);
        }
    }

    private synchronized void stopScan() {
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // Bluetooth went off or the permission was withdrawn; the scan is gone either way.
            }
        }
        // Cleared even when the stop call threw, so the next scan is not refused.
        scanning = false;
    }

    private synchronized void closeGatt() {
        if (gatt != null) {
            gatt.close();
            // Clearing the reference lets scan and onScanResult accept a new cycle.
            gatt = null;
        }
    }

    /**
     * Reports the outcome and scans again after the interval.
     */
    private synchronized void finish(int resId) {
        closeGatt();
        report(resId);
        if (backgroundHandler != null) {
            // postDelayed takes milliseconds, so scanAgainInterval is a delay in milliseconds.
            backgroundHandler.postDelayed(this::scan, scanAgainInterval);
        }
    }

    private void report(int resId) {
        // The message's what is 0 and its obj is the translated text.
        phoneHandler.obtainMessage(0, stringTranslator.translate(resId)).sendToTarget();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BLuEHelper.this) {
                if (!scanning || gatt != null || data == null || result.getRssi() < rssiThreshold) {
                    return;
                }
                // Stopping before connecting, inside the same lock that sets gatt, keeps later
                // results from opening a second connection.
                stopScan();
                // autoConnect is false, so this is a direct connection attempt to the device just
                // heard.
                gatt = result.getDevice().connectGatt(activity, false, gattCallback);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (BLuEHelper.this) {
                // Cleared so the rescan that finish posts is not refused by scan's guard.
                scanning = false;
                finish(R.string.transit_blue_scan_failure);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
            // Service discovery follows a good connection, and its result arrives in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connection.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect at any stage, including a failed connect, ends this cycle as a
                // failure and schedules the next scan.
                finish(R.string.transit_blue_scan_failure);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? connection.getService(TICKET_SERVICE_UUID) : null;
            BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(TICKET_CHARACTERISTIC_UUID) : null;
            // Read once, so a concurrent setData cannot change the value between the null check
            // and the write.
            String ticket = data;
            if (characteristic == null || ticket == null) {
                finish(R.string.transit_blue_scan_failure);
                return;
            }
            characteristic.setValue(ticket.getBytes(StandardCharsets.UTF_8));
            // When the write cannot be started, onCharacteristicWrite will not follow, so the
            // cycle is finished here.
            if (!connection.writeCharacteristic(characteristic)) {
                finish(R.string.transit_blue_scan_failure);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
            // Either way the connection closes and the next scan is scheduled.
            finish(status == BluetoothGatt.GATT_SUCCESS ? R.string.transit_blue_scan_success : R.string.transit_blue_scan_failure);
        }
    };
}
