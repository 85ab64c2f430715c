package com.evnotec.library.callback;

import com.evnotec.library.data.BleDevice;

import java.util.List;

/**
 * Scan results from BleManager.scan: onScanFound for every advertisement received, onScanning
 * once per device in a scan, onScanFinished with the devices found when the scan ends.
 */
public abstract class ScanCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * Not abstract, so subclasses may ignore raw advertisements; unlike onScanning it can repeat
     * for one device.
     */
    public void onScanFound(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
