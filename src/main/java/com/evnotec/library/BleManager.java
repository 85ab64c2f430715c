/*
 * One shared instance keeps a map from device MAC to Link, where each Link is the GATT callback
 * for its connection and routes replies by characteristic UUID string. A caller scans, connects
 * and, once onConnectSuccess has arrived, may call notify and write; before that the request fails
 * at once. Each pending notify or write is stored in its link, and a timeout is posted on the main
 * looper. The GATT reply and the timeout race to remove that entry, and only the one that removes
 * it reports. Scan state is guarded by the instance lock.
 */
package com.evnotec.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.evnotec.library.callback.ConnectCallback;
import com.evnotec.library.callback.NotifyCallback;
import com.evnotec.library.callback.ScanCallback;
import com.evnotec.library.callback.WriteCallback;
import com.evnotec.library.data.BleConnectState;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.data.BleScanState;
import com.evnotec.library.data.BleWriteState;
import com.evnotec.library.exception.OtherException;
import com.evnotec.library.exception.TimeoutException;
import com.evnotec.library.scan.scanrule;
import com.evnotec.library.utils.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facade over Android's Bluetooth LE API: scan, connect, notifications and writes, one link per
 * device address. Link callbacks run on the thread Android delivers the GATT event on, not on the
 * main looper, so a caller that blocks its own thread while it waits for a notification still
 * gets it. A notify or write that gets no answer within the operate timeout fails with a
 * TimeoutException.
 */
public class BleManager {

    /**
     * Bluetooth Client Characteristic Configuration descriptor, looked up on each characteristic
     * by writeCcc; a characteristic without it cannot be switched to notify.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    // Only the timeouts run here.
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC. A later connect to the same address replaces the entry, and from then on
     * link() finds only the newer Link.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Guarded by the instance lock, because the scan callback adds to it on the Bluetooth thread
     * while cancelScan copies it.
     */
    private final List<BleDevice> scanResults = new ArrayList<>();
    private scanrule scanRule = new scanrule.ScanRuleBuilder().build();
    /**
     * Milliseconds that each notify or write waits for its GATT reply before it fails with a
     * TimeoutException.
     */
    private int operateTimeout = 5000;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;

    /**
     * synchronized, so two threads making the first call still get a single instance.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    public void setOperateTimeout(int ms) {
        operateTimeout = ms;
    }

    public void initScanRule(scanrule rule) {
        scanRule = rule;
    }

    // Nothing hands this class a Context; the default adapter needs none.
    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /********************************************************
     *      scan
     ********************************************************/
    public void scan(ScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        // The scanner is null while Bluetooth is off.
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        synchronized (this) {
            // A scan requested while another runs is refused with onScanStarted(false), and the
            // running scan keeps its own callback.
            if (leScanner == null || scanState == BleScanState.STATE_SCANNING) {
                callback.onScanStarted(false);
                return;
            }
            scanState = BleScanState.STATE_SCANNING;
            scanCallback = callback;
            scanner = leScanner;
            // Emptied on each start, so duplicate filtering applies within one scan only.
            scanResults.clear();
        }
        callback.onScanStarted(true);
        leScanner.startScan(leScanCallback);
        // A timeout of 0 or less lets the scan run until cancelScan. Otherwise scanTimeout stops
        // it on the main looper after that many ms.
        if (scanRule.getScanTimeout() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeout());
        }
    }

    public void cancelScan() {
        ScanCallback callback;
        List<BleDevice> found;
        synchronized (this) {
            if (scanState != BleScanState.STATE_SCANNING) {
                return;
            }
            scanState = BleScanState.STATE_IDLE;
            // stopScan runs inside the lock, so no result is added after the state leaves
            // SCANNING; results still in flight see IDLE and return.
            scanner.stopScan(leScanCallback);
            callback = scanCallback;
            // A copy is handed to onScanFinished, so the caller's list is not cleared by the next
            // scan.
            found = new ArrayList<>(scanResults);
        }
        // When the timeout itself called cancelScan, this removal finds nothing, which is
        // harmless.
        handler.removeCallbacks(scanTimeout);
        callback.onScanFinished(found);
    }

    /**
     * Built once, so postDelayed and removeCallbacks get the same Runnable object; a fresh method
     * reference at each site would not match.
     */
    private final Runnable scanTimeout = this::cancelScan;

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // The name comes from the advertisement first and falls back to the device's own name;
            // either may be null.
            String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
            BleDevice bleDevice = new BleDevice(device, name);
            ScanCallback callback;
            boolean isNew = true;
            synchronized (BleManager.this) {
                if (scanState != BleScanState.STATE_SCANNING) {
                    return;
                }
                callback = scanCallback;
                for (BleDevice d : scanResults) {
                    // Devices are compared by MAC. With results A, A, B, onScanFound fires three
                    // times, but only A and B are stored and passed to onScanning.
                    isNew &= !d.getMac().equals(bleDevice.getMac());
                }
                if (isNew) {
                    scanResults.add(bleDevice);
                }
            }
            callback.onScanFound(bleDevice);
            if (isNew) {
                callback.onScanning(bleDevice);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("scan failed: " + errorCode);
            // A failed scan ends through cancelScan, so the caller gets onScanFinished with what
            // was found so far, not an error.
            cancelScan();
        }
    };

    /********************************************************
     *      connection
     ********************************************************/
    public void connect(BleDevice bleDevice, ConnectCallback callback) {
        // The Link is put in the map before connectGatt, so callbacks that arrive during that call
        // already find it.
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        callback.onStartConnect();
        // connectGatt does not use its Context argument.
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(null, scanRule.isAutoConnect(), link);
        // onConnectionStateChange may have stored the gatt already. Otherwise the returned one is
        // kept, so disconnect can reach it.
        if (link.gatt == null) {
            link.gatt = gatt;
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = link(bleDevice);
        if (link != null && link.gatt != null) {
            // Marks the drop as requested; the flag is passed as the first argument of
            // onDisConnected.
            link.activeDisconnect = true;
            link.gatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = link(bleDevice);
        return link != null && link.state == BleConnectState.CONNECT_CONNECTED;
    }

    private Link link(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(bleDevice.getMac());
    }

    private static String key(String uuid) {
        // Parsing and reprinting gives UUID.toString's lower-case form, the same form Link builds
        // from getUuid(). A caller's upper-case UUID therefore still matches. A malformed string
        // throws IllegalArgumentException.
        return UUID.fromString(uuid).toString();
    }

    private BluetoothGattCharacteristic characteristic(Link link, String uuidService, String uuidCharacteristic, int property) {
        // Only a CONNECTED link, which is set after service discovery, can return a
        // characteristic.
        if (link == null || link.state != BleConnectState.CONNECT_CONNECTED) {
            return null;
        }
        BluetoothGattService service = link.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        // Any one bit of the mask is enough, so a write passes with either WRITE or
        // WRITE_NO_RESPONSE.
        return characteristic != null && (characteristic.getProperties() & property) != 0 ? characteristic : null;
    }

    /********************************************************
     *      notify
     ********************************************************/
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, NotifyCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidNotify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (characteristic == null) {
            callback.onNotifyFailure(new OtherException("this characteristic not support notify!"));
            return;
        }
        String key = key(uuidNotify);
        // The callback is registered before notifications are switched on, so values arriving
        // right after the descriptor write reach it. It stays registered until
        // removeNotifyCallback.
        link.notifyCallbacks.put(key, callback);
        Runnable timeout = () -> {
            if (link.pendingNotify.remove(key) != null) {
                callback.onNotifyFailure(new TimeoutException());
            }
        };
        link.pendingNotify.put(key, timeout);
        handler.postDelayed(timeout, operateTimeout);
        // If enabling fails at once, the timeout is withdrawn and failure is reported only if the
        // entry was still there, so this branch and the timeout never both report.
        if (!writeCcc(link, characteristic, true)) {
            handler.removeCallbacks(timeout);
            if (link.pendingNotify.remove(key) != null) {
                callback.onNotifyFailure(new OtherException("gatt setCharacteristicNotification fail"));
            }
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidNotify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (characteristic != null) {
            // Only switches notifications off. The callback stays in notifyCallbacks, and no
            // result is reported.
            writeCcc(link, characteristic, false);
        }
    }

    public void removeNotifyCallback(BleDevice bleDevice, String uuidNotify) {
        Link link = link(bleDevice);
        if (link != null) {
            link.notifyCallbacks.remove(key(uuidNotify));
        }
    }

    // Notifications are switched on the phone and then in the device, by its 0x2902 descriptor.
    private boolean writeCcc(Link link, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        // Locks the link, which is the same lock write uses, so descriptor and characteristic
        // writes on one link are issued one at a time.
        synchronized (link) {
            // A characteristic without the descriptor fails here before anything is changed on the
            // phone.
            if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // true only means the request was queued; the outcome arrives in onDescriptorWrite.
            return link.gatt.writeDescriptor(descriptor);
        }
    }

    /********************************************************
     *      write
     ********************************************************/
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, WriteCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidWrite,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (characteristic == null) {
            callback.onWriteFailure(new OtherException("this characteristic not support write!"));
            return;
        }
        String key = key(uuidWrite);
        PendingWrite pending = new PendingWrite(callback, data);
        pending.timeout = () -> {
            // remove(key, pending) drops the entry only if it is still this write, so a newer
            // write to the same characteristic is not failed by this timeout.
            if (link.pendingWrites.remove(key, pending)) {
                callback.onWriteFailure(new TimeoutException());
            }
        };
        // One write at a time per link: the value set here is the one the stack sends.
        synchronized (link) {
            link.pendingWrites.put(key, pending);
            handler.postDelayed(pending.timeout, operateTimeout);
            characteristic.setValue(data);
            // false means the stack refused the request, for example while another GATT operation
            // is still outstanding, so it fails at once.
            if (!link.gatt.writeCharacteristic(characteristic)) {
                handler.removeCallbacks(pending.timeout);
                if (link.pendingWrites.remove(key, pending)) {
                    callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail"));
                }
            }
        }
    }

    /**
     * The timeout is set after construction because its lambda refers to this object.
     */
    private static class PendingWrite {
        final WriteCallback callback;
        final byte[] data;
        Runnable timeout;

        PendingWrite(WriteCallback callback, byte[] data) {
            this.callback = callback;
            this.data = data;
        }
    }

    /**
     * One GATT client link and the callbacks registered on it.
     */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final ConnectCallback callback;
        /**
         * volatile, because connect and the GATT callbacks set it from different threads.
         */
        volatile BluetoothGatt gatt;
        /**
         * Starts as CONNECTING and becomes CONNECTED after discovery. It ends as FAILURE or
         * DISCONNECT and is never reset; a reconnect makes a new Link.
         */
        volatile BleConnectState state = BleConnectState.CONNECT_CONNECTING;
        volatile boolean activeDisconnect;
        final Map<String, NotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        /**
         * Maps a characteristic key to the timeout of a notify that is waiting for its descriptor
         * write.
         */
        final Map<String, Runnable> pendingNotify = new ConcurrentHashMap<>();
        final Map<String, PendingWrite> pendingWrites = new ConcurrentHashMap<>();

        Link(BleDevice device, ConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Taken from the callback, which may arrive before connectGatt has returned in
            // connect.
            this.gatt = gatt;
            BleLog.i("connection state " + newState + ", status " + status + ": " + device.getMac());
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The connection counts only after services are found, and a refusal to start
                // discovery is treated as a failed connect.
                if (!gatt.discoverServices()) {
                    fail(gatt, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A drop before discovery finishes is a connect failure and a drop after it is a
                // disconnect. In FAILURE or DISCONNECT nothing is reported again.
                if (state == BleConnectState.CONNECT_CONNECTING) {
                    fail(gatt, status);
                } else if (state == BleConnectState.CONNECT_CONNECTED) {
                    // Reported once, however often the stack repeats it.
                    state = BleConnectState.CONNECT_DISCONNECT;
                    links.remove(device.getMac(), this);
                    callback.onDisConnected(activeDisconnect, device, gatt, status);
                }
            }
        }

        /**
         * remove(mac, this) leaves a newer Link for the same address in place. close releases the
         * GATT client before the caller hears of the failure.
         */
        private void fail(BluetoothGatt gatt, int status) {
            state = BleConnectState.CONNECT_FAILURE;
            links.remove(device.getMac(), this);
            gatt.close();
            callback.onConnectFail(device, new OtherException("GATT connect failed, status " + status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery result that arrives after the link has already failed or connected is
            // also treated as failure, which closes the gatt.
            if (status != BluetoothGatt.GATT_SUCCESS || state != BleConnectState.CONNECT_CONNECTING) {
                fail(gatt, status);
                return;
            }
            state = BleConnectState.CONNECT_CONNECTED;
            callback.onConnectSuccess(device, gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // UUID.toString gives the same form as key(), so this finds the entries that notify
            // made.
            String key = descriptor.getCharacteristic().getUuid().toString();
            Runnable timeout = pendingNotify.remove(key);
            NotifyCallback notifyCallback = notifyCallbacks.get(key);
            // Nothing is reported if the notify already timed out or its callback was removed.
            // Descriptor writes from stopNotify have no entry and are ignored here.
            if (timeout == null || notifyCallback == null) {
                return;
            }
            handler.removeCallbacks(timeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallback.onNotifyFailure(new OtherException("gatt writeDescriptor fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The reply is matched by characteristic UUID only, so it completes whichever write is
            // pending under that key.
            PendingWrite pending = pendingWrites.remove(characteristic.getUuid().toString());
            if (pending == null) {
                return;
            }
            handler.removeCallbacks(pending.timeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Both state arguments are DATA_WRITE_SINGLE, because write sends the data in one
                // request and never splits it.
                pending.callback.onWriteSuccess(BleWriteState.DATA_WRITE_SINGLE, BleWriteState.DATA_WRITE_SINGLE, pending.data);
            } else {
                pending.callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            NotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid().toString());
            if (notifyCallback != null) {
                // Values for a characteristic with no registered callback are dropped.
                notifyCallback.onNotify(characteristic.getValue());
            }
        }
    }
}
