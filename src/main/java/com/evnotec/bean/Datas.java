/*
 * Holds the app's shared lists and values as one instance; the adapter helpers read their rows
 * from these public lists by index.
 */
package com.evnotec.bean;

import com.evnotec.library.bean.Infomation;

import java.util.ArrayList;
import java.util.List;

/**
 * Class:存储数据的类，单例模式
 */
public class Datas {
    private static Datas instance;
    private Datas() { }

    /**
     * 获取Datas实例
     */
    public static Datas getInstance(){
        // Created on the first call and returned thereafter, so every caller shares the same
        // lists.
        if (instance == null){
            instance = new Datas();
        }
        return instance;
    }

    public List<CommonSetting> aboutList = new ArrayList<>();//关于

    public List<CommonSetting> batteryList = new ArrayList<>();//电池
    public List<SkateBoard> beanList = new ArrayList<>();
    public List<CommonSetting> lightList = new ArrayList<>();//灯光
    public List<Profile> profileList = new ArrayList<>();//个人资料
    /**
     * Null until assigned elsewhere, like currentInformation.
     */
    public float[] SkateBoardData = null;

    public Infomation currentInformation = null;
}
