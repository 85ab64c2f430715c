/*
 * Runs one Bluetooth LE connection and the byte protocol spoken over it, as a foreground Android
 * Service that clients drive through EventBus events rather than binder calls. onServiceEvent
 * receives each request on a background thread and usually stops the 300 ms heartbeat task first.
 * It then runs a blocking exchange: sendBytes writes a frame, and readResponse waits for the next
 * packet that the notify callbacks put into the shared PacketBuffer. The result goes out as
 * another event and the heartbeat restarts. Longer jobs, such as reading the four targets' info or
 * flashing a list of firmware images, move forward by reposting their own event with the next
 * index. State such as currentMode, channel, retryCount, parameterBuf and the Infomation records
 * is shared by the event thread, the HandlerThread that runs the heartbeat and monitor tasks, and
 * the BLE callbacks.
 */
package com.evnotec.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.SparseArray;

import com.evnotec.library.callback.ConnectCallback;
import com.evnotec.library.callback.NotifyCallback;
import com.evnotec.library.callback.ScanCallback;
import com.evnotec.library.callback.WriteCallback;
import com.evnotec.library.scan.scanrule;
import com.evnotec.library.bean.Firmware;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.exception.BleException;
import com.evnotec.library.help.ByteUtils;
import com.evnotec.library.help.Common;
import com.evnotec.library.help.CrcUtil;
import com.evnotec.library.help.FileLogger;
import com.evnotec.library.help.GetInfo;
import com.evnotec.library.help.Mileage;
import com.evnotec.library.help.PacketBuffer;
import com.evnotec.library.help.StaticDatas;
import com.evnotec.library.utils.BootloaderDatabase;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Work runs on several threads: EventBus delivers onServiceEvent in background mode, the
 * HandlerThread made in onCreate runs CommandTask, MonitorTask and posted lambdas one at a time,
 * ConnectThread starts the connection, and the BLE library calls the scan, connect, notify and
 * write callbacks. readResponse takes whatever packet arrives next, so only one exchange may be in
 * flight; that is why most requests stop the heartbeat before they talk to the device.
 */
public class EvnotecService extends Service{
    private static final String tag = "EvnotecService";
    /**
     * The binder declares no methods, so binding only hands out a token; all requests and replies
     * travel as events.
     */
    private class LocalBinder extends Binder {
    }
    /**
     * Static, so every instance of the service shares one wake lock. It is non-null from
     * acquireWakeLock until releaseWakeLock succeeds.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Limit on consecutive failures in readDataFrames and sendFrames. S_CHANGE_MODE also compares
     * retryCount with it before posting S_BLE_FAIL.
     */
    private static int retryLimit = 5;
    private BleManager bleManager;
    private StaticDatas staticDatas;
    private PacketBuffer dataBuffer;
    /**
     * Set by S_BLE_CONNECT before connecting and cleared by the disconnect and fail handlers.
     * Every send first checks that it is non-null and connected.
     */
    private BleDevice connectedDevice;
    private BootloaderDatabase firmwareManager;
    private Handler handler;
    private Looper looper;
    /**
     * These static tasks outlive a single service instance, which is why onDestroy sets both to
     * null. stopCommandLoop and stopMonitor also discard them, so the next start creates a fresh
     * one.
     */
    private static CommandTask commandTask;
    private static MonitorTask monitorTask;
    /**
     * Guards startScan and stopScan against repeated calls. It is reset to false whenever
     * Bluetooth is found to be off.
     */
    private boolean scanning = false;
    /**
     * True from S_BLE_CONNECT until onConnectSuccess. While it is set, the end of a scan starts
     * the deferred connection in onScanFinished.
     */
    private boolean connectPending = false;
    /**
     * A paused flag makes its task skip the exchange but keep rescheduling; a stopped flag makes
     * it return without rescheduling. stopCommandLoop and stopMonitor set both flags, and the
     * start methods clear both.
     */
    private boolean commandPaused = false;
    private boolean monitorPaused = false;
    private boolean commandStopped = false;
    private boolean monitorStopped = false;
    /**
     * Result of the last single info read in obtainInfo. It is cleared when a parameter read
     * fails, the link fails, or a mode change or info chain starts.
     */
    private boolean infoReady = false;
    /**
     * Set by S_UPDATE_FIRMWARE_LIST once the device is in the image's mode. runFirmwareUpdate will
     * not flash while it is false.
     */
    boolean updateModeReady = false;
    /**
     * Filled by readInfomation according to the command and currentMode. With 0xb4, appInfo and
     * bootInfo refer to the same object.
     */
    private Infomation appInfo, bootInfo, remoteInfo, esc1Info, esc2Info;
    private boolean limitUnlocked = false;
    /**
     * Index order follows the infoList built in obtainAllInfo: 0 remoteInfo, 1 esc1Info, 2
     * esc2Info, 3 appInfo. firmwareNeeded uses the same order.
     */
    private boolean[] infoObtained = new boolean[4];
    /**
     * Set per target by S_UPDATE_GET_NEW when the database lists a different version, or all at
     * once by S_UPDATE_FIRMWARE_FORCE. S_UPDATE_FIRMWARE_ALL flashes only targets marked here
     * whose info was also read.
     */
    private boolean[] firmwareNeeded = new boolean[4];
    /**
     * Copy of the last frame sent, so resendLast repeats it even if the caller reuses its array.
     */
    private byte[] lastSentData;
    /**
     * 0x99 means no mode is known yet. The value picks the heartbeat frame, the reply check, the
     * info command and the record S_GET_INFO returns. checkHeartbeat can change it to 0x98 on its
     * own.
     */
    private byte currentMode = (byte) 0x99;
    /**
     * Chosen by obtainInfo from currentMode, starting at 0xb4.
     */
    private byte infoCmd = (byte) 0xB4;
    /**
     * Reply and closing commands used by sendFrames. updateFirmware sets all three for each target
     * type before sending, and the defaults match type 0.
     */
    private byte ackCmd = 0x12, finalCmd = 0x19, finalAckCmd = 0x15;
    /**
     * sentCount and totalCount span a whole batch of images, so progress runs across all of them.
     * totalCount counts only whole 16-byte blocks: a 100-byte image adds 6 to it, while
     * sendFirmwareData sends 7 blocks. finishedCount counts the images flashed so far.
     */
    private int sentCount, totalCount, finishedCount;
    /**
     * Local copy of the device's parameter table. readDataFrames with 0x74 writes block n at
     * offset n * 16. Parameters are addressed by absolute offset, for example 148 to 200 for the
     * saved set and 203 to 207 for the mileage field.
     */
    private byte[] parameterBuf = new byte[0xFFFF];
    /**
     * readInfomation replaces this with a fresh zeroed array before each read, so text from an
     * earlier target cannot remain in the 80 bytes it decodes.
     */
    private byte[] infoBuf = new byte[0xFFFF];
    /**
     * Flashing queue. Each Firmware's id equals its position, which runFirmwareUpdate relies on
     * when it posts id + 1 for the next image.
     */
    private List<Firmware> firmwareList;
    /**
     * sendBytes picks the write characteristic from this value, and both periodic tasks exchange
     * frames only while it is 0.
     */
    private int channel = 0; // 0: Data channel enabled, 1: CMD channel enabled
    /**
     * Shared by readDataFrames, sendFrames, S_CHANGE_MODE, ConnectThread and CommandTask. Each
     * loop resets it when it starts, so one loop's count can be reset or added to by another.
     */
    private int retryCount = 0;
    /**
     * Base wait in milliseconds for one reply. Frame reads use twice this value, and saveCheck
     * adds 1000.
     */
    private long timeoutMs = 500;
    private ConnectThread connectThread;
    private EventBus eventBus = EventBus.getDefault();

    // NTC resistance lookup table used by calcTemp
    private int[] ntcTableHigh = {
            267716,253109,239401,226529,214439,203076,192394,182346,172892,163992,
            155610,147713,140270,133252,126632,120385,114488,108918,103656,98684,
            93982,89535,85327,81345,77574,74003,70619,67411,64370,61485,
            58748,56150,53683,51341,49115,47000,44989,43077,41258,39527,
            37879,36310,34816,33393,32036,30743,29510,28333,27211,26140,
            25118,24142,23209,22318,21467,20653,19875,19130,18418,17737,
            17085,16460,15862,15290,14741,14215,13711,13227,12764,12319,
            11893,11483,11090,10713,10351,10002,9668,9347,9038,8741,
            8455,8180,7916,7662,7417,7182,6955,6737,6526,6324,
            6128,5940,5759,5584,5415,5253,5096,4945,4799,4658,
            4522,4390,4263,4141,4022,3908,3797,3690,3587,3487,
            3391,3297,3207,3120,3035,2953,2874,2797,2723,2651,
            2581,2514,2448,2385,2324,2264,2206,2150,2096,2043,
            1992,1943,1895,1848,1803,1759,1716,1675,1635,1596,
            1558,1521,1485,1450,1417,1384,1352,1321,1291,1261,
            1233,1205,1178,1152,1126,1101,1077,1053,1030,1008,
            986,965,944,924,905,886,867,849,831,814,
            797,781,765,749,734,719,705,691,677,664,651,638,
            625,613,601,590,578,567,557,546,536,526,516,506,497,
            488,479,470,461,453,445,437,429,421,414,407,399,392,
            386,379,372
    };

    // NTC resistance lookup table used by calcTempAlt
    private int[] ntcTableLow = {
            56961,53853,50936,48198,45625,43208,40935,38797,36785,34892,
            33109,31428,29845,28352,26943,25614,24359,23174,22055,20997,
            19996,19050,18155,17307,16505,15745,15025,14343,13696,13082,
            12500,11947,11422,10924,10450,10000,9572,9165,8778,8410,
            8059,7726,7408,7105,6816,6541,6279,6028,5790,5562,
            5344,5137,4938,4749,4567,4394,4229,4070,3919,3774,
            3635,3502,3375,3253,3136,3024,2917,2814,2716,2621,
            2530,2443,2360,2279,2202,2128,2057,1989,1923,1860,
            1799,1741,1684,1630,1578,1528,1480,1433,1389,1345,
            1304,1264,1225,1188,1152,1118,1084,1052,1021,991,
            962,934,907,881,856,831,808,785,763,742,
            721,702,682,664,646,628,611,595,579,564,
            549,535,521,507,494,482,469,458,446,435,
            424,413,403,393,384,374,365,356,348,340,
            331,324,316,309,301,294,288,281,275,268,
            262,256,251,245,240,234,229,224,219,214,
            210,205,201,197,192,188,184,181,177,173,
            170,166,163,159,156,153,150,147,144,141,
            138,136,133,130,128,125,123,121,118,116,
            114,112,110,108,106,104,102,100,98,96,
            95,93,91,90,88,87,85,84,82,81,79};

    // Preset parameter blocks written to addresses 153..193, first byte is the preset number
    private static final byte[] MODE_PARAMETERS_0 = {
            0, 24, 81, 40, 97, 60, 90, 79, -30, 16, -52, 24, 56, 32, 8, 39, -40, 33, -104, 48, 112,
            64, 16, 79, -80, 10, 0, 15, 0, 20, 0, 20, 0, 10, 0, 10, 0, 10, 0, 20, 0};
    /**
     * Same 41-byte layout as MODE_PARAMETERS_0, so copying a preset into parameterBuf at 153 fills
     * offsets 153 to 193 and stops just before 194.
     */
    private static final byte[] MODE_PARAMETERS_1 = {
            1, 24, 81, 40, 97, 60, 90, 79, -30, 6, 14, 9, -80, 13, 82, 19, 96, 15, 36, 17, -120,
            33, 120, 40, -92, 10, 0, 15, 0, 20, 0, 20, 0, 10, 0, 10, 0, 10, 0, 20, 0};
    /**
     * S_CACHE_PARAMETER copies preset n for the value n (0, 1 or 2). sendModeParameters instead
     * maps mode 2 to MODE_PARAMETERS_0 and sends this array for every mode other than 1 and 2.
     */
    private static final byte[] MODE_PARAMETERS_2 = {
            2, 24, 81, 40, 97, 60, 90, 79, -30, 60, -116, 77, -128, 99, 76, 108, -4, 39, -40, 47, -48,
            63, -64, 79, -80, 10, 0, 15, 0, 20, 0, 20, 0, 15, 0, 16, -103, 20, 0, 20, 0};

    /**
     * Returns the same LocalBinder for every bind.
     */
    private IBinder getBinder() {
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns the Service default, false, so Android does not call onRebind for later binds.
        return super.onUnbind(intent);
    }

    /**
     * Sets up the shared singletons, a background looper for the periodic tasks, the Bluetooth
     * state receiver and a wake lock. Scanning and connecting start only when events arrive.
     */
    @Override
    public void onCreate() {
        eventBus.register(this);

        bleManager = BleManager.getInstance();
        bleManager.enableLog(false);
        // Timeout in milliseconds that BleManager applies to its own operations, separate from
        // timeoutMs, which governs reply reads.
        bleManager.setOperateTimeout(3000);
        // Connections are made explicitly through ConnectThread, so the scan rule turns
        // auto-connect off.
        scanrule scanRule = new scanrule.ScanRuleBuilder()
                .setAutoConnect(false)
                .setScanTimeout(0L)
                .build();
        bleManager.initScanRule(scanRule);
        staticDatas = StaticDatas.getInstance();
        // This one PacketBuffer receives packets from both notify callbacks and is drained by
        // readResponse.
        dataBuffer = PacketBuffer.getInstance();
        firmwareManager = BootloaderDatabase.getInstance(this);

        // One background thread runs the heartbeat, the monitor and every Runnable posted to
        // handler, one at a time. A long exchange posted here therefore holds back the next
        // heartbeat until it finishes.
        HandlerThread bkgndThread = new HandlerThread("ControlService", Thread.NORM_PRIORITY);
        bkgndThread.start();
        looper = bkgndThread.getLooper();
        handler = new ServiceHandler(looper);

        // The mode starts unknown until waitForMode reports one.
        currentMode = (byte) 0x99;
        // STATE_OFF on the adapter is turned into the same S_BLE_DISCONNECTED teardown that a lost
        // link uses.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);

        // Keeps the CPU running while the service works with the screen off, for at most the 60
        // minutes set in acquireWakeLock.
        EvnotecService.acquireWakeLock(this);
    }

    /**
     * Callbacks are removed before the looper quits, so no queued task runs against a destroyed
     * service. The static tasks are dropped too, so a new service makes its own.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        commandTask = null;
        monitorTask = null;
        // Quitting the looper ends the HandlerThread, so anything posted after this point is
        // dropped.
        looper.quit();
        eventBus.unregister(this);
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(bluetoothReceiver);

        EvnotecLog.debug("Service onDestroy");
        EvnotecService.releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Turns adapter and link broadcasts into events. Bluetooth switching off and an ACL disconnect
     * both post S_BLE_DISCONNECTED, which onServiceEvent handles by stopping the tasks and
     * dropping the device. Other states are only logged.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EvnotecLog.debug(device.getName() + " ACTION_ACL_CONNECTED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EvnotecLog.debug(device.getName() + " ACTION_ACL_DISCONNECTED");
                eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields ERROR, which falls to the default branch.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        EvnotecLog.debug("STATE_OFF 手机蓝牙关闭");
                        eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        EvnotecLog.debug("STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        EvnotecLog.debug("STATE_ON 手机蓝牙开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        EvnotecLog.debug("STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EvnotecLog.debug("device name: " + device.getName());
                // A missing extra yields -1, which falls to the default branch.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        EvnotecLog.debug("BOND_NONE 删除配对");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        EvnotecLog.debug("BOND_BONDING 正在配对");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        EvnotecLog.debug("BOND_BONDED 配对成功");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Creates the wake lock once per process and acquires it with a 60-minute timeout, so it
     * releases itself. wakeLock stays non-null after that timeout until releaseWakeLock runs, so
     * calling this again does not renew it. PARTIAL_WAKE_LOCK keeps the CPU on without keeping the
     * screen on.
     */
    @SuppressLint("InvalidWakeLockTag")
    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // getSystemService can return null; then no lock is made and wakeLock stays null.
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "WakeLock");
                if (wakeLock != null) {
                    wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
                }
            }
        }
    }

    /**
     * Reference counting is turned off before release, so one release frees the lock however many
     * times it was acquired. Any exception is logged and wakeLock keeps its value.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                EvnotecLog.errorWithThrowable(tag, e);
            }
        }
    }

    /**
     * Puts the service in the foreground with a notification that sends the starting intent back
     * when tapped. A null context or a null intent skips this, and only the default result is
     * returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent contentIntent;
        if (getApplicationContext() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Request code 0 and flags 0; tapping the notification delivers the original intent to
        // onStartCommand again.
        contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

        // Android 8.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android 8.0 a notification needs no channel.
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setAutoCancel(false)
                    .setContentTitle("Acme communication services")
                    .setContentText("Acme communication services is running")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setWhen(System.currentTimeMillis())
                    .build();
            // startId is also used as the notification id.
            startForeground(startId, notification);
        } else {
            // From Android 8.0 the channel must exist before the notification is shown, so it is
            // created just before startForeground. Creating a channel whose id already exists does
            // not add a second one.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            String channelId = "com_evnotec_app_channel_id";
            NotificationChannel channel = new NotificationChannel(channelId, "Acme", NotificationManager.IMPORTANCE_HIGH);
            Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                    .setContentTitle("Acme communication services")
                    .setContentText("Acme communication services is running")
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();
            // If the NotificationManager is unavailable, the service is not made foreground.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                startForeground(startId, notification);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts a scan unless Bluetooth is off or a scan is already running. scanning is set before
     * bleManager.scan runs. If that call throws, the exception is only logged and scanning stays
     * true, so later calls return early until stopScan clears it.
     */
    private void startScan() {
        try {
            if (!bleManager.isBlueEnable()) {
                scanning = false;
                return;
            }
            if (scanning) {
                return;
            }
            scanning = true;
            bleManager.scan(scanCallback);
        } catch (Exception e) {
            FileLogger.write("EvnotecService startScan->" + e.toString());
        }
    }

    /**
     * Cancels a running scan. onScanFinished then fires, and that is where a connection requested
     * during the scan is started.
     */
    private void stopScan() {
        try {
            if (!bleManager.isBlueEnable()) {
                scanning = false;
                return;
            }
            if (!scanning) {
                return;
            }
            scanning = false;
            bleManager.cancelScan();
        } catch (Exception e) {
            FileLogger.write("EvnotecService stopScan->" + e.toString());
        }

    }

    /**
     * Collects named devices into the shared scan list and announces each one with A_BLE_FOUND.
     * When the scan ends, it starts the connection that S_BLE_CONNECT deferred.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            EvnotecLog.debug("onScanStarted");
            // The shared list is emptied at the start of each scan, so it only holds results from
            // the current one.
            staticDatas.scanDeviceList.clear();
        }

        @Override
        public void onScanFound(BleDevice bleDevice) {
            super.onScanFound(bleDevice);
        }

        @Override
        public void onScanning(BleDevice result) {
            // Devices without a name are not listed.
            if (result.getName() != null && !result.getName().equals("")) {
                staticDatas.scanDeviceList.add(result);
                EvnotecLog.debug(String.format(Locale.getDefault(), "onScanning-->  size:%d", staticDatas.scanDeviceList.size()));
                eventBus.post(BaseEvent.CommonEvent.A_BLE_FOUND);
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            EvnotecLog.debug("onScanFinished");
            // Cleared here so that one request starts only one connection.
            if (connectPending) {
                connectPending = false;
                connectThread = new ConnectThread();
                connectThread.start();
            }
        }
    };

    /**
     * Moves notifications between the two services: "CMD" switches to the f2f0 characteristics,
     * and any other value switches to f1f0. The old subscription is stopped first so only one
     * channel delivers into dataBuffer, and the sleeps give each request time before the next.
     * channel changes only when the new subscription's onNotifySuccess runs. Returning to DATA
     * makes dataNotifyCallback detect the mode and post A_BLE_CONNECTED again.
     */
    private void switchNotify(String mode) {
        if (mode.equals("CMD")) {
            bleManager.stopNotify(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f2-0000-1000-8000-00805f9b34fb");
            sleepMs(200);
            // ENABLE CMD CHANNEL
            bleManager.notify(connectedDevice, "0000f2f0-0000-1000-8000-00805f9b34fb", "0000f2f2-0000-1000-8000-00805f9b34fb", cmdNotifyCallback);
            sleepMs(250);
        } else {
            bleManager.stopNotify(connectedDevice, "0000f2f0-0000-1000-8000-00805f9b34fb", "0000f2f2-0000-1000-8000-00805f9b34fb");
            sleepMs(200);
            // ENABLE DATA CHANNEL
            bleManager.notify(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f2-0000-1000-8000-00805f9b34fb", dataNotifyCallback);
            sleepMs(250);
        }
    }

    /**
     * Reacts to connection results. A failure or an unexpected disconnect posts a sticky
     * S_BLE_FAIL for onServiceEvent; success subscribes to data notifications and restarts the
     * heartbeat.
     */
    private ConnectCallback connectCallback = new ConnectCallback() {
        @Override
        public void onStartConnect() {
            EvnotecLog.debug("onStartConnect");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            EvnotecLog.warn("onConnectFail");
            EvnotecLog.error(exception.toString());
            eventBus.postSticky(BaseEvent.CommonEvent.S_BLE_FAIL);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            EvnotecLog.debug("onConnectSuccess");
            connectPending = false;
            // Subscribing here leads to dataNotifyCallback.onNotifySuccess, which detects the
            // device mode.
            bleManager.notify(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f2-0000-1000-8000-00805f9b34fb", dataNotifyCallback);

            // Both tasks are stopped and only the heartbeat is restarted, 300 ms later. Until
            // waitForMode sets currentMode it is 0x99, which sendHeartbeat sends as the 0xb0 frame
            // and checkHeartbeat always rejects.
            stopCommandLoop();
            stopMonitor();
            startCommandLoop(300);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            EvnotecLog.debug(String.format(Locale.getDefault(),
                    "onDisConnected  isActiveDisConnected:%s",
                    isActiveDisConnected ? "True" : "False"));
            // The GATT is disconnected and closed here on every disconnect.
            gatt.disconnect();
            gatt.close();
            // Only a disconnect that the library does not mark as active is reported as a failure.
            if (!isActiveDisConnected) {
                eventBus.postSticky(BaseEvent.CommonEvent.S_BLE_FAIL);
            }
        }
    };

    /**
     * Data channel subscription. Success sets channel to 0 and detects the mode, and every
     * notification is appended to dataBuffer.
     */
    private NotifyCallback dataNotifyCallback = new NotifyCallback() {
        @Override
        public void onNotifySuccess() {
            sleepMs(50);
            // Mode detection blocks for several reply timeouts, so it runs on the handler thread
            // instead of in the BLE callback. There it also runs between heartbeat runs rather
            // than alongside them.
            handler.post(() -> {
                channel = 0;
                currentMode = waitForMode();
                EvnotecLog.debug(String.format(Locale.getDefault(), "DATA onNotifySuccess Now:%s", ByteUtils.byteToHex(currentMode)));

                // detectMode returns 0x98 for a reply that starts with 0x11.
                if (currentMode == (byte) 0x98) // boot mode receive error
                {
                    eventBus.post(BaseEvent.CommonEvent.A_MODE_RCVR_FAIL);
                } else {
                    // The device may have been dropped while detection ran; in that case no
                    // connected event is posted.
                    if (connectedDevice != null) {
                        // The payload is stored on the shared event constant itself, so each post
                        // carries whatever was set on it last.
                        BaseEvent.CommonEvent.A_BLE_CONNECTED.setObject(currentMode);
                        eventBus.post(BaseEvent.CommonEvent.A_BLE_CONNECTED);
                    }
                }
            });
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            EvnotecLog.error(exception.getDescription());
        }

        @Override
        public void onNotify(byte[] data) {
            EvnotecLog.debug(String.format(Locale.getDefault(), "DATA onNotify-->  length:%d    data:%s", data.length, ByteUtils.bytesToHex(data)));
            try {
                // Packets are appended whole, and readResponse later takes them one at a time.
                dataBuffer.write(data, data.length);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * CMD channel subscription. Its packets land in the same dataBuffer, so readResponse serves
     * both channels. channel becomes 1 only after the subscription succeeds.
     */
    private NotifyCallback cmdNotifyCallback = new NotifyCallback() {
        @Override
        public void onNotifySuccess() {
            EvnotecLog.debug("CMD onNotifySuccess");
            channel = 1;
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            EvnotecLog.error(exception.getDescription());
        }

        @Override
        public void onNotify(byte[] data) {
            EvnotecLog.debug(String.format(Locale.getDefault(), "CMD onNotify-->  length:%d    data:%s", data.length, ByteUtils.bytesToHex(data)));
            try {
                dataBuffer.write(data, data.length);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Queues one write on the characteristic that matches channel and keeps a copy for resendLast.
     * The write is asynchronous and its outcome reaches only the logging callbacks, so true means
     * the frame was handed to BleManager, not that it arrived. A lost frame shows up later as a
     * readResponse timeout. Returns false only for null data.
     */
    private boolean sendBytes(byte[] data) {
        if (data == null) {
            return false;
        }
        switch (this.channel) {
            case 0:
                bleManager.write(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f1-0000-1000-8000-00805f9b34fb", data, dataWriteCallback);
                break;
            case 1:
                bleManager.write(connectedDevice, "0000f2f0-0000-1000-8000-00805f9b34fb", "0000f2f1-0000-1000-8000-00805f9b34fb", data, cmdWriteCallback);
                break;
        }
        lastSentData = new byte[data.length];
        System.arraycopy(data, 0, lastSentData, 0, data.length);

        return true;
    }

    /**
     * Before any frame has been sent, lastSentData is null and this does nothing.
     */
    public void resendLast() {
        sendBytes(lastSentData);
    }

    /**
     * Write results are only logged; callers learn of a failure when no reply arrives.
     */
    private WriteCallback dataWriteCallback = new WriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            EvnotecLog.debug(String.format("DATA onWriteSuccess-->  data:%s", ByteUtils.bytesToHex(justWrite)));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            EvnotecLog.error("onWriteFailure");
        }
    };

    private WriteCallback cmdWriteCallback = new WriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            EvnotecLog.debug(String.format("CMD onWriteSuccess-->  data:%s", ByteUtils.bytesToHex(justWrite)));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            EvnotecLog.error("onWriteFailure");
        }
    };

    /*
     * Waits until the buffer holds a packet or the timeout passes, then reads it.
     */
    private byte[] readResponse(long timeout) {
        // The wait loop spins without sleeping, and the buffer is checked once more after it ends,
        // so a packet that arrives right at the timeout is still read. With timeout 0 the buffer
        // is checked about once. read is given the same timeout again. Returns null when nothing
        // is ready.
        long timeStart;
        timeStart = System.currentTimeMillis();
        while (!dataBuffer.isReady() && (System.currentTimeMillis() - timeStart) <= timeout) ;
        if (dataBuffer.isReady()) {
            try {
                return dataBuffer.read(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        EvnotecLog.warn("超时， 没读取到数据");
        return null;
    }

    /**
     * Reads the info frames for the given command and stores the parsed Infomation.
     *
     * @param cmd 0x07, 0xb4, 0x14 or 0x54
     */
    public boolean readInfomation(byte cmd) {
        // Every info command yields 80 bytes. 0x07 frames carry 8 bytes each, so 10 are read; the
        // others carry 16, so 5 are read. The bytes are then split into five 16-character fields
        // at offsets 0, 16, 32, 48 and 64.
        int read_count;
        if (cmd == (byte) 0x07) {
            read_count = 10;
        } else {
            read_count = 5;
        }
        Infomation infomation = new Infomation();
        // Each copy overwrites all 16 bytes, so reusing datas leaves nothing over from the
        // previous field.
        byte[] datas = new byte[16];
        infoBuf = new byte[0xFFFF];
        if (readDataFrames(cmd, read_count)) {
            // The two layouts order the fields differently: 0x07 starts with CONTROLLER, the other
            // commands with FIRMWARE.
            if (cmd == (byte) 0x07) {
                System.arraycopy(infoBuf, 0, datas, 0, 16);
                // Decoded with the platform default charset. trim removes leading and trailing
                // spaces and NUL padding, because String.trim strips every character up to U+0020.
                infomation.setCONTROLLER(new String(datas).trim());

                System.arraycopy(infoBuf, 16, datas, 0, 16);
                infomation.setHARDWARE(new String(datas).trim());

                System.arraycopy(infoBuf, 32, datas, 0, 16);
                infomation.setBOOT(new String(datas).trim());

                System.arraycopy(infoBuf, 48, datas, 0, 16);
                infomation.setFIRMWARE(new String(datas).trim());

                System.arraycopy(infoBuf, 64, datas, 0, 16);
                infomation.setONLYCODE(new String(datas).trim());
            } else {
                System.arraycopy(infoBuf, 0, datas, 0, 16);
                infomation.setFIRMWARE(new String(datas).trim());

                System.arraycopy(infoBuf, 16, datas, 0, 16);
                infomation.setHARDWARE(new String(datas).trim());

                System.arraycopy(infoBuf, 32, datas, 0, 16);
                infomation.setCONTROLLER(new String(datas).trim());

                System.arraycopy(infoBuf, 48, datas, 0, 16);
                infomation.setBOOT(new String(datas).trim());

                System.arraycopy(infoBuf, 64, datas, 0, 16);
                infomation.setONLYCODE(new String(datas).trim());
            }

            // The TYPE stored here is the type updateFirmware later switches on: 0 for 0xb4 and
            // 0x14, 1 for 0x54, and 2 or 3 for 0x07. With 0xb4 the same object becomes both
            // appInfo and bootInfo.
            if (cmd == (byte) 0xb4) {
                infomation.setTYPE(0);
                appInfo = infomation;
                infomation.setTYPE(0);
                bootInfo = infomation;
            } else if (cmd == (byte) 0x07) {
                // Both ESC targets use 0x07, so currentMode decides the slot. The info chains set
                // currentMode to the target mode before reading.
                if (currentMode == 0x31) {
                    infomation.setTYPE(2);
                    esc1Info = infomation;
                } else {
                    infomation.setTYPE(3);
                    esc2Info = infomation;
                }
            } else if (cmd == (byte) 0x14) {
                infomation.setTYPE(0);
                bootInfo = infomation;
            } else if (cmd == (byte) 0x54) {
                infomation.setTYPE(1);
                remoteInfo = infomation;
            }
            return true;
        } else {
            // A failed read leaves every record unchanged.
            return false;
        }
    }

    /**
     * Reads 16 frames of 16 bytes for the given command.
     */
    public boolean readBlocks16(byte cmd) {
        // With 0x74 this fills parameterBuf offsets 0 to 255, which covers every parameter address
        // used in this class.
        return readDataFrames(cmd, 16);
    }

    /**
     * Always runs ten rounds, pausing 50 ms after each, and returns the mode from the last round
     * that set it. While the mode is still 0x99, a round first tries the 0xA8 exchange, which
     * would set mode 0. Otherwise the round sends 0xb0 and lets detectMode parse the reply. Once a
     * mode is found, later rounds still send 0xb0, so a timeout in the final round can turn it
     * back into 0x99.
     */
    private byte waitForMode() {
        byte mode = (byte) 0x99;
        int i = 0;
        while (i < 10) {
            if (mode == (byte) 0x99 && sendCommand((byte) 0xA8, 0)
                    && "true".equals(readStatus((byte) 0xA8, (byte) 0, timeoutMs))) {
                i++;
                sleepMs(50);
                mode = (byte) 0x0;
                continue;
            }
            if (sendCommand((byte) 0xb0, 0)) {
                mode = detectMode((byte) 0xb0);
            }
            i++;
            sleepMs(50);
        }
        return mode;
    }

    /**
     * Reads the reply to cmd, which the caller has already sent. A 4-byte reply is classified only
     * if its last byte equals element 1 of the CRC over the first three bytes: 0xb1 gives 112
     * (0x70) and 0x11 gives 0x98. If nothing arrives, cmd is sent once more and the reply read
     * again. A reply of any other length returns 0x99 without a retry.
     */
    public byte detectMode(byte cmd) {
        byte mode = (byte) 0x99;
        byte[] data;
        data = readResponse(timeoutMs);
        if (data != null && data.length == 4) {
            byte[] crc = CrcUtil.computeCrc(data, 0, 3);
            if (data[0] == (byte) 0xb1 && data[3] == crc[1]) {
                EvnotecLog.debug("APP模式");
                mode = 112;
            } else if (data[0] == (byte) 0x11 && data[3] == crc[1]) {
                EvnotecLog.debug("BOOT模式");
                mode = (byte) 0x98;
            }
        } else if (data == null) {
            if (sendCommand(cmd, 0)) {
                data = readResponse(timeoutMs);
                if (data != null && data.length == 4) {
                    byte[] crc = CrcUtil.computeCrc(data, 0, 3);
                    if (data[0] == (byte) 0xb1 && data[3] == crc[1]) {
                        mode = 112;
                    } else if (data[0] == (byte) 0x11 && data[3] == crc[1]) {
                        mode = (byte) 0x98;
                    }
                } else {
                    EvnotecLog.error("读取数据超时");
                }
            }
        } else {
            EvnotecLog.error("读取数据错误");
        }

        return mode;
    }

    /**
     * send heartbeat
     *
     * @param mode mode
     *
     */
    public boolean sendHeartbeat(byte mode) {
        // Sends the keep-alive frame for mode without waiting for a reply; checkHeartbeat reads
        // and checks the reply. Returns false at once when no device is connected.
        boolean bRet = false;
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return bRet;

        byte[] data = new byte[4];
        // Modes 0x70 and 0x10, and every unlisted mode including 0x99 and 0x98, send b0 00 00
        // followed by one CRC byte.
        if (mode == (byte) 0x70) {
            data[0] = (byte) 0xb0;
            data[1] = 0;
            data[2] = 0;
            data[data.length -1] = CrcUtil.computeCrc(data, 0, data.length - 1)[1];
        } else if (mode == (byte) 0x10) {
            data[0] = (byte) 0xb0;
            data[1] = 0;
            data[2] = 0;
            data[data.length -1] = CrcUtil.computeCrc(data, 0, data.length - 1)[1];
        } else if (mode == (byte) 0x50) {
            // 0x50 sends its own command byte with ff ff as payload.
            data[0] = (byte) 0x50;
            data[1] = (byte) 0xff;
            data[2] = (byte) 0xff;
            data[data.length -1] = CrcUtil.computeCrc(data, 0, data.length - 1)[1];
        } else if (mode == (byte) 0x31 || mode == (byte) 0x32) {
            // Both ESC modes send the same frame, 01 31. It is followed by two CRC bytes computed
            // over those first two bytes, element 1 first and then element 0.
            data[0] = 1;
            data[1] = (byte) 0x31;
            byte[] crc = CrcUtil.computeCrc(data, 0, data.length - 2);
            data[2] = crc[1];
            data[3] = crc[0];
        } else {
            data[0] = (byte) 0xb0;
            data[1] = 0;
            data[2] = 0;
            data[data.length - 1] = CrcUtil.computeCrc(data, 0, data.length - 1)[1];
        }
        try {
            bRet = sendBytes(data);
        } catch (Exception e) {
            EvnotecLog.error("sendHeart error.");
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Reads one reply and checks it against the frame sendHeartbeat sent for the same mode. Any
     * unlisted mode, 0x99 included, always returns false, so the heartbeat counts a failure each
     * round until a mode is known.
     */
    public boolean checkHeartbeat(byte mode) {
        byte[] data;
        data = readResponse(timeoutMs);
        boolean bret = false;
        if (data == null || data.length <= 0) {
            EvnotecLog.error("心跳包 空");
            return bret;
        }
        // Both CRCs are computed up front because the mode decides whether the reply ends in one
        // check byte or two.
        byte[] crc = CrcUtil.computeCrc(data, 0, data.length - 1);
        byte[] crc2 = CrcUtil.computeCrc(data, 0, data.length - 2);

        if (mode == (byte) 0x70 || mode == (byte) 0x98) {
            bret = data[0] == (byte) 0xb1 && data[1] == 0 && data[data.length - 1] == crc[1];
            // A 0x11 reply is accepted too, and it switches currentMode to 0x98, so the heartbeat
            // notices when the device answers from that mode.
            if (!bret && data[0] == (byte) 0x11 && data[1] == 0 && data[data.length - 1] == crc[1]) {
                bret = true;
                currentMode = (byte) 0x98;
            }
        }
        else if (mode == (byte) 0x10) {
            bret = data[0] == (byte) 0xb1 && data[1] == 0 && data[data.length - 1] == crc[1];
            if (!bret && data[0] == (byte) 0x11 && data[1] == 0 && data[data.length - 1] == crc[1]) {
                bret = true;
                currentMode = (byte) 0x98;
            }
        }
        else if (mode == 0x50) {
            // Bytes 1 and 2 may each be 00 or ff.
            bret = data[0] == (byte) 0x51 && (data[1] == 0 || data[1] == (byte) 0xff)
                    && (data[2] == 0 || data[2] == (byte) 0xff) && data[data.length-1] == crc[1];
        } else if (mode == (byte) 0x31 || mode == (byte) 0x32) {
            // ESC replies must repeat 01 31 and end with the two-byte CRC in the same order
            // sendHeartbeat uses.
            bret = data[0] == 1 && data[1] == (byte) 0x31 && data[data.length-2] == crc2[1] && data[data.length-1] == crc2[0];
        } else {
            EvnotecLog.error("心跳包 校验失败");
        }

        return bret;
    }

    /**
     * @param data sent data
     * @param timeout wait data
     * @return whether the reply equals the sent data
     */
    public boolean verifyEcho(byte[] data, long timeout) {
        // Used to confirm parameter writes, which the device echoes unchanged. Only a missing
        // reply, or one of a different length, gets the single re-read. A reply of the same length
        // that differs returns false at once.
        if (data == null) {
            return false;
        }
        byte[] reply = readResponse(timeout);
        if (reply != null && data.length == reply.length) {
            EvnotecLog.error("isCommand1:" + ByteUtils.bytesToHex(reply));
            return Common.memcmp(data, reply, data.length);
        }
        EvnotecLog.error("读取数据失败，重读一次");
        reply = readResponse(timeout);
        if (reply != null && data.length == reply.length) {
            return Common.memcmp(data, reply, data.length);
        }
        EvnotecLog.error("重读数据失败");
        return false;
    }

    /**
     * Reads a reply and checks its command byte, block number and checksum.
     */
    public boolean checkReply(byte cmd, int data) {
        // Most replies end in one CRC byte, element 1 of the CRC over the rest of the reply. For
        // 0x12, 0x52, 0x11, 0x1A and 0x5A, bytes 1 and 2 must hold data big-endian, so block 300
        // must come back as 01 2C. Any other cmd returns false even after a valid CRC, so calls
        // with 0x98 only read and discard a pending reply. A missing reply gets one re-read.
        byte[] reply = readResponse(timeoutMs);

        if (reply == null || reply.length <= 0) {
            EvnotecLog.error("读取数据失败，重读一次");
            reply = readResponse(timeoutMs);
            if (reply == null || reply.length <= 0) {
                EvnotecLog.error("重读数据失败");
                return false;
            }
        }
        byte[] crc = CrcUtil.computeCrc(reply, 0, reply.length - 1);
        // 0x30 replies have a different trailer, so they bypass the one-byte check. The first byte
        // must be 0x30, and bytes 3 and 4 must hold elements 1 and 0 of the CRC over all but the
        // last two bytes. The block number is not compared.
        if (reply[reply.length -1] != crc[1] || cmd == (byte) 0x30) {
            if (cmd == (byte) 0x30){
                byte[] crc2 = CrcUtil.computeCrc(reply, 0, reply.length - 2);
                if (reply[0] != cmd || reply[3] != crc2[1] || reply[4] != crc2[0]) {
                    return false;
                } else {
                    return true;
                }
            }
            EvnotecLog.error("读取数据 校验失败");
            return false;
        }
        if (cmd == (byte) 0x12 || cmd == (byte) 0x52 || cmd == (byte) 0x11 || cmd == (byte) 0x1A || cmd == (byte) 0x5A) {
            return reply[0] == cmd && reply[1] == (byte) (data >> 8) && reply[2] == (byte) (data & 0xFF);
        }
        return false;
    }

    /**
     * Reads a status reply.
     *
     * @return "true" if the reply matches, "" if 0xb3 reports status 1, else "false"
     */
    public String readStatus(byte cmd, byte expect, long timeoutMs) {
        // Checks the reply's CRC, then applies a rule for the command. For most commands, byte 0
        // must equal cmd, byte 1 must equal expect, and byte 2 must hold a given status. 0x11 and
        // 0x51 only need the command byte. Commands without a rule, 0xA8 among them, return
        // "false". Returning a string lets 0xb3 report a third outcome, the empty string, which
        // S_CHANGE_MODE turns into a tip.
        byte[] reply = readResponse(timeoutMs);
        String status = "false";
        if (reply == null || reply.length <= 0) {
            EvnotecLog.error("读取数据失败，重读一次");
            reply = readResponse(timeoutMs);
            if (reply == null || reply.length <= 0) {
                EvnotecLog.error("重读数据失败");
                return status;
            }
        }
        byte[] crc = CrcUtil.computeCrc(reply, 0, reply.length - 1);
        if (reply[reply.length -1] != crc[1]) {
            EvnotecLog.error("读取数据 校验失败");
            return status;
        }

        if (cmd == (byte) 0xb3) {
            if (reply[0] == cmd && reply[1] == expect && reply[2] == (byte) 0) {
                status = "true";
            } else if (reply[0] == cmd && reply[1] == expect && reply[2] == (byte) 1) {
                // Status 1 from 0xb3 gives the empty string rather than "false".
                status = "";
            }
        } else if (cmd == (byte) 0x1A || cmd == (byte) 0x5A) {
            // Boot-entry replies and closing commands report success with status 2.
            if (reply[0] == cmd && reply[1] == expect && reply[2] == (byte) 2) {
                status = "true";
            }
        } else if (cmd == (byte) 0x19 || cmd == (byte) 0x59) {
            if (reply[0] == cmd && reply[1] == expect && reply[2] == (byte) 2) {
                status = "true";
            }
        } else if (cmd == (byte) 0x77 || cmd == (byte) 0x76){
            if (reply[0] == cmd && reply[1] == expect){
                status = "true";
            }
        } else if (cmd == (byte) 0x11 || cmd == (byte) 0x51) {
            if (reply[0] == cmd) {
                status = "true";
            }
        } else if (cmd == (byte) 0x01 && expect == (byte) 0x32){
            if (reply[0] == cmd && reply[1] == expect){
                status = "true";
            }
        }
        return status;
    }

    /**
     * Builds and queues the request frame for cmd. Most frames are 4 bytes: the command, two
     * payload bytes and one CRC byte. 0x74 and 0x07 carry a byte offset computed from the block
     * number. A cmd that is not listed goes out as four zero bytes. Returns false when no device
     * is connected.
     */
    public boolean sendCommand(byte cmd, int data) {
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return false;

        byte[] pointer = new byte[4];
        // data goes big-endian into bytes 1 and 2, so readDataFrames block 3 becomes 00 03.
        if (cmd == (byte) 0xb4 || cmd == (byte) 0x1a || cmd == (byte) 0x14 || cmd == (byte) 0x54
                || cmd == (byte) 0x5a || cmd == (byte) 0x50) {
            pointer[0] = cmd;
            pointer[1] = (byte) (data >> 8);
            pointer[2] = (byte) (data & 0x0ff);
            pointer[3] = CrcUtil.computeCrc(pointer, 0, pointer.length-1)[1];
        } else if (cmd == (byte) 0x90) {
            // 0x90 always carries the fixed payload f0 0f.
            pointer[0] = cmd;
            pointer[1] = (byte) 0xf0;
            pointer[2] = (byte) 0x0f;
            pointer[3] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
        } else if (cmd == (byte) 0xb0 || cmd == (byte) 0x10 || cmd == (byte) 0x76) {
            pointer[0] = cmd;
            pointer[1] = 0;
            pointer[2] = 0;
            pointer[3] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
        } else if (cmd == (byte) 0x74) {
            // The block number is turned into a byte offset, so block 3 goes out as 00 30 (48).
            // Byte 4 holds 0x10, and bytes 3, 5 and 6 stay 0.
            pointer = new byte[8];
            pointer[0] = cmd;
            int mdata = data * 16;
            pointer[1] = (byte) (mdata >> 8);
            pointer[2] = (byte) (mdata & 0x0ff);
            pointer[4] = 0x10;
            pointer[7] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
        } else if (cmd == (byte) 0x07) {
            // 0x07 frames start with 1 and step in 8 bytes, so block 3 becomes offset 24 (00 18).
            // They end in two CRC bytes over the first seven bytes, element 1 and then element 0.
            pointer = new byte[9];
            pointer[0] = 1;
            pointer[1] = cmd;
            int mdata = data * 8;
            pointer[2] = (byte) (mdata >> 8);
            pointer[3] = (byte) (mdata & 0x0ff);
            pointer[4] = (byte) 0;
            pointer[5] = (byte) 4;
            pointer[6] = (byte) 8;
            byte[] crc = CrcUtil.computeCrc(pointer, 0, pointer.length - 2);
            pointer[7] = crc[1];
            pointer[8] = crc[0];
        }

        boolean isSend = false;
        try {
            isSend = sendBytes(pointer);
        } catch (Exception e) {
            EvnotecLog.error("sendCommand1 error.");
            e.printStackTrace();
        }
        return isSend;
    }

    /**
     * Builds 4-byte frames that carry one action byte. 0x01 uses a two-byte CRC, 0xb2 leaves byte
     * 2 at zero, and 0x19 and 0x59 put 1 in byte 2. An unlisted cmd goes out as four zero bytes.
     * Used for mode switches, ESC power steps and the closing command of a firmware transfer.
     */
    public boolean sendSimpleCommand(byte cmd, byte action) {
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return false;

        byte[] pointer = new byte[4];
        if (cmd == (byte) 0x01) {
            pointer[0] = cmd;
            pointer[1] = action;
            byte[] crc = CrcUtil.computeCrc(pointer, 0, pointer.length - 2);
            pointer[2] = crc[1];
            pointer[3] = crc[0];
        } else if (cmd == (byte) 0xb2) {
            pointer[0] = cmd;
            pointer[1] = action;
            pointer[3] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
        } else if (cmd == (byte) 0x19 || cmd == (byte) 0x59) {
            pointer[0] = cmd;
            pointer[1] = action;
            pointer[2] = (byte) 0x01;
            pointer[3] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
        }
        boolean isSend = false;
        try {
            isSend = sendBytes(pointer);
        } catch (Exception e) {
            EvnotecLog.error("sendCommand2 error.");
            e.printStackTrace();
        }
        return isSend;
    }

    /**
     * Reads count frames for cmd: 0x74 fills parameterBuf, 0x07, 0xb4, 0x54 and 0x14 fill infoBuf.
     */
    public boolean readDataFrames(byte cmd, int count) {
        // Pulls count numbered frames. For each block n it requests the block, waits up to twice
        // timeoutMs, checks the reply, copies the payload and requests n + 1. A bad, missing or
        // out-of-order reply resends the last request and counts a failure. A good frame resets
        // the count, so the read fails only after retryLimit consecutive failures. For 0x74 the
        // reply carries the byte offset, so 00 30 divided by 16 is block 3; other commands carry
        // the block number directly.
        int getNo = 0;
        retryCount = 0;

        // The result of this first send is not checked; a frame that was not sent shows up as a
        // timeout.
        sendCommand(cmd, getNo);
        int repnum;
        while (retryCount < retryLimit)
        {
            byte[] returnData = readResponse(timeoutMs*2);
            // Frames of 20 bytes or more carry 16 payload bytes starting at offset 3. The shorter
            // 0x07 frames are handled further down.
            if (returnData != null && returnData.length >= 20) {
                if (cmd == (byte) 0x74) {
                    repnum = ((returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF)) / 16;
                } else {
                    repnum = ((returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF));
                }

                // A bad CRC resends the request instead of moving on.
                byte[] crc = CrcUtil.computeCrc(returnData, 0, returnData.length - 1);
                if (returnData[returnData.length -1] != crc[1]) {
                    retryCount++;
                    resendLast();
                    continue;
                }
                // For commands other than 0x74, the block number must equal the one requested;
                // 0x74 checks this in its own branch below.
                if ((getNo) > repnum && cmd != (byte) 0x74) {
                    retryCount++;
                    resendLast();
                    continue;
                }
                if ((getNo) < repnum && cmd != (byte) 0x74) {
                    retryCount++;
                    resendLast();
                    continue;
                }
                if (cmd == (byte) 0x74 && returnData[0] == (byte) 0x74 && getNo == repnum) {
                    retryCount = 0;
                    // Payload bytes 3 to 18 go to parameterBuf at getNo * 16, and then the next
                    // block is requested.
                    System.arraycopy(returnData, 3, parameterBuf, getNo * 16, 16);
                    getNo++;
                    if (getNo >= count) {
                        return true;
                    }
                    sendCommand(cmd, getNo);
                } else if ((cmd == (byte) 0xb4 && returnData[0] == cmd && getNo == repnum) ||
                        (cmd == (byte) 0x54 && returnData[0] == cmd) && getNo == repnum ||
                        (cmd == (byte) 0x14 && returnData[0] == cmd) && getNo == repnum) {
                    // Only 0xb4, 0x54 and 0x14 are stored here; a long frame for any other command
                    // falls to the failure branch.
                    retryCount = 0;
                    EvnotecLog.debug("getDatas  infomationBuf:" + ByteUtils.bytesToHex(returnData));
                    System.arraycopy(returnData, 3, infoBuf, (getNo) * 16, 16);
                    getNo++;
                    if ((getNo) >= count) {
                        return true;
                    }
                    sendCommand(cmd, getNo);
                } else {
                    retryCount++;
                    resendLast();
                }
            } else if (returnData != null && returnData.length >= 13 && cmd == (byte) 0x07 && returnData[0] == 0x01 && returnData[1] == 0x07) {
                // Short 0x07 frames end in two CRC bytes over the bytes before them, element 1 at
                // index 11 and element 0 at index 12. Their block number is not compared.
                byte[] recv_crc = CrcUtil.computeCrc(returnData, 0, returnData.length-2);
                if (returnData[12] == recv_crc[0] && returnData[11] == recv_crc[1]) {
                    EvnotecLog.debug(String.format(Locale.getDefault(), "read_count: %d, read_no: %d, Buf: %s", count, getNo, ByteUtils.bytesToHex(returnData)));
                    // Eight payload bytes from offset 3 go to infoBuf at getNo * 8, so ten frames
                    // fill bytes 0 to 79.
                    System.arraycopy(returnData, 3, infoBuf, (getNo)*8, 8);
                    retryCount = 0;
                    getNo ++;
                    if ((getNo) >= count) {
                        return true;
                    }

                    sendCommand(cmd, getNo);
                } else {
                    retryCount ++;
                    resendLast();
                }
            } else {
                retryCount ++;
                resendLast();
            }
            // A 15 ms pause separates each round from the next.
            sleepMs(15);
        }

        return false;
    }

    private float calcTemp(int adc) {
        // Turns a reading into an index into ntcTableHigh. First r = 10000 * adc / (4095 - adc);
        // then the first adjacent pair with table[i] >= r >= table[i + 1] gives i - 11. For adc
        // 2048, r is about 10005, which lies between 10351 at index 74 and 10002 at index 75, so
        // the result is 63. A reading of 0, of 4095 (the float division gives infinity), or any
        // value outside the table returns -11.
        float r;
        // Resistance from the ADC reading
        r = 10000f * adc / (4095 - adc);

        // Search for a matching resistance
        for (int i = 0; i < ntcTableHigh.length - 1; i++) {
            // Resistance should be between table values
            if (ntcTableHigh[i] >= r && ntcTableHigh[i + 1] <= r)
                return i - 11;
        }

        return -11f;
    }

    private float calcTempAlt(int adc) {
        // Same conversion against ntcTableLow. For adc 2048, r is about 10005, which lies between
        // 10450 at index 34 and 10000 at index 35, so the result is 23. Out-of-range readings
        // again return -11.
        float r;
        // Resistance from the ADC reading
        r = 10000f * adc / (4095 - adc);

        // Search for a matching resistance
        for (int i = 0; i < ntcTableLow.length - 1; i++) {
            // Resistance should be between table values
            if (ntcTableLow[i] >= r && ntcTableLow[i + 1] <= r)
                return i - 11;
        }

        return -11f;
    }

    /**
     * The image is cut into 16-byte blocks, each framed as [cmd, block hi, block lo, data...,
     * CRC]. Example: length 100 gives remain 4 and blocks 7, so blocks 0..5 carry 16 bytes and
     * block 6 carries 4. With length 96, remain is 0 and there are 6 full blocks.
     */
    public boolean sendFirmwareData(byte blockCmd, byte[] firmDatas, int length) {
        int i;
        int offset = 0;
        int sendsize;

        int blockSize = 16;
        int remain = length % blockSize;
        int blocks = length / blockSize + (remain == 0 ? 0 : 1);

        // The whole image is framed before sending, keyed by block index, so sendFrames can resend
        // any block unchanged.
        SparseArray<byte[]> sparseArray = new SparseArray<>();
        for (i = 0; i < blocks; i++) {
            sendsize = (i == blocks -1 && remain != 0) ? remain : blockSize;

            byte[] pointer = new byte[sendsize + 4];
            pointer[0] = blockCmd;
            // The block index goes big-endian into bytes 1 and 2, and checkReply expects the
            // acknowledgement to repeat it.
            pointer[1] = (byte) (i >> 8);
            pointer[2] = (byte) (i & 0x0FF);

            System.arraycopy(firmDatas, offset, pointer, 3, sendsize);
            // One CRC byte: element 1 of the CRC over the rest of the frame.
            pointer[pointer.length-1] = CrcUtil.computeCrc(pointer, 0, pointer.length-1)[1];
            sparseArray.put(i, pointer);
            offset = offset + sendsize;
        }
        // sendFrames sends finalCmd once all blocks, the short last one included, are acknowledged.
        return sendFrames(blocks, sparseArray);
    }

    /**
     * Sends blocks in order and moves to the next only when checkReply sees ackCmd for the current
     * one; otherwise it sends the same block again. It returns false after retryLimit consecutive
     * failures (an exception counts as one) or when the link is lost. After the last block,
     * finalCmd 0x01 means the transfer is complete. Any other finalCmd is sent with finalAckCmd
     * and needs a "true" status back.
     */
    private boolean sendFrames(int blocks, SparseArray<byte[]> sparseArray) {
        int cBlock = 0;
        float progress, progressOld = 0;
        for (retryCount = 0; connectedDevice != null && bleManager.isConnected(connectedDevice) && retryCount < retryLimit; ) {
            try {
                if (cBlock == blocks) {
                    // updateFirmware sets finalCmd to 0x01 for ESC targets, which have no closing
                    // exchange.
                    if (finalCmd == 0x01) {
                        return true;
                    }
                    if (sendSimpleCommand(finalCmd, finalAckCmd))
                    {
                        if ("true".equals(readStatus(finalCmd, finalAckCmd, timeoutMs)))
                        {
                            return true;
                        }
                    }
                    // A failed closing exchange is retried like a block, within the same
                    // retryLimit.
                    retryCount++;
                }
                else {
                    sendBytes(sparseArray.get(cBlock));
                    if (checkReply(ackCmd, cBlock)) {
                        sentCount++;
                        // A percentage of the whole batch: with totalCount 200, the 50th
                        // acknowledged block gives 25.0.
                        progress = sentCount / (float) totalCount * 100.0f;

                        // Progress is posted only when it rises, which happens with every
                        // acknowledged block.
                        if (progressOld < progress) {
                            BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_PERCENT.setObject(progress);
                            eventBus.post(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_PERCENT);
                            progressOld = progress;
                        }

                        retryCount = 0;
                        cBlock++;
                    } else {
                        retryCount++;
                    }
                }
            } catch (Exception e) {
                retryCount++;
                EvnotecLog.error("sendCommand error.");
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Frames a raw parameter write as 75, address high byte, address low byte, the data bytes and
     * one CRC byte. The frame is returned so the caller can compare the device's echo with
     * verifyEcho. Returns null when no device is connected or the send fails. Address 169, for
     * example, goes out as 00 A9.
     */
    private byte[] sendParameter(byte cmd, int address, byte[] data) {
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return null;

        byte[] pointer = new byte[data.length+4];
        if (cmd == (byte) 0x75) {
            pointer[0] = cmd;
            pointer[1] = (byte) (address >> 8);
            pointer[2] = (byte) (address & 0x0ff);
            System.arraycopy(data, 0, pointer, 3, data.length);
            byte[] crc = CrcUtil.computeCrc(pointer, 0, pointer.length-1);
            pointer[pointer.length-1] = crc[1];
        }
        try {
            EvnotecLog.error("sendParameter:" + ByteUtils.bytesToHex(pointer));
            if (sendBytes(pointer)) return pointer;
        } catch (Exception e) {
            EvnotecLog.error("sendCommand error.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encodes one value with a width set by its address. Addresses 154 to 193 and 0x92 (146) take
     * two bytes big-endian, 0xcc (204) takes four, and any other address takes one byte, the low
     * byte of data. For example, address 154 with 10225 sends 27 F1, and address 148 with 300
     * sends only 2C.
     */
    private boolean sendParameterValue(byte cmd, int address, int data) {
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return false;

        byte[] pointer = new byte[0];
        if (cmd == (byte) 0x75) {
            // 0x99 < address < 0xC2 means addresses 154 to 193.
            if (address > 0x99 && address < 0xC2) {
                pointer = new byte[6];
                pointer[0] = cmd;
                pointer[1] = (byte) (address >> 8);
                pointer[2] = (byte) (address & 0x0ff);
                pointer[3] = (byte) (data >> 8);
                pointer[4] = (byte) (data & 0x0ff);
                pointer[5] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
            } else if (address == 0x92){
                pointer = new byte[6];
                pointer[0] = cmd;
                pointer[1] = (byte) (address >> 8);
                pointer[2] = (byte) (address & 0x0ff);
                pointer[3] = (byte) (data >> 8);
                pointer[4] = (byte) (data & 0x0ff);
                pointer[5] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
            } else if (address == 0xcc){
                pointer = new byte[8];
                pointer[0] = cmd;
                pointer[1] = (byte) (address >> 8);
                pointer[2] = (byte) (address & 0x0ff);
                pointer[3] = (byte) (data >> 24);
                pointer[4] = (byte) (data >> 16);
                pointer[5] = (byte) (data >> 8);
                pointer[6] = (byte) (data & 0x0ff);
                pointer[7] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
            } else {
                pointer = new byte[5];
                pointer[0] = cmd;
                pointer[1] = (byte) (address >> 8);
                pointer[2] = (byte) (address & 0x0ff);
                pointer[3] = (byte) (data & 0x0ff);
                pointer[4] = CrcUtil.computeCrc(pointer, 0, pointer.length - 1)[1];
            }
        }
        boolean isSend = false;
        try {
            EvnotecLog.error("sendCommand:" + ByteUtils.bytesToHex(pointer));
            isSend = sendBytes(pointer);
        } catch (Exception e) {
            EvnotecLog.error("sendCommand error.");
            e.printStackTrace();
        }
        return isSend;
    }

    /**
     * Writes 100 into the mileage field and reports the value the device echoes. The field is the
     * four bytes at 204 when parameterBuf[203] is 0x5A, otherwise the two bytes at 0x92, with the
     * marker taken from parameterBuf as last read or cached. A_UNLOCK_LIMIT carries true when the
     * echoed address matches and the echoed value is 100 or more. It carries false when the reply
     * is missing twice or starts with another byte. Nothing is posted when the address differs or
     * the send fails.
     */
    public void unlockLimit10() {
        stopCommandLoop();
        sleepMs(500);
        // Reads and discards a pending reply, since checkReply returns false for 0x98 whatever
        // arrives.
        checkReply((byte) 0x98, 0);
        if (parameterBuf[203] == (byte) 0x5A) {
            if (sendParameterValue((byte) 0x75, 204, 100)) {
                byte[] rv_data = readResponse(timeoutMs);
                if (rv_data != null && rv_data.length >= 8 && rv_data[0] == (byte) 0x75) {
                    byte[] value = new byte[4];
                    System.arraycopy(rv_data, 3, value, 0, 4);
                    int mileage = ByteUtils.bytesToInt(value, 0);
                    int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                    if (rv_no == 204) {
                        EvnotecLog.debug("解锁10公里限制成功");
                        limitUnlocked = mileage < 100;
                        BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(!limitUnlocked);
                        eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                    }
                } else if (rv_data == null) {
                    // A missing first reply gets one more read.
                    rv_data = readResponse(timeoutMs);
                    if (rv_data != null && rv_data.length >= 8 && rv_data[0] == (byte) 0x75) {
                        byte[] value = new byte[4];
                        System.arraycopy(rv_data, 3, value, 0, 4);
                        int mileage = ByteUtils.bytesToInt(value, 0);
                        int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                        if (rv_no == 204) {
                            EvnotecLog.debug("解锁10公里限制成功2");
                            limitUnlocked = mileage < 100;
                            BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(!limitUnlocked);
                            eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                        }
                    } else {
                        EvnotecLog.debug("收到指令与发送指令不符");
                        BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(false);
                        eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                    }
                } else {
                    EvnotecLog.debug("收到指令与发送指令不符2");
                    BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(false);
                    eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                }
            }
        } else {
            if (sendParameterValue((byte) 0x75, 0x92, 100)) {
                byte[] rv_data = readResponse(timeoutMs);
                if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75){
                    float mileage = ByteUtils.bytesToShort(rv_data[3], rv_data[4]);
                    int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                    if (rv_no == 0x92) {
                        EvnotecLog.debug("解锁10公里限制成功");
                        limitUnlocked = mileage < 100;
                        BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(!limitUnlocked);
                        eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                    }
                } else if (rv_data == null) {
                    rv_data = readResponse(timeoutMs);
                    if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75){
                        float mileage = ByteUtils.bytesToShort(rv_data[3], rv_data[4]);
                        int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                        if (rv_no == 0x92) {
                            EvnotecLog.debug("解锁10公里限制成功2");
                            limitUnlocked = mileage < 100;
                            BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(!limitUnlocked);
                            eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                        }
                    } else {
                        EvnotecLog.debug("收到指令与发送指令不符");
                        BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(false);
                        eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                    }
                } else {
                    EvnotecLog.debug("收到指令与发送指令不符2");
                    BaseEvent.CommonEvent.A_UNLOCK_LIMIT.setObject(false);
                    eventBus.post(BaseEvent.CommonEvent.A_UNLOCK_LIMIT);
                }
            }
        }
        startCommandLoop(100);
    }

    /**
     * Mirror of unlockLimit10 that writes 0. A_LOCK_LIMIT carries limitUnlocked itself, so an
     * echoed 0 reports true.
     */
    public void lockLimit10() {
        stopCommandLoop();
        sleepMs(500);
        checkReply((byte) 0x98, 0);
        if (parameterBuf[203] == (byte) 0x5A) {
            if (sendParameterValue((byte) 0x75, 204, 0)) {
                byte[] rv_data = readResponse(timeoutMs);
                if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75) {
                    EvnotecLog.debug("添加10公里限制成功");
                    byte[] value = new byte[4];
                    System.arraycopy(rv_data, 3, value, 0, 4);
                    int mileage = ByteUtils.bytesToInt(value, 0);
                    int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                    if (rv_no == 204) {
                        limitUnlocked = mileage < 100;
                        BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(limitUnlocked);
                        eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                    }
                } else if (rv_data == null) {
                    rv_data = readResponse(timeoutMs);
                    if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75) {
                        EvnotecLog.debug("添加10公里限制成功2");
                        byte[] value = new byte[4];
                        System.arraycopy(rv_data, 3, value, 0, 4);
                        int mileage = ByteUtils.bytesToInt(value, 0);
                        int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                        if (rv_no == 204) {
                            limitUnlocked = mileage < 100;
                            BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(limitUnlocked);
                            eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                        }
                    } else {
                        EvnotecLog.debug("收到指令与发送指令不符");
                        BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(false);
                        eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                    }
                } else {
                    EvnotecLog.debug("收到指令与发送指令不符2");
                    BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(false);
                    eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                }
            }
        } else {
            if (sendParameterValue((byte) 0x75, 0x92, 0)) {
                byte[] rv_data = readResponse(timeoutMs);
                if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75){
                    EvnotecLog.debug("添加10公里限制成功");
                    float mileage = ByteUtils.bytesToShort(rv_data[3], rv_data[4]);
                    int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                    if (rv_no == 0x92){
                        limitUnlocked = mileage < 100.0f;
                        BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(limitUnlocked);
                        eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                    }
                } else if (rv_data == null) {
                    rv_data = readResponse(timeoutMs);
                    if (rv_data != null && rv_data.length >= 5 && rv_data[0] == (byte) 0x75){
                        EvnotecLog.debug("添加10公里限制成功2");
                        float mileage = ByteUtils.bytesToShort(rv_data[3], rv_data[4]);
                        int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                        if (rv_no == 0x92){
                            limitUnlocked = mileage < 100.0f;
                            BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(limitUnlocked);
                            eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                        }
                    } else {
                        EvnotecLog.debug("收到指令与发送指令不符");
                        BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(false);
                        eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                    }
                } else {
                    EvnotecLog.debug("收到指令与发送指令不符2");
                    BaseEvent.CommonEvent.A_LOCK_LIMIT.setObject(false);
                    eventBus.post(BaseEvent.CommonEvent.A_LOCK_LIMIT);
                }
            }
        }
        startCommandLoop(100);
    }

    /**
     * Drains a pending reply, sends 0x76, and needs the reply 76 01 with a valid CRC. It waits
     * 1000 ms longer than usual.
     */
    public boolean saveCheck() {
        checkReply((byte) 0x98, 0);
        sendCommand((byte) 0x76, 0);
        return "true".equals(readStatus((byte) 0x76, (byte) 1, timeoutMs + 1000));
    }

    /**
     * Sends one parameter and reports the value the device echoed back.
     */
    public void setParameter(int address, int data)
    {
        // Sends through sendParameterValue, reads the echo, and skips one reply that does not
        // start with 0x75. The echoed address picks the group and slot for A_SET_PARAMETER, and
        // the value is scaled to a percentage: 10225 at address 154 gives 10225 / 20450 * 100 =
        // 50.0. The heartbeat restarts whatever happens.
        boolean result = sendParameterValue((byte) 0x75, address, data);
        if (result) {
            byte[] rv_data = readResponse(timeoutMs);
            if (rv_data != null && rv_data.length >= 4) {
                if (rv_data[0] != (byte) 0x75) {
                    rv_data = readResponse(timeoutMs);
                }
                if (rv_data != null && rv_data.length >= 4 && rv_data[0] == (byte) 0x75) {
                    float value = ByteUtils.bytesToShort(rv_data[3], rv_data[4]);
                    int rv_no = ByteUtils.bytesToShort(rv_data[1], rv_data[2]);
                    switch (rv_no) {
                        case 148:
                            // Single-byte fields are reported from byte 3, which Java reads as
                            // signed, so a stored 200 appears as -56.0.
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(0, 0, (float)rv_data[3]);
                            break;

                        case 149:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(0, 1, (float)rv_data[3]);
                            break;

                        case 150:
                        case 151:
                        case 152:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects((rv_no - 148), 0, (float)rv_data[3]);
                            break;

                        case 153: {
                            // Address 153 holds the preset number. It is reported as code 0 for 3,
                            // 2 for 0, 3 for 2 and 1 for anything else.
                            if (rv_data[3] == 0x03)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(5, 0, 0.0f);
                            else if (rv_data[3] == 0x00)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(5, 0, 2.0f);
                            else if (rv_data[3] == 0x02)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(5, 0, 3.0f);
                            else
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(5, 0, 1.0f);
                            }
                            break;

                        case 154:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 0, (value / 20450.0f) * 100);
                            break;
                        case 156:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 1, (value / 20450.0f) * 100);
                            break;
                        case 158:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 2, (value / 20450.0f) * 100);
                            break;
                        case 160:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 3, (value / 20450.0f) * 100);
                            break;

                        case 162:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 0, (value / 31000.0f) * 100);
                            break;
                        case 164:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 1, (value / 31000.0f) * 100);
                            break;
                        case 166:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 2, (value / 31000.0f) * 100);
                            break;
                        case 168:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 3, (value / 31000.0f) * 100);
                            break;

                        case 170:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 0, (value / 20400.0f) * 100);
                            break;
                        case 172:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 1, (value / 20400.0f) * 100);
                            break;
                        case 174:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 2, (value / 20400.0f) * 100);
                            break;
                        case 176:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 3, (value / 20400.0f) * 100);
                            break;

                        case 178:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 0, (value / 5120.0f) * 100);
                            break;
                        case 180:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 1, (value / 5120.0f) * 100);
                            break;
                        case 182:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 2, (value / 5120.0f) * 100);
                            break;
                        case 184:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 3, (value / 5120.0f) * 100);
                            break;
                        case 186:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 0, (value / 5120.0f) * 100);
                            break;
                        case 188:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 1, (value / 5120.0f) * 100);
                            break;
                        case 190:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 2, (value / 5120.0f) * 100);
                            break;
                        case 192:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 3, (value / 5120.0f) * 100);
                            break;

                        case 194:
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 0, (float)rv_data[3]);
                            break;
                        case 195:
                            // Address 195 is reported as 2 for 0x18, 3 for 0x30, 4 for 0xA8 and 1
                            // otherwise, the inverse of setParameterByIndex case 3.
                            if (rv_data[3] == 0x18)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 2.0f);
                            else if (rv_data[3] == 0x30)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 3.0f);
                            else if (rv_data[3] == (byte)0xA8)
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 4.0f);
                            else
                                BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 1.0f);
                            break;
                        default:
                            break;
                    }
                    eventBus.post(BaseEvent.CommonEvent.A_SET_PARAMETER);
                }
            } else {
                // Without a usable reply, the values come from parameterBuf as last read or
                // cached, not from the value just sent.
                float value = ByteUtils.bytesToShort(parameterBuf[address], parameterBuf[address+1]);
                switch (address) {
                    case 148:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(0, 0, (float)parameterBuf[address]);
                        break;

                    case 149:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(0, 1, (float)parameterBuf[address]);
                        break;

                    case 150:
                    case 151:
                    case 152:
                    case 153:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects((address - 148), 0, (float)parameterBuf[address]);
                        break;

                    case 154:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 0, (value / 20450.0f) * 100);
                        break;
                    case 156:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 1, (value / 20450.0f) * 100);
                        break;
                    case 158:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 2, (value / 20450.0f) * 100);
                        break;
                    case 160:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(6, 3, (value / 20450.0f) * 100);
                        break;

                    case 162:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 0, (value / 31000.0f) * 100);
                        break;
                    case 164:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 1, (value / 31000.0f) * 100);
                        break;
                    case 166:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 2, (value / 31000.0f) * 100);
                        break;
                    case 168:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(7, 3, (value / 31000.0f) * 100);
                        break;

                    case 170:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 0, (value / 20400.0f) * 100);
                        break;
                    case 172:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 1, (value / 20400.0f) * 100);
                        break;
                    case 174:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 2, (value / 20400.0f) * 100);
                        break;
                    case 176:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(8, 3, (value / 20400.0f) * 100);
                        break;

                    case 178:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 0, (value / 5120.0f) * 100);
                        break;
                    case 180:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 1, (value / 5120.0f) * 100);
                        break;
                    case 182:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 2, (value / 5120.0f) * 100);
                        break;
                    case 184:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(9, 3, (value / 5120.0f) * 100);
                        break;
                    case 186:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 0, (value / 5120.0f) * 100);
                        break;
                    case 188:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 1, (value / 5120.0f) * 100);
                        break;
                    case 190:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 2, (value / 5120.0f) * 100);
                        break;
                    case 192:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(10, 3, (value / 5120.0f) * 100);
                        break;

                    case 194:
                        BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 0, (float)parameterBuf[address]);
                        break;
                    case 195:
                        if (parameterBuf[195] == 0x18)
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 2.0f);
                        else if (parameterBuf[195] == 0x30)
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 3.0f);
                        else if (parameterBuf[195] == (byte)0xA8)
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 4.0f);
                        else
                            BaseEvent.CommonEvent.A_SET_PARAMETER.setObjects(1, 1, 1.0f);
                        break;
                    default:
                        break;
                }
                eventBus.post(BaseEvent.CommonEvent.A_SET_PARAMETER);
            }
        }
        startCommandLoop(100);
    }

    /**
     * Flashes one target and returns true only if every step succeeded; type follows Infomation's
     * TYPE. Types 0 and 1 enter boot mode with 0x10 or 0x50, send fw1 and then fw2, and switch
     * finalAckCmd to the second image's block command in between. Types 2 and 3 send only fw2, in
     * 0x30 blocks, once the ESC accepts the 01 32 command. For those types, finalCmd 0x01 makes
     * sendFrames finish without a closing exchange.
     */
    public boolean updateFirmware(int type, byte[] fw1, byte[] fw2) {
        boolean bRet = false;
        long start = System.currentTimeMillis();
        sleepMs(500);
        switch(type) {
            case 0:
                // All three reply commands are set before any frame is sent, because sendFrames
                // reads them.
                ackCmd = 0x12; finalCmd = 0x19;	finalAckCmd = 0x15;
                if (enterBootMode((byte) 0x10) && sendFirmwareData((byte) 0x15, fw1, fw1.length)) {
                    finalAckCmd = 0x16;
                    bRet = sendFirmwareData((byte) 0x16, fw2, fw2.length);
                }
                break;
            case 1:
                ackCmd = 0x52; finalCmd = 0x59; finalAckCmd = 0x55;
                if (enterBootMode((byte) 0x50) && sendFirmwareData((byte) 0x55, fw1, fw1.length)) {
                    finalAckCmd = 0x56;
                    bRet = sendFirmwareData((byte) 0x56, fw2, fw2.length);
                }
                break;
            case 2:
            case 3:
                long start1 = System.currentTimeMillis();
                // Up to 2 s of heartbeats to reach the ESC. The code goes on after 2 s even if no
                // reply was accepted.
                while (System.currentTimeMillis() - start1 < 2000) {
                    if (type == 2){
                        if (sendHeartbeat((byte) 0x31)) {
                            if (checkHeartbeat((byte) 0x31)){
                                EvnotecLog.debug("连接电调1");
                                break;
                            }
                        }
                    }
                    else{
                        if (sendHeartbeat((byte) 0x32)) {
                            if (checkHeartbeat((byte) 0x32)){
                                EvnotecLog.debug("连接电调2");
                                break;
                            }
                        }
                    }
                }

                finalCmd = 0x01; ackCmd = 0x30;
                // Each readStatus call may wait 50000 ms and read twice, so one try can take up to
                // 100 s, and ten tries are allowed.
                int timeout = 50000;
                boolean rebootResult = false;

                for (int i = 0; i < 10; i++) {
                    if (sendSimpleCommand((byte) 0x01, (byte) 0x32)){
                        String readResult = readStatus((byte) 0x01, (byte) 0x32, timeout);
                        if ("true".equals(readResult)){
                            rebootResult = true;
                            break;
                        }
                    }
                }

                if (rebootResult) {
                    bRet = sendFirmwareData((byte) 0x30, fw2, fw2.length);
                }
                break;
            default:
                break;
        }
        EvnotecLog.debug(String.format(Locale.getDefault(), "总时间： %d,  return: %s", (System.currentTimeMillis() - start), String.valueOf(bRet)));
        sleepMs(500);
        return bRet;
    }

    /**
     * Turns a screen index into a parameter write. Indexes 0 and 1 go to 148 and 149, 2 to 194,
     * and 3 to 195 as a code (1 to 2, 2 to 24, 3 to 48, anything else to 168). Indexes 4 to 7 go
     * to 150 to 153. Indexes 8 to 12 add the slot in values[0] to the bases 154, 162, 170, 178 and
     * 186 and scale the percentage in values[1], so index 9 with 50.0 writes 15500. values[0] must
     * be an Integer and values[1] a Float.
     */
    private void setParameterByIndex(int index, Object[] values) {
        switch (index) {
            case 0:
            case 1:
                setParameter(index + 148, ((Integer) values[0]).intValue());
                break;
            case 2:
                setParameter(index + 192, ((Integer) values[0]).intValue());
                break;
            case 3:
                if (((Integer) values[0]).intValue() == 1) {
                    setParameter(index + 192, 2);
                    break;
                }
                if (((Integer) values[0]).intValue() == 2) {
                    setParameter(index + 192, 24);
                    break;
                }
                if (((Integer) values[0]).intValue() == 3) {
                    setParameter(index + 192, 48);
                    break;
                }
                setParameter(index + 192, 168);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setParameter(index + 146, ((Integer) values[0]).intValue());
                break;
            case 8:
                setParameter(index + 146 + ((Integer) values[0]).intValue(), (int) (((Float) values[1]).floatValue() / 100.0f * 20450.0f));
                break;
            case 9:
                setParameter(index + 153 + ((Integer) values[0]).intValue(), (int) (((Float) values[1]).floatValue() / 100.0f * 31000.0f));
                break;
            case 10:
                setParameter(index + 160 + ((Integer) values[0]).intValue(), (int) (((Float) values[1]).floatValue() / 100.0f * 20400.0f));
                break;
            case 11:
                setParameter(index + 167 + ((Integer) values[0]).intValue(), (int) (((Float) values[1]).floatValue() / 100.0f * 5120.0f));
                break;
            case 12:
                setParameter(index + 174 + ((Integer) values[0]).intValue(), (int) (((Float) values[1]).floatValue() / 100.0f * 5120.0f));
                break;
            default:
                break;
        }
    }

    /**
     * Runs up to ten rounds. The mode command (0x10 or 0x50) is repeated until its reply (0x11 or
     * 0x51) arrives. Then, in that round or later ones, the 0x1a or 0x5a command is sent with data
     * 1 and succeeds when the reply carries the value 2. entered keeps the first step from
     * repeating once it has worked. Returns false after ten rounds.
     */
    private boolean enterBootMode(byte mode) {
        boolean entered = false;
        for (int i = 0; i < 10; i++) {
            if (mode == (byte) 0x10) {
                if (!entered && sendCommand((byte) 0x10, 0) && "true".equals(readStatus((byte) 0x11, (byte) 0, timeoutMs))) {
                    entered = true;
                }
                if (entered && sendCommand((byte) 0x1a, 1) && checkReply((byte) 0x1a, 2)) {
                    return true;
                }
            } else if (mode == (byte) 0x50) {
                if (!entered && sendCommand((byte) 0x50, 0) && "true".equals(readStatus((byte) 0x51, (byte) 0, timeoutMs))) {
                    entered = true;
                }
                if (entered && sendCommand((byte) 0x5a, 1) && checkReply((byte) 0x5a, 2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Interrupts are logged and swallowed; catching InterruptedException clears the thread's
     * interrupt flag.
     */
    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            EvnotecLog.errorWithThrowable(tag, e);
        }
    }

    /**
     * Runs on the calling thread up to switchNotify, then hands the write to the handler thread,
     * where it waits for the reply.
     */
    private void setBleName(String name) {
        stopCommandLoop();
        sleepMs(500);
        switchNotify("CMD");
        handler.post(() -> writeBleName(name));
    }

    /**
     * Sends the text command on the CMD characteristic and reports success when the reply contains
     * "OK+NAME". A_SET_BLE_NAME is preset to false, so every failure path posts false with the
     * name. Afterwards notifications return to the data channel, which repeats mode detection and
     * A_BLE_CONNECTED, and the heartbeat resumes.
     */
    private void writeBleName(String name) {
        byte[] bytes = String.format(Locale.getDefault(), "AT+NAME[%s]", name).getBytes();
        // With timeout 0, verifyEcho reads only packets that are already waiting, clearing them
        // before the command is sent; its result is ignored.
        verifyEcho(bytes, 0L);
        // Set here so that sendBytes uses the CMD characteristic even if onNotifySuccess has not
        // set it yet.
        channel = 1;
        BaseEvent.CommonEvent.A_SET_BLE_NAME.setObjects(false, name);
        if (sendBytes(bytes)) {
            EvnotecLog.error("sendCMD: " + ByteUtils.formatHex(bytes, bytes.length));
            byte[] rv_data = readResponse(timeoutMs * 2);
            if (rv_data != null && rv_data.length > 0) {
                EvnotecLog.error(ByteUtils.formatHex(rv_data, rv_data.length));
                if (new String(rv_data).contains("OK+NAME")) {
                    BaseEvent.CommonEvent.A_SET_BLE_NAME.setObjects(true, name);
                    eventBus.post(BaseEvent.CommonEvent.A_SET_BLE_NAME);
                } else {
                    eventBus.post(BaseEvent.CommonEvent.A_SET_BLE_NAME);
                }
            } else {
                eventBus.post(BaseEvent.CommonEvent.A_SET_BLE_NAME);
            }
        } else {
            eventBus.post(BaseEvent.CommonEvent.A_SET_BLE_NAME);
        }
        switchNotify("DATA");
        channel = 0;
        startCommandLoop(100);
    }

    /**
     * Returns "true", "" or "false" from readStatus. It first tries 0x70 heartbeats for up to 1 s,
     * stopping at the first accepted reply, and sends the mode command even if none was accepted.
     * For 0x31 and 0x32, a "true" reply is followed by up to 1 s of heartbeats in the new mode and
     * then restartEsc, whose result is returned instead.
     */
    private String switchMode(byte mode) {
        String result = "false";
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1000 && (!sendHeartbeat((byte) 0x70) || !checkHeartbeat((byte) 0x70))) ;
        if (sendSimpleCommand((byte) 0xb2, mode)) {
            // 0xb3 is the reply to 0xb2 and is checked against mode, with a 2000 ms wait.
            result = readStatus((byte) 0xb3, mode, 2000L);
            if ("true".equals(result) && (mode == 0x31 || mode == 0x32)) {
                long start1 = System.currentTimeMillis();
                while (System.currentTimeMillis() - start1 < 1000 && (!sendHeartbeat(mode) || !checkHeartbeat(mode))) ;
                result = restartEsc(mode, false);
            }
        }
        return result;
    }

    // Powers the ESC off and on again
    private String restartEsc(byte mode, boolean skipHandshake) {
        // For up to 2 s, sends power-off (0xb2 0x33) and then power-on (0xb2 0x34), each needing a
        // matching 0xb3 reply with status 0. Any failure restarts the pair from power-off, with no
        // pause. The result is "true" only when both steps succeed in one round. Unless
        // skipHandshake is set, ten heartbeat exchanges in mode follow; they are only logged and
        // do not change the result.
        String result = "false";
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 2000) {
            if (!sendSimpleCommand((byte) 0xb2, (byte) 0x33)) {
                EvnotecLog.debug("电调断电 发送 失败");
                continue;
            }
            if (!"true".equals(readStatus((byte) 0xb3, (byte) 0x33, timeoutMs * 2))) {
                EvnotecLog.debug("电调断电 回应 失败");
                continue;
            }
            if (!sendSimpleCommand((byte) 0xb2, (byte) 0x34)) {
                EvnotecLog.debug("电调上电 发送 失败");
                continue;
            }
            if ("true".equals(readStatus((byte) 0xb3, (byte) 0x34, timeoutMs * 2))) {
                result = "true";
                break;
            }
            EvnotecLog.debug("电调上电 回应 失败");
        }
        if (!skipHandshake) {
            for (int i = 0; i < 20; i += 2) {
                if (sendHeartbeat(mode)) {
                    if (checkHeartbeat(mode)) {
                        EvnotecLog.debug("电调重新上电后接收握手包成功");
                    } else {
                        EvnotecLog.debug("电调重新上电后接收握手包失败");
                    }
                } else {
                    EvnotecLog.debug("电调重新上电后发送握手包失败");
                }
            }
        }
        return result;
    }

    /**
     * Moves obtainInfo onto the handler thread, where it runs between heartbeat runs.
     */
    private void postObtainInfo() {
        handler.post(() -> obtainInfo());
    }

    /**
     * Reads the info record for the current mode and reports it. The tip code posted first is 5
     * for 0x98 and for unlisted modes, 2 for 0x50, 3 for 0x31 and 4 for 0x32. The heartbeat
     * restarts whether or not the read worked.
     */
    private void obtainInfo() {
        switch (currentMode) {
            case (byte) 0x98:
                infoCmd = 0x14;
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(5);
                break;
            case 0x50:
                infoCmd = 0x54;
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(2);
                break;
            case 0x31:
                infoCmd = 0x07;
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(3);
                break;
            case 0x32:
                infoCmd = 0x07;
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(4);
                break;
            default:
                infoCmd = (byte) 0xb4;
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(5);
                break;
        }
        eventBus.postSticky(BaseEvent.CommonEvent.A_CONNECT_TIPS);
        infoReady = readInfomation(infoCmd);
        BaseEvent.CommonEvent.A_OBT_INFO.setObject(infoReady);
        eventBus.post(BaseEvent.CommonEvent.A_OBT_INFO);
        startCommandLoop(100);
    }

    /**
     * Starts reading all four targets. It clears both flag arrays and rebuilds the shared plan of
     * (index, mode command, info command, skip) in the order remoteInfo, esc1Info, esc2Info,
     * appInfo. Then it posts S_GET_ALL_INFO for index 0. force travels with every step of the
     * chain and decides whether a failing target is skipped automatically.
     */
    private void obtainAllInfo(boolean force) {
        EvnotecLog.warn("obtAllInfo");
        BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(0);
        eventBus.postSticky(BaseEvent.CommonEvent.A_CONNECT_TIPS);
        infoObtained = new boolean[4];
        firmwareNeeded = new boolean[4];
        staticDatas.infoList = new ArrayList<>();
        staticDatas.infoList.add(new GetInfo(0, (byte) 0x50, (byte) 0x54, false));
        staticDatas.infoList.add(new GetInfo(1, (byte) 0x31, (byte) 0x07, false));
        staticDatas.infoList.add(new GetInfo(2, (byte) 0x32, (byte) 0x07, false));
        staticDatas.infoList.add(new GetInfo(3, (byte) 0x70, (byte) 0xb4, false));
        BaseEvent.CommonEvent.S_GET_ALL_INFO.setObjects(0, force);
        eventBus.post(BaseEvent.CommonEvent.S_GET_ALL_INFO);
    }

    /**
     * Same plan as obtainAllInfo, but infoObtained is kept, so S_UPDATE_FIRMWARE_INFO passes over
     * targets already read.
     */
    private void obtainFirmwareInfo() {
        firmwareNeeded = new boolean[4];
        staticDatas.infoList = new ArrayList<>();
        staticDatas.infoList.add(new GetInfo(0, (byte) 0x50, (byte) 0x54, false));
        staticDatas.infoList.add(new GetInfo(1, (byte) 0x31, (byte) 0x07, false));
        staticDatas.infoList.add(new GetInfo(2, (byte) 0x32, (byte) 0x07, false));
        staticDatas.infoList.add(new GetInfo(3, (byte) 0x70, (byte) 0xb4, false));
        BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObject(0);
        eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
    }

    /**
     * A preset is 41 bytes, written in blocks of 16, 16 and 9 to addresses 153, 169 and 185. Mode
     * 1 sends MODE_PARAMETERS_1, mode 2 sends MODE_PARAMETERS_0, and any other mode sends
     * MODE_PARAMETERS_2. A block that is not echoed back is resent with no retry limit, so this
     * only ends on success, an exception or a lost link.
     */
    private void sendModeParameters(int mode) {
        if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
            return;

        byte[] parameters;
        if (mode == 1) {
            parameters = MODE_PARAMETERS_1;
        } else if (mode == 2) {
            parameters = MODE_PARAMETERS_0;
        } else {
            parameters = MODE_PARAMETERS_2;
        }
        int i = 0;
        while (i < 3) {
            // Blocks of 16, 16 and 9 bytes at offsets 0, 16 and 32 are written to addresses 153,
            // 169 and 185.
            int size = (i == 2) ? 9 : 16;
            try {
                byte[] block = new byte[size];
                int offset = i * 16;
                System.arraycopy(parameters, offset, block, 0, size);
                byte[] sent = sendParameter((byte) 0x75, offset + 153, block);
                if (sent != null) {
                    if (!verifyEcho(sent, timeoutMs)) {
                        // Decrementing before the i++ below repeats the same block.
                        i--;
                    }
                } else {
                    // A null frame means no link or a failed send, so the rest of the preset is
                    // not sent.
                    return;
                }
                i++;
            } catch (Exception e) {
                EvnotecLog.error("sendModeParameter error.");
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sends the 53 bytes held at parameterBuf 148..200 in blocks of 16, 16, 16 and 5 to addresses
     * 148, 164, 180 and 196. Each block must be echoed back exactly. The outer loop repeats passes
     * for up to 2 s, and success means four echoed blocks counted in one pass.
     */
    private boolean sendAllParameters() {
        byte[] parameters = new byte[53];
        System.arraycopy(parameterBuf, 148, parameters, 0, 53);
        long start = System.currentTimeMillis();
        int count = 0;
        while (System.currentTimeMillis() - start < 2000) {
            int failCount = 0;
            boolean done = false;
            count = 0;
            // Each pass allows up to 20 failures. A failure at block 1, 2 or 3 repeats that block,
            // but a failure at block 0 moves on, so that pass cannot reach four and another pass
            // starts if time remains. The 2 s limit is checked only between passes.
            for (int i = 0; i < 4 && failCount <= 20; i++) {
                // A 200 ms pause comes before every block.
                sleepMs(200);
                int size = (i == 3) ? 5 : 16;
                byte[] block = new byte[size];
                int offset = i * 16;
                System.arraycopy(parameters, offset, block, 0, size);
                byte[] sent = sendParameter((byte) 0x75, offset + 148, block);
                if (sent != null) {
                    EvnotecLog.debug("Send All Parameters: " + ByteUtils.bytesToHex(sent));
                    if (!verifyEcho(sent, timeoutMs)) {
                        failCount++;
                        if (i > 0) {
                            i--;
                        }
                    } else {
                        count++;
                        EvnotecLog.debug("i: " + i + "    Count: " + count + "    tCount3");
                        done = count == 4;
                    }
                } else {
                    failCount++;
                    if (i > 0) {
                        i--;
                    }
                }
            }
            if (done) {
                EvnotecLog.debug("发送完毕");
                break;
            }
        }
        return count == 4;
    }

    /**
     * Clears both flags, makes a task if none exists, and posts it after ms. Each call adds one
     * delayed post; stopCommandLoop removes every pending post of the task.
     */
    private void startCommandLoop(int ms) {
        commandPaused = false;
        commandStopped = false;
        if (commandTask == null) {
            commandTask = new CommandTask();
        }
        handler.postDelayed(commandTask, ms);
    }

    /**
     * A run already in progress still reposts itself at its end, but that next run returns at once
     * because commandStopped is set.
     */
    private void stopCommandLoop() {
        commandPaused = true;
        commandStopped = true;
        if (commandTask != null) {
            handler.removeCallbacks(commandTask);
            commandTask = null;
        }
    }

    /**
     * Same scheme for MonitorTask, which polls with 0x90 instead of sending heartbeats.
     */
    private void startMonitor(int ms) {
        monitorPaused = false;
        monitorStopped = false;
        if (monitorTask == null) {
            monitorTask = new MonitorTask();
        }
        handler.postDelayed(monitorTask, ms);
    }

    private void stopMonitor() {
        monitorPaused = true;
        monitorStopped = true;
        if (monitorTask != null) {
            handler.removeCallbacks(monitorTask);
            monitorTask = null;
        }
    }

    /**
     * Dispatches each request event by identity. Handlers that talk to the device mostly stop the
     * heartbeat and wait 500 ms first. They run blocking exchanges on the delivering thread or
     * post them to handler, report through A_ events, and restart the heartbeat. Chained jobs,
     * reading all targets and flashing a list, carry their index in the event and post the same
     * event again for the next step.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceEvent(BaseEvent.CommonEvent event) {
        if (event.equals(BaseEvent.CommonEvent.S_OBT_INFO)) {
            stopCommandLoop();
            sleepMs(500);
            postObtainInfo();
        } else if (event.equals(BaseEvent.CommonEvent.S_OBT_ALL_INFO)) {
            stopCommandLoop();
            sleepMs(500);
            // The event object must be a Boolean, the force flag.
            obtainAllInfo(((Boolean) event.getObject()).booleanValue());
        } else if (event.equals(BaseEvent.CommonEvent.S_GET_ALL_INFO)) {
            int index = (Integer) event.getObjects()[0];
            EvnotecLog.debug("index:" + index);
            boolean force = (Boolean) event.getObjects()[1];
            // The chain goes on while any target is neither read nor skipped. It wraps to index 0
            // after the last one, so targets skipped during one lap are passed over on the next.
            if (!infoObtained[0] && !staticDatas.infoList.get(0).isSkip() || !infoObtained[1] && !staticDatas.infoList.get(1).isSkip()
                    || !infoObtained[2] && !staticDatas.infoList.get(2).isSkip() || !infoObtained[3] && !staticDatas.infoList.get(3).isSkip()) {
                // Tip codes 2 to 5 correspond to indexes 0 to 3.
                BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(index + 2);
                eventBus.postSticky(BaseEvent.CommonEvent.A_CONNECT_TIPS);
                GetInfo info = staticDatas.infoList.get(index);
                // Without force, a target is marked skip after more than five failed tries. With
                // force the loop keeps retrying and posts A_SKIP_INFO after the fifth try. It
                // stops only when the plan entry is marked skip elsewhere, the info is read, or
                // the link drops.
                if (!info.isSkip() && !infoObtained[index]) {
                    infoReady = false;
                    int tries = 0;
                    while (bleManager.isConnected(connectedDevice)) {
                        tries++;
                        // currentMode is set only after a successful switch, and readInfomation
                        // relies on it to choose between esc1Info and esc2Info.
                        if ("true".equals(switchMode(info.getModeCmd()))) {
                            currentMode = info.getModeCmd();
                            EvnotecLog.debug("设备模式切换成功:" + index);
                            infoObtained[index] = readInfomation(info.getInfoCmd());
                            if (infoObtained[index]) {
                                if (info.getModeCmd() == 0x31 || info.getModeCmd() == 0x32) {
                                    // After an ESC has been read, its power is cycled without the
                                    // handshake.
                                    restartEsc(info.getModeCmd(), true);
                                }
                                eventBus.postSticky(BaseEvent.CommonEvent.A_NOT_NEED_SKIP);
                                break;
                            }
                            if (force) {
                                if (info.isSkip()) {
                                    break;
                                }
                                if (tries > 5) {
                                    // A_SKIP_INFO is posted from the handler thread; with force it
                                    // is posted again on every further failed try.
                                    handler.post(() -> {
                                        BaseEvent.CommonEvent.A_SKIP_INFO.setObject(event.getObjects()[0]);
                                        eventBus.postSticky(BaseEvent.CommonEvent.A_SKIP_INFO);
                                        EvnotecLog.debug("设备信息获取失败，需要跳过");
                                    });
                                }
                            } else if (tries > 5) {
                                // Example without force: a target that never answers fails tries 1
                                // to 6. The sixth marks it skip, and the chain moves to the next
                                // index.
                                staticDatas.infoList.get(index).setSkip(true);
                                break;
                            }
                        } else if (force) {
                            if (info.isSkip()) {
                                break;
                            }
                            if (tries > 5) {
                                handler.post(() -> {
                                    BaseEvent.CommonEvent.A_SKIP_INFO.setObject(event.getObjects()[0]);
                                    eventBus.postSticky(BaseEvent.CommonEvent.A_SKIP_INFO);
                                    EvnotecLog.debug("设备信息获取失败，需要跳过");
                                });
                            }
                        } else if (tries > 5) {
                            staticDatas.infoList.get(index).setSkip(true);
                            break;
                        }
                        sleepMs(300);
                    }
                    // The link dropped before the target was read or skipped, so the chain ends
                    // here without a final report.
                    if (!infoObtained[index] && !info.isSkip()) {
                        return;
                    }
                    EvnotecLog.debug(String.format(Locale.getDefault(),
                            "设备信息获取成功: %s,  has info: %s,  isSkip: %s",
                            index, String.valueOf(infoObtained[index]), String.valueOf(info.isSkip())));
                    // After the last index the chain restarts at 0, where the condition above
                    // decides whether anything is left.
                    if (index == staticDatas.infoList.size() - 1) {
                        BaseEvent.CommonEvent.S_GET_ALL_INFO.setObjects(0, force);
                        eventBus.post(BaseEvent.CommonEvent.S_GET_ALL_INFO);
                        return;
                    }
                    BaseEvent.CommonEvent.S_GET_ALL_INFO.setObjects(index + 1, force);
                    eventBus.post(BaseEvent.CommonEvent.S_GET_ALL_INFO);
                    return;
                }
                EvnotecLog.debug("跳过获取设备信息或已有设备信息: " + index);
                if (index == staticDatas.infoList.size() - 1) {
                    BaseEvent.CommonEvent.S_GET_ALL_INFO.setObjects(0, force);
                    eventBus.post(BaseEvent.CommonEvent.S_GET_ALL_INFO);
                } else {
                    BaseEvent.CommonEvent.S_GET_ALL_INFO.setObjects(index + 1, force);
                    eventBus.post(BaseEvent.CommonEvent.S_GET_ALL_INFO);
                }
            } else {
                EvnotecLog.debug("全部信息获取结束:  1-" + String.valueOf(infoObtained[0]) + "    2-" + String.valueOf(infoObtained[1])
                        + "    3-" + String.valueOf(infoObtained[2]) + "    4-" + String.valueOf(infoObtained[3]));
                // Returns the device to 0x70 before reporting, unless it is already there.
                if (currentMode != 0x70 && "true".equals(switchMode((byte) 0x70))) {
                    currentMode = 0x70;
                }
                // Records are listed in plan order, and only for targets that were read.
                List<Infomation> list = new ArrayList<>();
                if (infoObtained[0]) {
                    list.add(remoteInfo);
                }
                if (infoObtained[1]) {
                    list.add(esc1Info);
                }
                if (infoObtained[2]) {
                    list.add(esc2Info);
                }
                if (infoObtained[3]) {
                    list.add(appInfo);
                }
                // S_UPDATE_GET_NEW marks which targets have a different firmware version listed.
                eventBus.post(BaseEvent.CommonEvent.S_UPDATE_GET_NEW);
                BaseEvent.CommonEvent.A_GET_ALL_INFO.setObject(list);
                eventBus.postSticky(BaseEvent.CommonEvent.A_GET_ALL_INFO);
                startCommandLoop(100);
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_SINGLE)) {
            // Flashes one target named in the event: its Infomation and the mode to switch to.
            // Nothing happens when CONTROLLER or HARDWARE is empty or the database has no "final"
            // build for them. In that case the heartbeat, which was not stopped, keeps running.
            Infomation finfo = (Infomation) event.getObjects()[0];
            byte retType = (Byte) event.getObjects()[1];
            if (!finfo.getCONTROLLER().isEmpty() && !finfo.getHARDWARE().isEmpty()) {
                byte[][] fw = BootloaderDatabase.getInstance(this)
                        .queryBootloader("final", finfo.getCONTROLLER(), finfo.getHARDWARE(), finfo.getFIRMWAREU());
                if (fw != null) {
                    stopCommandLoop();
                    sleepMs(500);
                    sentCount = 0;
                    totalCount = 0;
                    finishedCount = 0;
                    firmwareList = new LinkedList<>();
                    firmwareList.add(new Firmware(0, finfo.getTYPE(), fw, retType));
                    // ESC targets (types 2 and 3) flash only the second image, so only that image
                    // counts toward progress.
                    if (finfo.getTYPE() != 2 && finfo.getTYPE() != 3) {
                        totalCount = fw[0].length / 16 + fw[1].length / 16;
                    } else {
                        totalCount = fw[1].length / 16;
                    }
                    BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST.setObject(0);
                    eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST);
                }
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_ALL)) {
            stopCommandLoop();
            sleepMs(500);
            // The release channel comes from the event object and selects which stored build is
            // queried.
            String releaseChannel = (String) event.getObject();
            sentCount = 0;
            totalCount = 0;
            finishedCount = 0;
            firmwareList = new LinkedList<>();
            // Builds the queue in the order remoteInfo, esc1Info, esc2Info, appInfo. A target is
            // added only when its info was read and it is marked as needing firmware. The remote
            // entry is also left out when appInfo's controller equals the name tested here. Each
            // entry's id is its position, and totalCount sums the entries' whole blocks.
            if (infoObtained[0] && firmwareNeeded[0] && (appInfo == null || !appInfo.getCONTROLLER().equals("evnotec X1 Skate"))) {
                byte[][] fw = BootloaderDatabase.getInstance(this).queryLatestBootloader(releaseChannel, remoteInfo.getCONTROLLER(), remoteInfo.getHARDWARE());
                if (fw != null) {
                    firmwareList.add(new Firmware(firmwareList.size(), 1, fw, (byte) 0x50));
                    totalCount += fw[0].length / 16 + fw[1].length / 16;
                }
            }
            if (infoObtained[1] && firmwareNeeded[1]) {
                byte[][] fw = BootloaderDatabase.getInstance(this).queryLatestBootloader(releaseChannel, esc1Info.getCONTROLLER(), esc1Info.getHARDWARE());
                if (fw != null) {
                    firmwareList.add(new Firmware(firmwareList.size(), 2, fw, (byte) 0x31));
                    totalCount += fw[1].length / 16;
                }
            }
            if (infoObtained[2] && firmwareNeeded[2]) {
                byte[][] fw = BootloaderDatabase.getInstance(this).queryLatestBootloader(releaseChannel, esc2Info.getCONTROLLER(), esc2Info.getHARDWARE());
                if (fw != null) {
                    firmwareList.add(new Firmware(firmwareList.size(), 3, fw, (byte) 0x32));
                    totalCount += fw[1].length / 16;
                }
            }
            if (infoObtained[3] && firmwareNeeded[3]) {
                byte[][] fw = BootloaderDatabase.getInstance(this).queryLatestBootloader(releaseChannel, appInfo.getCONTROLLER(), appInfo.getHARDWARE());
                if (fw != null) {
                    firmwareList.add(new Firmware(firmwareList.size(), 0, fw, (byte) 0x10));
                    totalCount += fw[0].length / 16 + fw[1].length / 16;
                }
            }
            // An empty queue reports A_UPDATE_FIRMWARE_EMPTY and resumes the heartbeat.
            if (firmwareList.size() > 0) {
                BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST.setObject(0);
                eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST);
            } else {
                eventBus.post(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_EMPTY);
                startCommandLoop(100);
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST)) {
            // Tries for up to 2 s to bring the device into the image's mode, then flashes on the
            // handler thread 500 ms later. If the mode was not reached, runFirmwareUpdate reports
            // failure.
            updateModeReady = false;
            int index = (Integer) event.getObject();
            Firmware firmware = firmwareList.get(index);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 2000) {
                if (currentMode == firmware.getModeCmd()) {
                    updateModeReady = true;
                    break;
                }
                if ("true".equals(switchMode(firmware.getModeCmd()))) {
                    updateModeReady = true;
                    break;
                }
            }
            handler.postDelayed(() -> runFirmwareUpdate(firmware), 500L);
        } else if (event.equals(BaseEvent.CommonEvent.S_BLE_DISCONNECTED)) {
            // Teardown after a lost link or a finished save. Both tasks stop, the read and update
            // flags are cleared, the data subscription is removed and the device is dropped. The
            // stopped flags are cleared again afterwards; no task exists at that point, so nothing
            // runs until a start call. The Infomation records remain until the next connect.
            stopCommandLoop();
            stopMonitor();
            infoReady = false;
            infoObtained = new boolean[4];
            firmwareNeeded = new boolean[4];
            bleManager.stopNotify(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f2-0000-1000-8000-00805f9b34fb");
            bleManager.removeNotifyCallback(connectedDevice, "0000f1f2-0000-1000-8000-00805f9b34fb");
            bleManager.disconnect(connectedDevice);
            connectedDevice = null;
            commandStopped = false;
            monitorStopped = false;
            eventBus.post(BaseEvent.CommonEvent.A_BLE_DISCONNECTED);
        } else if (event.equals(BaseEvent.CommonEvent.S_CHANGE_MODE)) {
            stopMonitor();
            stopCommandLoop();
            sleepMs(500);
            // Must be a Byte: the mode to switch to.
            byte targetMode = (Byte) event.getObject();
            EvnotecLog.debug(String.format("ACT_MODE_CHANGE Now:%s  To:%s",
                    ByteUtils.byteToHex(currentMode), ByteUtils.byteToHex(targetMode)));
            infoReady = false;
            // Nothing is sent while the link is down, but the heartbeat still restarts below.
            if (bleManager.isConnected(connectedDevice)) {
                String result = switchMode(targetMode);
                if ("true".equals(result)) {
                    currentMode = targetMode;
                    BaseEvent.CommonEvent.A_CHANGE_MODE.setObject(true);
                    eventBus.post(BaseEvent.CommonEvent.A_CHANGE_MODE);
                } else if ("".equals(result)) {
                    // An empty result, status 1 from 0xb3, posts tip 1 together with a failed
                    // change.
                    BaseEvent.CommonEvent.A_CONNECT_TIPS.setObject(1);
                    eventBus.postSticky(BaseEvent.CommonEvent.A_CONNECT_TIPS);
                    BaseEvent.CommonEvent.A_CHANGE_MODE.setObject(false);
                    eventBus.post(BaseEvent.CommonEvent.A_CHANGE_MODE);
                } else {
                    // This is the same retryCount that the heartbeat and transfer loops reset and
                    // increase, so the limit counts failures since whichever of them last reset
                    // it.
                    retryCount++;
                    if (retryCount < retryLimit) {
                        BaseEvent.CommonEvent.A_CHANGE_MODE.setObject(false);
                        eventBus.post(BaseEvent.CommonEvent.A_CHANGE_MODE);
                    } else {
                        eventBus.post(BaseEvent.CommonEvent.S_BLE_FAIL);
                    }
                }
            }
            startCommandLoop(100);
        } else if (event.equals(BaseEvent.CommonEvent.S_BLE_SCAN)) {
            // true restarts the scan, stopping a running one first; false stops it.
            if ((Boolean) event.getObject()) {
                EvnotecLog.debug("ACT_BLE_SCAN start");
                if (scanning) {
                    stopScan();
                }
                startScan();
            } else {
                EvnotecLog.debug("ACT_BLE_SCAN stop");
                stopScan();
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_BLE_CONNECT)) {
            EvnotecLog.debug("ACT_BLE_CONNECT");
            // Must be a BleDevice. If a scan is running, stopping it triggers onScanFinished,
            // which starts the connection because connectPending is set. Otherwise the records are
            // cleared and the connection starts at once.
            connectedDevice = (BleDevice) event.getObject();
            String bleName = connectedDevice.getName();
            connectPending = true;
            BaseEvent.CommonEvent.A_BLE_CONNECTING.setObject(bleName);
            eventBus.post(BaseEvent.CommonEvent.A_BLE_CONNECTING);
            if (scanning) {
                stopScan();
            } else {
                remoteInfo = null;
                appInfo = null;
                bootInfo = null;
                esc1Info = null;
                esc2Info = null;
                connectThread = new ConnectThread();
                connectThread.start();
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_OBT_PARAMETER)) {
            EvnotecLog.debug("ACT_OBT_PARAMETER");
            stopCommandLoop();
            sleepMs(500);
            // Reads all 256 bytes of the parameter table; a failure also clears infoReady.
            boolean result = readBlocks16((byte) 0x74);
            BaseEvent.CommonEvent.A_OBT_PARAMETER.setObject(result);
            eventBus.post(BaseEvent.CommonEvent.A_OBT_PARAMETER);
            if (!result) {
                infoReady = false;
            }
            startCommandLoop(100);
        } else if (event.equals(BaseEvent.CommonEvent.S_GET_PARAMETER)) {
            EvnotecLog.debug("ACT_GET_PARAMETER");
            // Decodes the cached table without talking to the device. Element 0 is 148, 1 is 149,
            // 2 is 194, and 3 is the code of 195. Elements 4 to 6 are 150 to 152, 7 and 8 come
            // from the pair at 196, and 9 is the preset at 153. Elements 10 to 29 are the twenty
            // two-byte values at 154 to 193, 30 is 198, and 31 is 199 and 200. Single bytes are
            // signed, so a stored 200 reads as -56.
            float[] parameter = new float[32];
            parameter[0] = parameterBuf[148];
            parameter[1] = parameterBuf[149];
            parameter[2] = parameterBuf[194];
            if (parameterBuf[195] == 0x18)
                parameter[3] = 2.0f;
            else if (parameterBuf[195] == 0x30)
                parameter[3] = 3.0f;
            else if (parameterBuf[195] == (byte) 0xA8)
                parameter[3] = 4.0f;
            else
                parameter[3] = 1.0f;
            parameter[4] = parameterBuf[150];
            parameter[5] = parameterBuf[151];
            parameter[6] = parameterBuf[152];
            byte[] turbo = new byte[2];
            System.arraycopy(parameterBuf, 196, turbo, 0, 2);
            String turboBits = ByteUtils.toRadixString(turbo, 2);
            // Element 7 is the lowest bit of the pair, taken as the last digit of its binary text.
            parameter[7] = Float.valueOf(turboBits.substring(turboBits.length() - 1));
            // Element 8 drops that bit and scales the rest: if the pair reads as 16385, then 16385
            // >> 1 = 8192, which gives 100.0.
            parameter[8] = (Integer.valueOf(ByteUtils.toRadixString(turbo, 10)).intValue() >> 1) / 8192.0f * 100.0f;
            parameter[9] = parameterBuf[153];
            // Values 0 to 3 sit at 154 to 161 and are divided by 20450; 4 to 7 are divided by
            // 31000, 8 to 11 by 20400, and 12 to 19 by 5120. Each is then multiplied by 100, the
            // same scaling setParameter uses.
            for (int i = 0; i < 20; i++) {
                float value = ByteUtils.bytesToShort(parameterBuf[i * 2 + 154], parameterBuf[i * 2 + 1 + 154]);
                if (i < 4) {
                    parameter[i + 10] = value / 20450.0f * 100.0f;
                } else if (i < 8) {
                    parameter[i + 10] = value / 31000.0f * 100.0f;
                } else if (i < 12) {
                    parameter[i + 10] = value / 20400.0f * 100.0f;
                } else if (i < 16) {
                    parameter[i + 10] = value / 5120.0f * 100.0f;
                } else {
                    parameter[i + 10] = value / 5120.0f * 100.0f;
                }
            }
            parameter[30] = parameterBuf[198];
            parameter[31] = ByteUtils.bytesToShort(parameterBuf[199], parameterBuf[200]);
            EvnotecLog.debug(Arrays.toString(parameter));
            BaseEvent.CommonEvent.A_GET_PARAMETER.setDatas(parameter);
            eventBus.post(BaseEvent.CommonEvent.A_GET_PARAMETER);

            int mileage;
            // The same marker as in unlockLimit10 picks either the four-byte field at 204 or the
            // two-byte field at 146.
            if (parameterBuf[203] == 0x5A) {
                byte[] temp = new byte[4];
                System.arraycopy(parameterBuf, 204, temp, 0, 4);
                mileage = ByteUtils.bytesToInt(temp, 0) * 100;
            } else {
                mileage = ByteUtils.bytesToShort(parameterBuf[146], parameterBuf[147]) * 100;
            }
            // A raw 9 becomes 900 and counts as unlocked; a raw 10 becomes 1000 and does not.
            limitUnlocked = mileage < 1000;
            try {
                // The mileage is saved with the current time; the catch covers a failing save or
                // post.
                PreferenceCache.putObject(this, "Mileage", new Mileage(mileage, new Date()));
                eventBus.post(BaseEvent.CommonEvent.A_MILEAGE_UPDATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_PARAMETER)) {
            stopCommandLoop();
            sleepMs(500);
            EvnotecLog.debug("ACT_SET_PARAMETER");
            // The event object is the screen index for setParameterByIndex, and its objects array
            // holds the values.
            setParameterByIndex(((Integer) event.getObject()).intValue(), event.getObjects());
        } else if (event.equals(BaseEvent.CommonEvent.S_GET_INFO)) {
            EvnotecLog.debug("ACT_GET_INFO: " + String.valueOf(currentMode));
            // For any other mode the event keeps whatever record it carried last.
            switch (currentMode) {
                case (byte) 0x98:
                    BaseEvent.CommonEvent.A_GET_INFO.setObject(bootInfo);
                    break;
                case 0x10:
                case 0x70:
                    BaseEvent.CommonEvent.A_GET_INFO.setObject(appInfo);
                    break;
                case 0x50:
                    BaseEvent.CommonEvent.A_GET_INFO.setObject(remoteInfo);
                    break;
                case 0x31:
                    BaseEvent.CommonEvent.A_GET_INFO.setObject(esc1Info);
                    break;
                case 0x32:
                    BaseEvent.CommonEvent.A_GET_INFO.setObject(esc2Info);
                    break;
                default:
                    break;
            }
            eventBus.post(BaseEvent.CommonEvent.A_GET_INFO);
        } else if (event.equals(BaseEvent.CommonEvent.S_SAVE_PARAMETERS)) {
            stopCommandLoop();
            sleepMs(500);
            EvnotecLog.debug("ACT_SAVE_PARAMETER");
            // Removed so that a later registration does not receive this save request again.
            eventBus.removeStickyEvent(event);
            handler.post(() -> saveParameters());
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_UNLOCK_LIMIT)) {
            // These run directly on the delivering thread and stop the heartbeat themselves.
            unlockLimit10();
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_LOCK_LIMIT)) {
            lockLimit10();
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_BLE_NAME)) {
            stopCommandLoop();
            sleepMs(500);
            setBleName((String) event.getObject());
        } else if (event.equals(BaseEvent.CommonEvent.S_START_MONITORING)) {
            stopCommandLoop();
            // S_SET_MODE is handled by this same method: leaving an ESC mode cycles its power, and
            // then currentMode becomes 0x98. Polling starts 400 ms later.
            BaseEvent.CommonEvent.S_SET_MODE.setObject((byte) 0x98);
            eventBus.post(BaseEvent.CommonEvent.S_SET_MODE);
            startMonitor(400);
        } else if (event.equals(BaseEvent.CommonEvent.S_STOP_MONITORING)) {
            // The heartbeat resumes without another stopCommandLoop, since S_START_MONITORING
            // already stopped it.
            stopMonitor();
            startCommandLoop(100);
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_ADVANCED_MODE)) {
            // Mode 0 writes preset number 3 to address 153 and reports through setParameter. Other
            // values write a whole preset and then re-read the table through S_OBT_PARAMETER,
            // which also restarts the heartbeat.
            int advancedMode = (Integer) event.getObject();
            stopCommandLoop();
            sleepMs(500);
            if (advancedMode == 0) {
                setParameter(153, 3);
            } else {
                sendModeParameters(advancedMode);
                eventBus.post(BaseEvent.CommonEvent.S_OBT_PARAMETER);
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_PARAMETERS)) {
            stopCommandLoop();
            sleepMs(500);
            EvnotecLog.debug("ACT_SET_PARAMETERS");
            // index 8 to 12 picks a group of four two-byte values, written in one frame at (index
            // - 8) * 8 + 154, so index 9 goes to 162. Each percentage becomes a big-endian value:
            // 50.0 in group 9 becomes 15500, sent as 3C 8C.
            int index = (Integer) event.getObject();
            float[] datas = event.getDatas();
            byte[] values = new byte[8];
            switch (index) {
                case 8:
                    for (int i = 0; i < 4; i++) {
                        values[i * 2] = (byte) ((int) (datas[i] / 100.0f * 20450.0f) >> 8);
                        values[i * 2 + 1] = (byte) ((int) (datas[i] / 100.0f * 20450.0f) & 0xff);
                    }
                    break;
                case 9:
                    for (int i = 0; i < 4; i++) {
                        values[i * 2] = (byte) ((int) (datas[i] / 100.0f * 31000.0f) >> 8);
                        values[i * 2 + 1] = (byte) ((int) (datas[i] / 100.0f * 31000.0f) & 0xff);
                    }
                    break;
                case 10:
                    for (int i = 0; i < 4; i++) {
                        values[i * 2] = (byte) ((int) (datas[i] / 100.0f * 20400.0f) >> 8);
                        values[i * 2 + 1] = (byte) ((int) (datas[i] / 100.0f * 20400.0f) & 0xff);
                    }
                    break;
                case 11:
                case 12:
                    for (int i = 0; i < 4; i++) {
                        values[i * 2] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) >> 8);
                        values[i * 2 + 1] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) & 0xff);
                    }
                    break;
                default:
                    break;
            }
            // sendParameter returns null without a link, and verifyEcho returns false for null.
            byte[] sent = sendParameter((byte) 0x75, (index - 8) * 8 + 154, values);
            if (verifyEcho(sent, timeoutMs)) {
                EvnotecLog.debug("设置参数成功，回应一样数据");
            }
            // The reported values are decoded from the frame that was sent, not from the echo. The
            // group number is index - 2, matching the numbers setParameter reports for addresses
            // 154 to 192.
            if (sent != null) {
                byte[] echo = new byte[8];
                float[] result = new float[4];
                System.arraycopy(sent, 3, echo, 0, 8);
                for (int i = 0; i < 4; i++) {
                    float value = ByteUtils.bytesToShort(echo[i * 2], echo[i * 2 + 1]);
                    switch (index) {
                        case 8:
                            result[i] = value / 20450.0f * 100.0f;
                            break;
                        case 9:
                            result[i] = value / 31000.0f * 100.0f;
                            break;
                        case 10:
                            result[i] = value / 20400.0f * 100.0f;
                            break;
                        case 11:
                        case 12:
                            result[i] = value / 5120.0f * 100.0f;
                            break;
                        default:
                            break;
                    }
                }
                BaseEvent.CommonEvent.A_SET_PARAMETERS.setObject(index - 2);
                BaseEvent.CommonEvent.A_SET_PARAMETERS.setDatas(result);
                eventBus.post(BaseEvent.CommonEvent.A_SET_PARAMETERS);
            }
            startCommandLoop(100);
        } else if (event.equals(BaseEvent.CommonEvent.S_BLE_FAIL)) {
            // Teardown after a failed connection or a lost link. Unlike S_BLE_DISCONNECTED, it
            // keeps infoObtained, firmwareNeeded and the stopped flags. It also removes the sticky
            // copy of this event posted by connectCallback or CommandTask.
            stopCommandLoop();
            stopMonitor();
            sleepMs(500);
            EvnotecLog.warn("S_BLE_FAIL");
            infoReady = false;
            bleManager.stopNotify(connectedDevice, "0000f1f0-0000-1000-8000-00805f9b34fb", "0000f1f2-0000-1000-8000-00805f9b34fb");
            bleManager.removeNotifyCallback(connectedDevice, "0000f1f2-0000-1000-8000-00805f9b34fb");
            bleManager.disconnect(connectedDevice);
            connectedDevice = null;
            eventBus.post(BaseEvent.CommonEvent.A_BLE_FAIL);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.S_CACHE_PARAMETER)) {
            EvnotecLog.debug("S_CACHE_PARAMETER");
            // Edits only the cached table, which S_SAVE_PARAMETERS later sends from 148 to 200.
            // Indexes 1 to 10 set single fields, 11 loads a preset, and 12 to 16 fill a group of
            // four values.
            int index = (Integer) event.getObject();
            float[] datas = event.getDatas();
            switch (index) {
                case 1:
                    parameterBuf[148] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 2:
                    parameterBuf[149] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 3:
                    parameterBuf[194] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 4:
                    // Stores the code for 195: 1 becomes 2, 2 becomes 24, 3 becomes 48, and
                    // anything else becomes 0xA8.
                    if ((int) datas[0] == 1) {
                        parameterBuf[195] = 2;
                    } else if ((int) datas[0] == 2) {
                        parameterBuf[195] = 24;
                    } else if ((int) datas[0] == 3) {
                        parameterBuf[195] = 48;
                    } else {
                        parameterBuf[195] = (byte) 0xA8;
                    }
                    break;
                case 5:
                    parameterBuf[150] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 6:
                    parameterBuf[151] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 7:
                    parameterBuf[152] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 8: {
                    // The value is stored with 8192 added, so 100 is saved as 8292 in 196 and 197.
                    byte[] value = ByteUtils.shortToBytes((short) (datas[0] + 8192.0f));
                    parameterBuf[196] = value[0];
                    parameterBuf[197] = value[1];
                    break;
                }
                case 9:
                    parameterBuf[198] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 10:
                    // Stored big-endian in 199 and 200.
                    parameterBuf[199] = (byte) ((int) datas[0] >> 8);
                    parameterBuf[200] = (byte) ((int) datas[0] & 0xff);
                    break;
                case 11:
                    // A preset fills 153 to 193 and triggers S_GET_PARAMETER so the new values are
                    // reported. Any other choice only sets the preset byte to 3.
                    if ((int) datas[0] == 0) {
                        System.arraycopy(MODE_PARAMETERS_0, 0, parameterBuf, 153, MODE_PARAMETERS_0.length);
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    } else if ((int) datas[0] == 1) {
                        System.arraycopy(MODE_PARAMETERS_1, 0, parameterBuf, 153, MODE_PARAMETERS_1.length);
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    } else if ((int) datas[0] == 2) {
                        System.arraycopy(MODE_PARAMETERS_2, 0, parameterBuf, 153, MODE_PARAMETERS_2.length);
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    } else {
                        parameterBuf[153] = 3;
                    }
                    break;
                case 12:
                    for (int i = 0; i < 4; i++) {
                        parameterBuf[154 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 20450.0f) >> 8);
                        parameterBuf[155 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 20450.0f) & 0xff);
                    }
                    // Editing a group forces the preset byte to 3, and S_GET_PARAMETER is posted
                    // again only when that byte changes.
                    if (parameterBuf[153] != 3) {
                        parameterBuf[153] = 3;
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    }
                    break;
                case 13:
                    for (int i = 0; i < 4; i++) {
                        parameterBuf[162 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 31000.0f) >> 8);
                        parameterBuf[163 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 31000.0f) & 0xff);
                    }
                    if (parameterBuf[153] != 3) {
                        parameterBuf[153] = 3;
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    }
                    break;
                case 14:
                    for (int i = 0; i < 4; i++) {
                        parameterBuf[170 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 20400.0f) >> 8);
                        parameterBuf[171 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 20400.0f) & 0xff);
                    }
                    if (parameterBuf[153] != 3) {
                        parameterBuf[153] = 3;
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    }
                    break;
                case 15:
                    for (int i = 0; i < 4; i++) {
                        parameterBuf[178 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) >> 8);
                        parameterBuf[179 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) & 0xff);
                    }
                    if (parameterBuf[153] != 3) {
                        parameterBuf[153] = 3;
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    }
                    break;
                case 16:
                    for (int i = 0; i < 4; i++) {
                        parameterBuf[186 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) >> 8);
                        parameterBuf[187 + i * 2] = (byte) ((int) (datas[i] / 100.0f * 5120.0f) & 0xff);
                    }
                    if (parameterBuf[153] != 3) {
                        parameterBuf[153] = 3;
                        eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
                    }
                    break;
                default:
                    break;
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_SET_MODE)) {
            // When the device leaves an ESC mode, the ESC's power is cycled with handshake before
            // the new mode is stored. The mode's name is saved to preferences.
            byte mode = currentMode;
            if (mode == 0x31 || mode == 0x32) {
                restartEsc(currentMode, false);
            }
            currentMode = (Byte) event.getObject();
            PreferenceCache.putString(this, "SkateBoardMode", Common.getModeName(currentMode));
        } else if (event.equals(BaseEvent.CommonEvent.S_GET_INFOMATION)) {
            EvnotecLog.debug("S_GET_INFOMATION");
            // Returns all four records in plan order and clears the sticky request.
            BaseEvent.CommonEvent.A_GET_INFOMATION.setObjects(remoteInfo, esc1Info, esc2Info, appInfo);
            eventBus.postSticky(BaseEvent.CommonEvent.A_GET_INFOMATION);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_GET_NEW)) {
            // For each target that was read, every "final" version listed for its controller and
            // hardware is compared with the version on the device, and any entry that differs
            // marks the target as needing firmware. With listed versions 1.0 and 1.1 and the
            // device on 1.1, the 1.0 entry differs, so the flag is set.
            boolean hasNew = false;
            if (infoObtained[0]) {
                List list = BootloaderDatabase.getInstance(this).queryVersions("final", remoteInfo.getCONTROLLER(), remoteInfo.getHARDWARE());
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (!((String) list.get(i)).equals(remoteInfo.getFIRMWARE())) {
                            firmwareNeeded[0] = true;
                            hasNew = true;
                        }
                    }
                }
            }
            if (infoObtained[1]) {
                List list = BootloaderDatabase.getInstance(this).queryVersions("final", esc1Info.getCONTROLLER(), esc1Info.getHARDWARE());
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (!((String) list.get(i)).equals(esc1Info.getFIRMWARE())) {
                            firmwareNeeded[1] = true;
                            hasNew = true;
                        }
                    }
                }
            }
            if (infoObtained[2]) {
                List list = BootloaderDatabase.getInstance(this).queryVersions("final", esc2Info.getCONTROLLER(), esc2Info.getHARDWARE());
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (!((String) list.get(i)).equals(esc2Info.getFIRMWARE())) {
                            firmwareNeeded[2] = true;
                            hasNew = true;
                        }
                    }
                }
            }
            if (infoObtained[3]) {
                List list = BootloaderDatabase.getInstance(this).queryVersions("final", appInfo.getCONTROLLER(), appInfo.getHARDWARE());
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (!((String) list.get(i)).equals(appInfo.getFIRMWARE())) {
                            firmwareNeeded[3] = true;
                            hasNew = true;
                        }
                    }
                }
            }
            BaseEvent.CommonEvent.A_UPDATE_GET_NEW.setObject(hasNew);
            eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_GET_NEW);
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_FORCE)) {
            // Marks all four targets; S_UPDATE_FIRMWARE_ALL still takes only those whose info was
            // read.
            firmwareNeeded = new boolean[]{true, true, true, true};
            BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_ALL.setObject("final");
            eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_ALL);
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_OBT_INFO)) {
            // Rebuilds the plan and steps through it with S_UPDATE_FIRMWARE_INFO.
            stopCommandLoop();
            sleepMs(500);
            obtainFirmwareInfo();
        } else if (event.equals(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO)) {
            // Steps like S_GET_ALL_INFO with force always on, so failing targets are never skipped
            // automatically. The final step posts the sticky A_GET_ALL_INFO with whatever list it
            // already carries. It neither switches back to 0x70 nor checks for new versions.
            int index = (Integer) event.getObject();
            EvnotecLog.debug("index:" + index);
            if (!infoObtained[0] && !staticDatas.infoList.get(0).isSkip() || !infoObtained[1] && !staticDatas.infoList.get(1).isSkip()
                    || !infoObtained[2] && !staticDatas.infoList.get(2).isSkip() || !infoObtained[3] && !staticDatas.infoList.get(3).isSkip()) {
                GetInfo info = staticDatas.infoList.get(index);
                if (!info.isSkip() && !infoObtained[index]) {
                    infoReady = false;
                    int tries = 0;
                    while (bleManager.isConnected(connectedDevice)) {
                        tries++;
                        if ("true".equals(switchMode(info.getModeCmd()))) {
                            currentMode = info.getModeCmd();
                            EvnotecLog.debug("设备模式切换成功:" + index);
                            infoObtained[index] = readInfomation(info.getInfoCmd());
                            if (infoObtained[index]) {
                                if (info.getModeCmd() == 0x31 || info.getModeCmd() == 0x32) {
                                    restartEsc(info.getModeCmd(), true);
                                }
                                eventBus.postSticky(BaseEvent.CommonEvent.A_NOT_NEED_SKIP);
                                break;
                            }
                            if (info.isSkip()) {
                                break;
                            }
                            if (tries > 5) {
                                handler.post(() -> {
                                    BaseEvent.CommonEvent.A_SKIP_INFO.setObject(event.getObject());
                                    eventBus.postSticky(BaseEvent.CommonEvent.A_SKIP_INFO);
                                    EvnotecLog.debug("设备信息获取失败，需要跳过");
                                });
                            }
                        } else {
                            if (info.isSkip()) {
                                break;
                            }
                            if (tries > 5) {
                                handler.post(() -> {
                                    BaseEvent.CommonEvent.A_SKIP_INFO.setObject(event.getObject());
                                    eventBus.postSticky(BaseEvent.CommonEvent.A_SKIP_INFO);
                                    EvnotecLog.debug("设备信息获取失败，需要跳过");
                                });
                            }
                        }
                        sleepMs(300);
                    }
                    if (!infoObtained[index] && !info.isSkip()) {
                        return;
                    }
                    EvnotecLog.debug(String.format(Locale.getDefault(),
                            "设备信息获取成功: %s,  has info: %s,  isSkip: %s",
                            index, String.valueOf(infoObtained[index]), String.valueOf(info.isSkip())));
                    if (index == staticDatas.infoList.size() - 1) {
                        BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObject(0);
                        eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
                        return;
                    }
                    BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObject(index + 1);
                    eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
                    return;
                }
                EvnotecLog.debug("跳过获取设备信息或已有设备信息: " + index);
                if (index == staticDatas.infoList.size() - 1) {
                    BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObject(0);
                    eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
                } else {
                    BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObject(index + 1);
                    eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
                }
            } else {
                EvnotecLog.debug("全部信息获取结束:  1-" + String.valueOf(infoObtained[0]) + "    2-" + String.valueOf(infoObtained[1])
                        + "    3-" + String.valueOf(infoObtained[2]) + "    4-" + String.valueOf(infoObtained[3]));
                eventBus.postSticky(BaseEvent.CommonEvent.A_GET_ALL_INFO);
                startCommandLoop(100);
            }
        } else if (event.equals(BaseEvent.CommonEvent.S_GET_BATTERY_INFO)) {
            EvnotecLog.debug("ACT_GET_PARAMETER");
            // The first two values are boxed as Integer and the rest as Float, all taken from 148,
            // 149 and 194.
            Object[] values = {(int) parameterBuf[148], (int) parameterBuf[149], (float) parameterBuf[194],
                    (float) parameterBuf[148], (float) parameterBuf[149], (float) parameterBuf[194],
                    (float) parameterBuf[148], (float) parameterBuf[149], (float) parameterBuf[194]};
            BaseEvent.CommonEvent.A_GET_BATTERY_INFO.setObjects(values);
            eventBus.post(BaseEvent.CommonEvent.A_GET_BATTERY_INFO);
        }
    }

    /**
     * Flashes one queued image on the handler thread. On success, either the batch is complete and
     * A_UPDATE_FIRMWARE_SUCCESS is posted, or S_UPDATE_FIRMWARE_LIST is posted for id + 1. Any
     * failure ends the whole batch. Both endings set currentMode to 0x70 and restart the
     * heartbeat.
     */
    private void runFirmwareUpdate(Firmware firmware) {
        BaseEvent.CommonEvent.A_UPDATE_NAME.setObject(firmware.getType());
        eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_NAME);
        if (updateModeReady && updateFirmware(firmware.getType(), firmware.getFirmwares()[0], firmware.getFirmwares()[1])) {
            finishedCount++;
            if (finishedCount == firmwareList.size()) {
                EvnotecLog.debug(String.format(Locale.getDefault(), "1 success: %s, size: %s",
                        finishedCount, firmwareList.size()));
                eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_SUCCESS);
                currentMode = 0x70;
                startCommandLoop(100);
            } else {
                BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST.setObject(firmware.getId() + 1);
                eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_LIST);
            }
        } else {
            eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_FAIL);
            currentMode = 0x70;
            startCommandLoop(100);
        }
    }

    /**
     * Saves only in mode 0x70: all 53 bytes are sent and confirmed with saveCheck, and then the
     * link is closed through S_BLE_DISCONNECTED. A failure posts A_SAVE_PARAMETERS_FAIL and
     * resumes the heartbeat. Any other mode closes the link without saving. With no link, nothing
     * is posted and the heartbeat stays stopped.
     */
    private void saveParameters() {
        if (bleManager.isConnected(connectedDevice)) {
            if (currentMode == 0x70) {
                if (sendAllParameters()) {
                    if (saveCheck()) {
                        EvnotecLog.debug("保存成功，断开连接");
                        eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
                    }
                    else {
                        EvnotecLog.debug("保存失败，断开连接1");
                        eventBus.postSticky(BaseEvent.CommonEvent.A_SAVE_PARAMETERS_FAIL);
                        startCommandLoop(100);
                    }
                } else {
                    EvnotecLog.debug("保存失败，断开连接2");
                    eventBus.postSticky(BaseEvent.CommonEvent.A_SAVE_PARAMETERS_FAIL);
                    startCommandLoop(100);
                }
            } else {
                EvnotecLog.debug("不是参数设定状态，断开连接");
                eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
            }
        }
    }

    /**
     * handleMessage is empty, so this handler only runs posted Runnables on the background looper.
     */
    private class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Starts the connection off the calling thread; the result comes back through connectCallback.
     * retryCount is reset so that CommandTask's failure count starts from zero for the new link.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                retryCount = 0;
                bleManager.connect(connectedDevice, connectCallback);
            } catch (Exception e) {
                FileLogger.write("ConnectThread->" + e.toString());
            }
        }
    }


    /**
     * Polls 0x90 every 10 ms. A 20-byte 0x91 reply is decoded as follows: voltage is 1/1000 of
     * bytes 1..2, and current is the signed value of bytes 3..4 divided by 32 (0x00 0x40 gives
     * 2.0). Bytes 5..8 hold the two temperatures, bytes 9..12 are each /10, bytes 13..14 are
     * /1000, and byte 15 holds speed in its low 7 bits and light in bit 7 (0 or 128). Posted in
     * the screens' order: speed, current, ESC (MOSFET) and motor temperature, trip (bytes 13..14),
     * bytes 9..10 (odometer), voltage, bytes 11..12 (charge %), bit 7 flag, 0 (frame valid). The
     * task keeps rescheduling while paused, but a lost link stops it.
     */
    private class MonitorTask implements Runnable {
        @Override
        public void run() {
            if (monitorStopped) {
                return;
            }
            // Without a link, the chain ends and is not rescheduled.
            if (connectedDevice == null || !bleManager.isConnected(connectedDevice))
                {
                    if (connectedDevice == null)
                        EvnotecLog.warn("BLE is null");
                    else
                        EvnotecLog.warn("BLE is not connect");
                    return;
                }
                try {
                    // While paused or on the CMD channel, no frame is sent, but the task still
                    // reschedules.
                    if (!monitorPaused && channel == 0) {
                        // send command
                        if (sendCommand((byte) 0x90, 0)) {
                            // read response
                            try {
                                byte[] rv_data = readResponse(timeoutMs);

                                if (rv_data != null && rv_data.length == 20) {
                                    // Any 20-byte reply reports monitoring as working before its
                                    // first byte and CRC are checked.
                                    BaseEvent.CommonEvent.A_MONITORING_STATUS.setObject(true);
                                    eventBus.post(BaseEvent.CommonEvent.A_MONITORING_STATUS);
                                    byte[] crc = CrcUtil.computeCrc(rv_data, 0, rv_data.length - 1);
                                    if (rv_data[0] == (byte) 0x91 && rv_data[rv_data.length - 1] == crc[1]) {
                                        float voltage = ByteUtils.bytesToShort(rv_data[1], rv_data[2]) / 1000.0f;
                                        float current = (rv_data[3] << 8 | rv_data[4] & 0x0ff) / 32.0f;
                                        float mosfetTemperature = calcTemp(ByteUtils.bytesToShort(rv_data[5], rv_data[6]));
                                        float motorTemperature = calcTempAlt(ByteUtils.bytesToShort(rv_data[7], rv_data[8]));
                                        float odometer = ByteUtils.bytesToShort(rv_data[9], rv_data[10]) / 10.0f;
                                        float charge = ByteUtils.bytesToShort(rv_data[11], rv_data[12]) / 10.0f;
                                        float trip = ByteUtils.bytesToShort(rv_data[13], rv_data[14]) / 1000.0f;
                                        float speed = rv_data[15] & 0x7f;
                                        float light = rv_data[15] & 0x80;
                                        BaseEvent.CommonEvent.A_GET_MONITORING.setDatas(speed, current, mosfetTemperature, motorTemperature,
                                                trip, odometer, voltage, charge, light, 0f);
                                        eventBus.post(BaseEvent.CommonEvent.A_GET_MONITORING);
                                    }
                                } else {
                                    BaseEvent.CommonEvent.A_MONITORING_STATUS.setObject(false);
                                    eventBus.post(BaseEvent.CommonEvent.A_MONITORING_STATUS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EvnotecLog.error("send fail");
                        }
                    }

                    // The next poll runs 10 ms after this one finishes, and each poll can wait up
                    // to timeoutMs for its reply. An exception thrown outside the inner try skips
                    // this repost and ends the chain.
                    handler.postDelayed(this, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Sends one heartbeat every 300 ms while connected and checks its reply; success resets
     * retryCount and failure adds to it. With no device, it keeps polling every 300 ms. With a
     * device that is not connected, it checks every 150 ms and, once retryCount passes 30, posts a
     * sticky S_BLE_FAIL and stops. Starting from zero, that takes 31 checks, about 4.5 s.
     */
    private class CommandTask implements Runnable {
        @Override
        public void run() {
            if (commandStopped) {
                return;
            }
            if (connectedDevice == null) {
                EvnotecLog.warn("BLE is null");
                retryCount++;
                handler.postDelayed(this, 300);
                return;
            }
            if (!bleManager.isConnected(connectedDevice)) {
                EvnotecLog.warn("BLE is not connect");
                retryCount++;
                if (retryCount > 30) {
                    EvnotecLog.error("not connect fail max");
                    eventBus.postSticky(BaseEvent.CommonEvent.S_BLE_FAIL);
                    return;
                }
                handler.postDelayed(this, 150);
                return;
            }

                try {
                    if (!commandPaused && channel == 0) {
                        if (sendHeartbeat(currentMode)) {
                            // checkHeartbeat may switch currentMode to 0x98, which changes the
                            // frame sent in the next round.
                            if (checkHeartbeat(currentMode)) {
                                retryCount = 0;
                            }
                            else retryCount++;
                        } else {
                            EvnotecLog.error("send fail");
                        }
                    }
                    // The repost sits inside the try, so an exception thrown by the exchange ends
                    // the chain until startCommandLoop is called again.
                    handler.postDelayed(this, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
