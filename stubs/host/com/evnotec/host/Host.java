// Stands in for the phone around the app: Bluetooth and location on, permissions granted, the server and a board in reach.
package com.evnotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

public final class Host {
    private Host() {
    }

    /** Bluetooth and location on, the manifest's permissions granted, server and board stand-ins up. */
    public static void prepare(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServerStandIn.start();
        BoardStandIn.start("Evnotec Board");
    }

    /**
     * Does what the system does with startService/startForegroundService: creates and starts each
     * service the app asked for so far (Robolectric only records the intents). The caller destroys
     * the returned services when done.
     */
    public static List<ServiceController<? extends Service>> startServices(Application app) {
        List<ServiceController<? extends Service>> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each intent builds and starts a new service instance, unlike Android, which
                // reuses a service already running and only calls onStartCommand again.
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, started.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }
}
