/*
 * Exercises EvnotecService over EventBus the way the screens do, with no screen. setUp grants the
 * Bluetooth permissions, turns the shadow adapter on, puts a BoardStandIn named EV-Board in range,
 * registers this test as a subscriber and starts the service. Each step posts an S_ event with its
 * payload, then await blocks until onEvent queues the matching A_ reply, so the steps of a test
 * run strictly one after another. connect and load chain the scan, the connect, the mode switch
 * and the info and parameter reads, and tearDown disconnects only when a test left the link up.
 */
package com.evnotec.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.evnotec.host.BoardStandIn;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.help.StaticDatas;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The BLE jobs as the screens drive them: S_* events to the service, A_* replies back. */
@RunWith(RobolectricTestRunner.class)
public class EvnotecServiceTest {

    /**
     * CommonEvent is an enum, so every post reuses one shared instance per event. Each entry
     * therefore copies {event, object, objects, datas} when it arrives, before a later post
     * overwrites those fields.
     */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private ServiceController<EvnotecService> service;
    private BoardStandIn board;
    /**
     * Set once a connect succeeds and cleared by tests that end with the link already down, so
     * tearDown only waits for a disconnect that can come.
     */
    private boolean connected;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Must come before BoardStandIn.start, which needs Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        board = BoardStandIn.start("EV-Board");
        // Registered before the service starts, so no reply to the first posts is lost.
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(EvnotecService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (connected) {
            post(CommonEvent.S_BLE_DISCONNECTED, null);
            await(CommonEvent.A_BLE_DISCONNECTED);
        }
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(CommonEvent event) {
        // The S_ events this test posts reach this subscriber too; they are not queued.
        if (event.name().startsWith("A_")) {
            replies.add(new Object[]{event, event.getObject(), event.getObjects(), event.getDatas()});
        }
    }

    /**
     * The payload is stored on the shared enum constant, and the service reads it from the event
     * it receives.
     */
    private void post(CommonEvent event, Object payload) {
        event.setObject(payload);
        EventBus.getDefault().post(event);
    }

    // Waits for the reply, letting the main looper and the clock of the delayed tasks run meanwhile.
    private Object[] await(CommonEvent event) {
        // The deadline is 15 s of wall time. Each round moves the main looper's clock 10 ms so the
        // service's delayed tasks run. A reply for another event is dropped and polling goes on at
        // once, while an empty queue sleeps 10 ms so the board's radio thread can answer.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Object[] reply = replies.poll();
            if (reply != null && reply[0] == event) {
                return reply;
            }
            if (reply == null) {
                sleep();
            }
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no " + event);
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void connect() {
        post(CommonEvent.S_BLE_SCAN, true);
        await(CommonEvent.A_BLE_FOUND);
        // The scan fills StaticDatas' scanDeviceList, and the first entry is taken because setUp
        // put a single board in range.
        BleDevice found = StaticDatas.getInstance().scanDeviceList.get(0);
        assertEquals("EV-Board", found.getName());
        post(CommonEvent.S_BLE_CONNECT, found);
        // The reply's object is the module byte, 0x70, the receiver the board relays to at the
        // start.
        assertEquals((byte) 0x70, await(CommonEvent.A_BLE_CONNECTED)[1]);
        connected = true;
    }

    // What SearchFragment and SkateboardFragment do once connected.
    private float[] load() {
        connect();
        // Switches the receiver to 0x70, obtains and then reads the info, which must match the
        // receiver row of the board's info table. It then obtains the parameters and reads them;
        // the float array comes from getDatas, slot 3 of the reply.
        post(CommonEvent.S_CHANGE_MODE, (byte) 0x70);
        assertEquals(true, await(CommonEvent.A_CHANGE_MODE)[1]);
        post(CommonEvent.S_OBT_INFO, null);
        assertEquals(true, await(CommonEvent.A_OBT_INFO)[1]);
        post(CommonEvent.S_GET_INFO, (byte) 0x70);
        Infomation info = (Infomation) await(CommonEvent.A_GET_INFO)[1];
        assertEquals("evnotec X1 Pro", info.getCONTROLLER());
        assertEquals("RX-HW1", info.getHARDWARE());
        assertEquals("1.0.0", info.getFIRMWARE());
        post(CommonEvent.S_OBT_PARAMETER, null);
        assertEquals(true, await(CommonEvent.A_OBT_PARAMETER)[1]);
        post(CommonEvent.S_GET_PARAMETER, null);
        return (float[]) await(CommonEvent.A_GET_PARAMETER)[3];
    }

    @Test
    public void scanFindsTheBoardAndConnectsInSettingsMode() {
        connect();
    }

    @Test
    public void readsInfoAndParameterImage() {
        float[] p = load();
        byte[] image = board.parameterImage();
        // p[1] holds the byte at address 149, which is 2 by default. p[12] comes from 158..159,
        // where the board stores 20450 * 3 / 4 = 15337, expected as 75 of the full scale.
        assertEquals(image[149], p[1], 0);     // safe mode level
        assertEquals(image[194], p[2], 0);     // standby on
        assertEquals(2f, p[3], 0);             // standby code 0x18
        assertEquals(image[153], p[9], 0);     // gear mode
        assertEquals(75f, p[12], 0.01f);       // third point of the first curve
        assertEquals(image[198], p[30], 0);    // wheel size
    }

    @Test
    public void savesAChangedSetting() {
        load();
        // The new value goes in datas before the post, and the posted 2 is the parameter index,
        // the same slot p[1] has in the read array. So the saved image should differ from the old
        // one only at address 149, which becomes 4.
        CommonEvent.S_CACHE_PARAMETER.setDatas(4f);
        post(CommonEvent.S_CACHE_PARAMETER, 2);    // safe mode level, as SwitchSeekBarHelper posts it
        byte[] expected = board.parameterImage();
        expected[149] = 4;
        // A sticky post is delivered to the current subscribers and kept on the bus.
        EventBus.getDefault().postSticky(CommonEvent.S_SAVE_PARAMETERS);
        await(CommonEvent.A_BLE_DISCONNECTED);     // only a passed save check disconnects
        connected = false;
        assertArrayEquals(expected, board.parameterImage());
    }

    // A preset is written from address 153 on; the board goes out of reach at the first block.
    @Test
    public void presetWriteEndsWhenTheLinkDrops() {
        load();
        // The board answers the first write at 153 with a disconnect instead of an echo. The
        // service then reports the failed write as A_OBT_PARAMETER false, and connected is cleared
        // because the link is already down.
        board.dropLinkAt(153);
        post(CommonEvent.S_SET_ADVANCED_MODE, 1);
        assertEquals(false, await(CommonEvent.A_OBT_PARAMETER)[1]);
        connected = false;
    }

    @Test
    public void renamesTheBoard() {
        connect();
        // Goes out as an AT+NAME command on the command characteristic. The reply's objects hold
        // {success, new name}, and the board renames itself as well.
        post(CommonEvent.S_SET_BLE_NAME, "Rider_7");
        Object[] objects = (Object[]) await(CommonEvent.A_SET_BLE_NAME)[2];
        assertEquals(true, objects[0]);
        assertEquals("Rider_7", objects[1]);
        assertEquals("Rider_7", board.name());
    }

    @Test
    public void refusedModeSwitchIsReported() {
        // The board answers every mode switch with status 1. await drops replies it is not waiting
        // for, so this also requires the tip to come before A_CHANGE_MODE; in the other order the
        // tip would be discarded and the second await would fail.
        board.refuseModeSwitch(true);
        connect();
        post(CommonEvent.S_CHANGE_MODE, (byte) 0x70);
        assertEquals(1, await(CommonEvent.A_CONNECT_TIPS)[1]);     // "move to zero"
        assertEquals(false, await(CommonEvent.A_CHANGE_MODE)[1]);
    }
}
