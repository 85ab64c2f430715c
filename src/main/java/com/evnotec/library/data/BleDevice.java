/*
 * Pairs a platform BluetoothDevice with the name seen for it, and carries both through a Parcel so
 * the pair can pass between Android components.
 */
package com.evnotec.library.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A scanned or connected BLE device: the BluetoothDevice with its advertised name. */
public class BleDevice implements Parcelable {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    /**
     * Reads the device first and then the name, matching the order writeToParcel writes them;
     * changing one order without the other would swap the fields.
     */
    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        // Returns null instead of throwing when no device is held, for example one rebuilt from a
        // Parcel without a device.
        return device == null ? null : device.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
