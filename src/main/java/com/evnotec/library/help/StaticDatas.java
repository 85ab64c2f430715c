/*
 * Keeps shared, publicly mutable lists for scanned BLE devices, UUID entries and queued GetInfo
 * commands; getInstance creates the holder on its first call and returns that same object
 * afterwards.
 */
package com.evnotec.library.help;

import com.evnotec.library.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class StaticDatas {

    private static StaticDatas instance;


    // 扫描到的设备列表
    public List<BleDevice> scanDeviceList;
    public List<Object> uuidList;
    // 要发送的命令
    public List<GetInfo> infoList;


    public static StaticDatas getInstance() {
        if (instance == null) {
            instance = new StaticDatas();
        }
        return instance;
    }

    public StaticDatas() {
        scanDeviceList = new ArrayList<>();

        uuidList = new ArrayList<>();

        infoList = new ArrayList<>();
    }

}
