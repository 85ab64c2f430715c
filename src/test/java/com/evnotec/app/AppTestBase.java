package com.evnotec.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnotec.bean.Datas;
import com.evnotec.host.Host;
import com.evnotec.library.BleManager;
import com.evnotec.library.EvnotecService;
import com.evnotec.library.help.StaticDatas;
import com.evnotec.library.utils.BootloaderDatabase;
import com.evnotec.library.utils.PreferenceCache;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does (host prepared, MainActivity from the manifest) for the job tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected MyApplication app;
    protected List<ServiceController<? extends Service>> services;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() {
        // Each test gets a new application object from Robolectric.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Fixed at class load in the first test, while each test has its own storage.
        String database = Environment.getExternalStorageDirectory().getAbsolutePath() + "/evnotec/Database/";
        ReflectionHelpers.setStaticField(SkateboardFragment.class, "databasePath", database);
        ReflectionHelpers.setStaticField(BootloaderDatabase.class, "databaseDir", database);
        // Host, then services, then the activity: the activity is built with the services already
        // running.
        Host.prepare(app);
        services = Host.startServices(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // One second of looper time lets start-up tasks, such as the first fragment, run before a
        // test reads shown().
        idle(1000);
    }

    @After
    public void close() {
        // The activity goes through pause, stop and destroy in order, and then each service is
        // destroyed. This happens before the statics below are cleared.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) service.destroy();
        // A new process for the next test: the app's singletons and caches fixed at class load go.
        ReflectionHelpers.setStaticField(PreferenceCache.class, "preferences", null);
        ReflectionHelpers.setStaticField(BootloaderDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(Datas.class, "instance", null);
        ReflectionHelpers.setStaticField(StaticDatas.class, "instance", null);
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EvnotecService.class, "commandTask", null);
        ReflectionHelpers.setStaticField(EvnotecService.class, "monitorTask", null);
        // Dropping the default EventBus also drops every subscriber this test registered.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    protected Fragment shown() {
        // Null when no fragment is in the main frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    /** The screens drop a click within 200 ms (wall clock) of the last one, so it waits that long first. */
    protected void click(int id) {
        // The view is looked up from the root view, so ids in the drawer or activity outside the
        // fragment are found too.
        View view = shown().getView().getRootView().findViewById(id);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        // 300 ms of looper time lets the click's transaction or dialog appear.
        idle(300);
    }

    protected void type(int id, String text) {
        ((TextView) shown().getView().findViewById(id)).setText(text);
    }

    /** As a user connects: Skateboard tab "Connect", the board's row in the device list; waits for its settings. */
    protected void connectBoard(String name) {
        // Cleared first so the wait below sees this connection's settings, not those of an earlier
        // one.
        Datas.getInstance().SkateBoardData = null;
        click(R.id.btn_connect);
        View[] row = new View[1];
        waitFor(name + " listed", 15000, () -> {
            Dialog list = ShadowDialog.getLatestDialog();
            // The row goes into an array because the lambda can only capture effectively final
            // locals.
            return list != null && (row[0] = withText(list.getWindow().getDecorView(), name)) != null;
        });
        ((View) row[0].getParent()).performClick();
        waitFor("settings of " + name, 20000, () -> Datas.getInstance().SkateBoardData != null);
    }

    /** The first TextView under root showing exactly this text, or null. */
    protected static TextView withText(View root, String text) {
        // The match is exact and case-sensitive, and the search is depth-first, so the first match
        // in child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and so the app's delayed tasks) until the condition holds, in real time too. */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline is wall-clock because the looper's clock moves only through idle() and
        // cannot bound the wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that already holds
            // passes even with a zero timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each pass moves looper time 20 ms and real time at least 10 ms.
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idle(long ms) {
        // Runs the main looper's tasks that fall due within this span and advances its clock by
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
