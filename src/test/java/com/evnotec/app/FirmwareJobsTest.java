/*
 * Runs firmware upgrades against a BoardStandIn named BOARD and checks what the board received
 * against the bootloader database. For each test, the rule first sets developer mode from the
 * test's name; boardAndDatabase then starts the board and waits until the database file exists and
 * a version string is stored. The tests then connect, open an upgrade screen and wait for a
 * success or failure view. assertWhole compares each image the board holds with the latest final
 * release the database returns. find lays a list out tall enough to bind every row before
 * searching it, which tap, connect and the waits rely on.
 */
package com.evnotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.host.BoardStandIn;
import com.evnotec.library.utils.BootloaderDatabase;
import com.evnotec.library.utils.PreferenceCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/** J27-J30: firmware upgrade of all modules, module info, one module in developer mode, boot-mode recovery. */
public class FirmwareJobsTest extends AppTestBase {
    /**
     * The device name the board advertises, which tapBoard looks for in the device list.
     */
    private static final String BOARD = "FW Board";
    // Tests named developer* start with the app's developer mode on, as a user who unlocked it.
    @Rule
    public final TestRule developerMode = (base, d) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            // A rule wraps the @Before methods, so the flag is written before the app starts. It
            // is written in every test, so a non-developer test gets false rather than whatever an
            // earlier test left.
            PreferenceCache.putBoolean(RuntimeEnvironment.getApplication(), "Developer Mode", d.getMethodName().startsWith("developer"));
            base.evaluate();
        }
    };
    private BoardStandIn board;
    private File database;

    @Before
    public void boardAndDatabase() throws Exception {
        board = BoardStandIn.start(BOARD);
        // databaseDir is a private static field, hence get(null); the file name must match what
        // BootloaderDatabase opens.
        Field dir = BootloaderDatabase.class.getDeclaredField("databaseDir");
        dir.setAccessible(true);
        database = new File((String) dir.get(null), "exwayboard.db3");
        // The Skateboard tab fetches the database zip and unzips it where BootloaderDatabase opens it.
        waitFor("database download", 20000, () -> database.isFile() && PreferenceCache.getString(app, "Version", null) != null);
    }

    @Test
    public void upgradeAllFlashesEveryModuleWhole() {
        // The database keeps each module's earlier release too, under a lower key.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The insert has no column list, so it needs software to have exactly these five columns
        // in this order. Each copy keeps the controller and bootloader version but gets version
        // 1.0.0 and a one-byte image, so flashing a copy instead of the latest row would fail
        // assertWhole.
        db.execSQL("insert into software select key - 10, controller_key, '1.0.0', bootloader_version, x'00' from software");
        db.close();
        connect();
        openFirmwareUpgrade();
        Dialog update = updateDialog();
        // The dialog offers 1.1.0, the newest release, even though older rows now exist.
        assertEquals("1.1.0", ((TextView) update.findViewById(R.id.tv_version)).getText().toString());
        assertFalse(((TextView) update.findViewById(R.id.tv_content)).getText().toString().isEmpty());
        // Whichever of force or confirm is visible starts the upgrade.
        visibleUpdateButton(update).performClick();
        View success = shown().getView().findViewById(R.id.layout_success);
        // A full upgrade of all four modules is given up to 180000 ms in the wait.
        waitFor("upgrade success", 180000, () -> success.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shown().getView().findViewById(R.id.layout_fail).getVisibility());
        // The receiver and remote are checked on images 0 and 1; both ESC modules only on image 1.
        assertWhole(0, "evnotec X1 Pro", "RX-HW1", 0, 1);
        assertWhole(1, "evnotec RC", "RC-HW1", 0, 1);
        assertWhole(2, "evnotec ESC", "ESC-HW1", 1);
        assertWhole(3, "evnotec ESC", "ESC-HW1", 1);
    }

    @Test
    public void infoLinkShowsEveryModule() {
        connect();
        openFirmwareUpgrade();
        // The info link lives in the update dialog, so the dialog must be up first.
        updateDialog().findViewById(R.id.layout_info).performClick();
        idle(500);
        assertTrue(shown() instanceof InfomationFragment);
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        // RX0001 appears once the module data has been read; the remaining values are then checked
        // in the same pass.
        waitFor("module info", 10000, () -> find(rows, "RX0001") != null);
        for (String value : new String[]{"RC0001", "ES0001", "ES0002", "evnotec X1 Pro", "RC-HW1", "1.0.0"}) {
            assertNotNull(value, find(rows, value));
        }
    }

    // UpdateInfoAdapter makes the version row clickable only under its Chinese name 可更新版本.
    @Test
    @Config(qualifiers = "+zh")
    public void developerFlashesThePickedReceiverVersion() {
        connect();
        tap(skateboardRows(), getString(R.string.firmware_upgrade));
        assertTrue(shown() instanceof FirmwareListFragment);
        tap(shown().getView().findViewById(R.id.data_with_recycler_view), getString(R.string.receiver));
        assertTrue(shown() instanceof SingleFirmwareUpgradeFragment);
        RecyclerView info = shown().getView().findViewById(R.id.layout_update_info);
        waitFor("receiver info", 20000, () -> shown().getView().findViewById(R.id.btn_update).isEnabled());
        assertNotNull(find(info, "RX0001"));
        // The row shows 1.1.0 as the version on offer; tapping it opens an AlertDialog list of
        // versions.
        tap(info, "1.1.0");     // the update-version row opens the version picker
        ListView versions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking item 0 must leave 1.1.0 in the row.
        versions.performItemClick(null, 0, 0);
        idle(300);
        assertNotNull(find(info, "1.1.0"));
        click(R.id.btn_update);
        waitFor("upgrade result", 120000, () -> find(info, getString(R.string.upgrade_success)) != null);
        assertWhole(0, "evnotec X1 Pro", "RX-HW1", 0, 1);
    }

    @Test
    public void bootModeBoardGoesToRecoveryAndReflashesTheReceiver() {
        // In boot mode the board skips the normal connect path, and the app goes straight to the
        // single-module recovery screen.
        board.setBootMode(true);
        tapBoard();
        waitFor("recovery screen", 20000, () -> shown() instanceof SingleFirmwareUpgradeFragment);
        waitFor("receiver info", 20000, () -> shown().getView().findViewById(R.id.btn_update).isEnabled());
        click(R.id.btn_update);
        RecyclerView info = shown().getView().findViewById(R.id.layout_update_info);
        waitFor("upgrade result", 120000, () -> find(info, getString(R.string.upgrade_success)) != null);
        assertWhole(0, "evnotec X1 Pro", "RX-HW1", 0, 1);
    }

    @Test
    public void withoutTheDatabaseTheUpgradeFails() {
        // The file must exist here, because boardAndDatabase waited for it; deleting it leaves the
        // app nothing to flash.
        assertTrue(database.delete());
        connect();
        openFirmwareUpgrade();
        visibleUpdateButton(updateDialog()).performClick();
        View fail = shown().getView().findViewById(R.id.layout_fail);
        waitFor("upgrade failure", 30000, () -> fail.getVisibility() == View.VISIBLE);
        // Nothing may reach the board: the summed image-1 lengths of modules 0 to 2 must be 0.
        assertEquals(0, board.firmware(0, 1).length + board.firmware(1, 1).length + board.firmware(2, 1).length);
    }

    private void tapBoard() {
        click(R.id.btn_connect);
        // The device picker is the latest dialog; its list fills in as the scan finds devices.
        RecyclerView devices = ShadowDialog.getLatestDialog().findViewById(R.id.data_with_recycler_view);
        waitFor("board in the device list", 10000, () -> find(devices, BOARD) != null);
        tap(devices, BOARD);
    }

    private void connect() {
        tapBoard();
        waitFor("connected with settings listed", 20000,
                () -> app.isConnected() && find(skateboardRows(), getString(R.string.firmware_upgrade)) != null);
    }

    private void openFirmwareUpgrade() {
        tap(skateboardRows(), getString(R.string.firmware_upgrade));
        assertTrue(shown() instanceof FirmwareUpgradeFragment);
    }

    // The update dialog, once the four modules are read and compared with the database.
    private Dialog updateDialog() {
        waitFor("update dialog", 60000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_version) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static View visibleUpdateButton(Dialog update) {
        View force = update.findViewById(R.id.btn_force);
        // Only one of the two buttons is expected to be shown; force is preferred when it is.
        return force.isShown() ? force : update.findViewById(R.id.btn_confirm);
    }

    // The images the board received for this module equal the database's, byte for byte.
    private void assertWhole(int type, String controller, String hardware, int... images) {
        byte[][] expected = BootloaderDatabase.getInstance(app).queryLatestBootloader("final", controller, hardware);
        for (int image : images) {
            // Each expected image must end in a partial 16-byte block, so the comparison also
            // covers its last bytes; a 1000-byte image, for example, leaves 8 bytes past its last
            // full block.
            assertTrue(expected[image].length % 16 != 0);
            assertArrayEquals("module " + type + " image " + image, expected[image], board.firmware(type, image));
        }
    }

    private RecyclerView skateboardRows() {
        return shown().getView().findViewById(R.id.data_with_recycler_view);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private void tap(RecyclerView list, String text) {
        View view = find(list, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    // A TextView showing exactly this text, with the list laid out tall enough to bind every row.
    private static View find(RecyclerView list, String text) {
        // 720 by 20000 px, set exactly, with a layout on every call, so rows added since the last
        // search are bound as well.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        return findIn(list, text);
    }

    private static View findIn(View view, String text) {
        // Depth-first in child order; the first exact match wins, and partial text never matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findIn(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
