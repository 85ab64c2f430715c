package com.evnotec.app;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.evnotec.library.help.Common;
import com.evnotec.utils.MultiLanguageUtil;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsModule;

import org.xutils.x;

/**
 * Process-wide state of the board link (connected flag, board name and version shown in the
 * headers and dashboards), and the start of the libraries and of EvnotecService.
 */
public class MyApplication extends Application {
    /**
     * Starts disconnected, with an empty name and version, until the board link fills them in. The
     * values live only as long as the process.
     */
    private boolean isConnected = false;
    private String deviceName = "";
    private String deviceVersion = "";

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        Utils.init(this);
        Iconify.with(new IoniconsModule());
        // The screens look their views up from the window root: the old fragment state manager takes
        // the replaced screen's view out first, as the fragment library they were written for did.
        androidx.fragment.app.FragmentManager.enableNewStateManager(false);
        // The language is applied at process start, before any screen or the service is created.
        MultiLanguageUtil.getInstance().setConfiguration(this);
        // The service runs for the whole process; MainActivity stops it on exit.
        Common.startServer(this);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
