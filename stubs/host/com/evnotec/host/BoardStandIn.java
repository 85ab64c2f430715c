// Stands in for the skateboard's controller (receiver, remote and two ESCs) as a BLE device on Robolectric's shadows.
package com.evnotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.evnotec.library.help.CrcUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A board in radio range. The receiver answers on GATT service f1f0 (frames written to f1f1,
 * replies notified on f1f2, one frame per notification) and renames itself through f2f0 (AT
 * commands on f2f1, replies on f2f2). It relays to the remote in mode 0x50 and to an ESC in modes
 * 0x31/0x32, keeps a 256-byte parameter image, and stores the firmware blocks it is sent. Frames
 * with a bad check byte get no answer, as on the real link.
 */
public final class BoardStandIn {

    private static final UUID DATA_SERVICE = uuid("f1f0"), DATA_WRITE = uuid("f1f1"), DATA_NOTIFY = uuid("f1f2");
    private static final UUID CMD_SERVICE = uuid("f2f0"), CMD_WRITE = uuid("f2f1"), CMD_NOTIFY = uuid("f2f2");
    private static final UUID CCC = uuid("2902");
    private static final Pattern AT_NAME = Pattern.compile("AT\\+NAME\\[(.*)]");
    // Module info by the app's types (0 receiver, 1 remote, 2 ESC1, 3 ESC2):
    // FIRMWARE, HARDWARE, CONTROLLER, BOOT, ONLYCODE.
    private static final String[][] INFO = {
            {"1.0.0", "RX-HW1", "evnotec X1 Pro", "1.0", "RX0001"},
            {"1.0.0", "RC-HW1", "evnotec RC", "1.0", "RC0001"},
            {"1.0.0", "ESC-HW1", "evnotec ESC", "1.0", "ES0001"},
            {"1.0.0", "ESC-HW1", "evnotec ESC", "1.0", "ES0002"}};
    // Full scale of the five 4-point curves at 154..193 (100 %).
    private static final int[] CURVE_FULL = {20450, 31000, 20400, 5120, 5120};
    private static int boards;

    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "board radio");
        t.setDaemon(true);
        return t;
    });
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private final Map<Integer, TreeMap<Integer, byte[]>> firmware = new HashMap<>();
    private final byte[] image = new byte[256];
    private final String[][] info = Arrays.stream(INFO).map(String[]::clone).toArray(String[][]::new);
    private String name;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int target = 0x70;      // module the receiver relays to: 0x70 itself, 0x10 its bootloader, 0x50, 0x31, 0x32
    private boolean bootMode;       // receiver stuck in its bootloader: answers the mode probe with 0x11
    private boolean refuseModeSwitch;
    private boolean silent;         // out of reach: never completes a connection
    private int garbleAt = -1, dropAt = -1;     // parameter address whose next write is garbled / drops the link
    private boolean escPowered = true, escBoot;
    // Ride state behind the 0x91 monitor frame.
    private int voltageMv = 38500, currentA32 = 64, mosfetAdc = 3337, motorAdc = 1984, speedKmh = 12, tripM = 1500;
    private int chargePercent = 80;

    private BoardStandIn(String name) {
        this.name = name;
        image[148] = 0;         // safe mode off, level 2
        image[149] = 2;
        image[150] = 1;         // charge-running on, free mode and constant speed off
        image[153] = 3;         // custom curves: 25/50/75/100 % of full scale
        for (int k = 0; k < 5; k++) {
            for (int p = 0; p < 4; p++) {
                int v = CURVE_FULL[k] * (p + 1) / 4;
                image[154 + k * 8 + p * 2] = (byte) (v >> 8);
                image[155 + k * 8 + p * 2] = (byte) v;
            }
        }
        image[194] = 1;         // standby on, level 2
        image[195] = 0x18;
        image[196] = 0x20;      // turbo 50 %, off
        image[198] = 1;         // wheel size, second choice
        setMileage(123);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C0:FF:EE:00:00:%02X", ++boards));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Puts a board advertising this name in range. Bluetooth must be on. */
    public static BoardStandIn start(String advertisedName) {
        BoardStandIn board = new BoardStandIn(advertisedName);
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 0, 5);
        adv.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(board.device, ScanRecord.parseFromBytes(adv.toByteArray()), -55, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return board;
    }

    public synchronized byte[] parameterImage() {
        return image.clone();
    }

    public synchronized String name() {
        return name;
    }

    /** Odometer in km: 32-bit at 204 (marked by 0x5A at 203), 16-bit copy at 146. */
    public synchronized int mileage() {
        return (image[204] & 0xFF) << 24 | (image[205] & 0xFF) << 16 | (image[206] & 0xFF) << 8 | image[207] & 0xFF;
    }

    public synchronized void setMileage(int km) {
        image[146] = (byte) (km >> 8);
        image[147] = (byte) km;
        image[203] = 0x5A;
        for (int i = 0; i < 4; i++) {
            image[204 + i] = (byte) (km >> (24 - 8 * i));
        }
    }

    /** Ride values: volts in mV, amps in 1/32 A, the two temperature sensors' raw ADC counts, km/h and trip in m. */
    public synchronized void setRide(int voltageMv, int currentA32, int mosfetAdc, int motorAdc, int speedKmh, int tripM) {
        this.voltageMv = voltageMv;
        this.currentA32 = currentA32;
        this.mosfetAdc = mosfetAdc;
        this.motorAdc = motorAdc;
        this.speedKmh = speedKmh;
        this.tripM = tripM;
    }

    public synchronized void setCharge(int percent) {
        chargePercent = percent;
    }

    /** The controller model the receiver reports in its info frames. */
    public synchronized void setController(String controller) {
        info[0][2] = controller;
    }

    /** Image 0 or 1 of a module (app types: 0 receiver, 1 remote, 2 ESC1, 3 ESC2), as received. */
    public synchronized byte[] firmware(int type, int imageNo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : firmware.getOrDefault(type * 2 + imageNo, new TreeMap<>()).values()) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    public synchronized void setBootMode(boolean boot) {
        bootMode = boot;
    }

    public synchronized void refuseModeSwitch(boolean refuse) {
        refuseModeSwitch = refuse;
    }

    public synchronized void silence(boolean mute) {
        silent = mute;
    }

    /** The echo of the next parameter write to this address arrives with one bit flipped (a noisy link). */
    public synchronized void garbleEchoAt(int address) {
        garbleAt = address;
    }

    /** The board goes out of reach on the next parameter write to this address. */
    public synchronized void dropLinkAt(int address) {
        dropAt = address;
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /********************************************************
     *      GATT side
     ********************************************************/
    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (UUID[] s : new UUID[][]{{DATA_SERVICE, DATA_WRITE, DATA_NOTIFY}, {CMD_SERVICE, CMD_WRITE, CMD_NOTIFY}}) {
            BluetoothGattService service = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(s[1], BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(s[2],
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
        }
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        synchronized (this) {
            gatt = newGatt;
            app = appCallback;
            notifying.clear();
        }
        shadow.setGattCallback(new Link(appCallback));
        if (silent) return;
        radio.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sits between the phone's GATT stack and the app: what the app writes reaches the board. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            UUID to = characteristic.getUuid();
            app.onCharacteristicWrite(g, characteristic, status);
            radio.execute(() -> receive(to, frame));
        }
    }

    private void notify(UUID characteristic, byte[] frame) {
        BluetoothGatt g;
        BluetoothGattCallback callback;
        synchronized (this) {
            g = gatt;
            callback = app;
        }
        if (!notifying.contains(characteristic)) {
            return;
        }
        UUID service = characteristic.equals(DATA_NOTIFY) ? DATA_SERVICE : CMD_SERVICE;
        BluetoothGattCharacteristic c = g.getService(service).getCharacteristic(characteristic);
        c.setValue(frame);
        callback.onCharacteristicChanged(g, c, frame);
    }

    /********************************************************
     *      board side
     ********************************************************/
    private void receive(UUID characteristic, byte[] frame) {
        byte[] reply;
        UUID replyTo = DATA_NOTIFY;
        synchronized (this) {
            if (characteristic.equals(CMD_WRITE)) {
                reply = command(new String(frame, StandardCharsets.US_ASCII));
                replyTo = CMD_NOTIFY;
            } else {
                reply = data(frame);
            }
        }
        if (reply != null) {
            notify(replyTo, reply);
        }
    }

    private byte[] command(String text) {
        Matcher m = AT_NAME.matcher(text);
        if (!m.matches()) {
            return null;
        }
        name = m.group(1);
        shadowOf(device).setName(name);
        byte[] ok = ("OK+NAME[" + name + "]").getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(ok, Math.min(ok.length, 20));
    }

    private byte[] data(byte[] f) {
        int n = f.length;
        if (n < 4) {
            return null;
        }
        int cmd = f[0] & 0xFF, p1 = f[1] & 0xFF, p2 = f[2] & 0xFF, addr = p1 << 8 | p2;
        boolean esc = cmd == 0x01;
        byte[] crc = CrcUtil.computeCrc(f, 0, esc ? n - 2 : n - 1);
        if (esc ? f[n - 2] != crc[1] || f[n - 1] != crc[0] : f[n - 1] != crc[1]) {
            return null;
        }
        boolean toEsc = (target == 0x31 || target == 0x32) && escPowered;
        if (bootMode && cmd != 0xB0 && cmd != 0x14 && cmd != 0x10 && cmd != 0x1A && cmd != 0x15 && cmd != 0x16 && cmd != 0x19) {
            return null;
        }
        switch (cmd) {
            case 0xB0:
                return frame(bootMode ? 0x11 : 0xB1, 0, 0);
            case 0xB2:
                if (refuseModeSwitch) {
                    return frame(0xB3, p1, 1);
                }
                if (p1 == 0x33 || p1 == 0x34) {
                    escPowered = p1 == 0x34;
                    escBoot = false;
                } else {
                    target = p1;
                }
                return frame(0xB3, p1, 0);
            case 0xB4:
            case 0x14:
                return info(cmd, 0, p2);
            case 0x54:
                return target == 0x50 ? info(cmd, 1, p2) : null;
            case 0x74:
                return addr + 16 > image.length ? null : frame(0x74, p1, p2, Arrays.copyOfRange(image, addr, addr + 16));
            case 0x75: {
                byte[] value = Arrays.copyOfRange(f, 3, n - 1);
                if (addr + value.length > image.length) {
                    return null;
                }
                if (addr == dropAt) {
                    dropAt = -1;
                    notifying.clear();
                    app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                    return null;
                }
                System.arraycopy(value, 0, image, addr, value.length);
                byte[] echo = frame(0x75, p1, p2, Arrays.copyOfRange(image, addr, addr + value.length));
                if (addr == garbleAt) {
                    garbleAt = -1;
                    echo[3] ^= 1;
                }
                return echo;
            }
            case 0x76:
                return frame(0x76, 1, 0);
            case 0x90:
                return monitor();
            // receiver bootloader
            case 0x10:
                bootMode = true;
                return frame(0x11, 0, 0);
            case 0x1A:
                return p2 == 1 ? frame(0x1A, 0, 2, 0) : null;
            case 0x15:
            case 0x16:
                return block(0, cmd - 0x15, addr, f, 0x12);
            case 0x19:
                bootMode &= p1 != 0x16;     // the second image closes the update and starts the app
                return frame(0x19, p1, 2);
            // remote, through the receiver
            case 0x50:
            case 0x5A:
            case 0x55:
            case 0x56:
            case 0x59:
                if (target != 0x50) {
                    return null;
                }
                if (cmd == 0x50) {
                    return frame(0x51, p1, p2);
                }
                if (cmd == 0x5A) {
                    return p2 == 1 ? frame(0x5A, 0, 2, 0) : null;
                }
                return cmd == 0x59 ? frame(0x59, p1, 2) : block(1, cmd - 0x55, addr, f, 0x52);
            // ESC, through the receiver (Modbus-like frames with a 2-byte check)
            case 0x01:
                if (!toEsc) {
                    return null;
                }
                if (p1 == 0x31) {
                    return escFrame(0x01, 0x31, 0);
                }
                if (p1 == 0x32) {
                    escBoot = true;
                    return frame(0x01, 0x32, 0);
                }
                if (p1 == 0x07 && n == 9) {
                    int offset = p2 << 8 | f[3] & 0xFF;
                    byte[] all = fields(target - 0x31 + 2, 2, 1, 3, 0, 4);
                    return offset + 8 > all.length ? null : escFrame(0x01, 0x07, 8, Arrays.copyOfRange(all, offset, offset + 8));
                }
                return null;
            case 0x30:
                if (!toEsc || !escBoot) {
                    return null;
                }
                block(target - 0x31 + 2, 1, addr, f, 0);
                return escFrame(0x30, p1, p2);
            default:
                return null;
        }
    }

    private byte[] info(int cmd, int type, int no) {
        byte[] all = fields(type, 0, 1, 2, 3, 4);
        return no > 4 ? null : frame(cmd, 0, no, Arrays.copyOfRange(all, no * 16, no * 16 + 16));
    }

    // The module's info fields in the given order, 16 bytes each, zero padded.
    private byte[] fields(int type, int... order) {
        byte[] all = new byte[order.length * 16];
        for (int i = 0; i < order.length; i++) {
            byte[] text = info[type][order[i]].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, all, i * 16, text.length);
        }
        return all;
    }

    private byte[] block(int type, int imageNo, int blockNo, byte[] f, int ack) {
        firmware.computeIfAbsent(type * 2 + imageNo, k -> new TreeMap<>()).put(blockNo, Arrays.copyOfRange(f, 3, f.length - 1));
        return frame(ack, blockNo >> 8, blockNo & 0xFF, 0);
    }

    private byte[] monitor() {
        try {
            Thread.sleep(50);       // a ride sample takes a link interval or so; the app polls back to back
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // odometer (km) and charge (%) in the frame's 1/10 unit
        int[] words = {voltageMv, currentA32, mosfetAdc, motorAdc, mileage() * 10, chargePercent * 10, tripM};
        byte[] m = new byte[19];
        m[0] = (byte) 0x91;
        for (int i = 0; i < words.length; i++) {
            m[1 + i * 2] = (byte) (words[i] >> 8);
            m[2 + i * 2] = (byte) words[i];
        }
        m[15] = (byte) (speedKmh & 0x7F);
        return withCrc(m);
    }

    // [bytes..., tail...] with a 1-byte check
    private static byte[] frame(int b0, int b1, int b2, byte... tail) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) b0, (byte) b1, (byte) b2}, 3 + tail.length);
        System.arraycopy(tail, 0, f, 3, tail.length);
        return withCrc(f);
    }

    private static byte[] frame(int b0, int b1, int b2, int b3) {
        return frame(b0, b1, b2, new byte[]{(byte) b3});
    }

    private static byte[] withCrc(byte[] f) {
        byte[] out = Arrays.copyOf(f, f.length + 1);
        out[f.length] = CrcUtil.computeCrc(f, 0, f.length)[1];
        return out;
    }

    // [bytes..., tail...] with the 2-byte check of the ESC frames
    private static byte[] escFrame(int b0, int b1, int b2, byte... tail) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) b0, (byte) b1, (byte) b2}, 5 + tail.length);
        System.arraycopy(tail, 0, f, 3, tail.length);
        byte[] crc = CrcUtil.computeCrc(f, 0, f.length - 2);
        f[f.length - 2] = crc[1];
        f[f.length - 1] = crc[0];
        return f;
    }
}
