/*
 * Opens the developer-only rows of the Skateboard list and checks their screens, the novice limit
 * written to the board, and the database file chooser. launch turns developer mode on before the
 * base class starts the app, so those rows are present from the first screen. clickRow finds a row
 * by its label, scrolling the list one position at a time because only bound rows exist in the
 * view tree, and clicks the row that holds the label.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.host.BoardStandIn;
import com.evnotec.library.bean.Database;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.MyFileChooserDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Developer rows of the Skateboard tab: J31 light settings, J32 novice limit, J33 optional database. */
public class DeveloperJobsTest extends AppTestBase {
    @Before
    @Override
    public void launch() {
        // This must be written before super.launch, because the list is built from the preference
        // when the app starts.
        PreferenceCache.putBoolean(RuntimeEnvironment.getApplication(), "Developer Mode", true);
        super.launch();
    }

    private void clickRow(String name) {
        RecyclerView list = shown().getView().findViewById(R.id.data_with_recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position binds rows further down; withText can then find a row
            // that was off screen.
            list.scrollToPosition(i);
            idle(50);
            TextView row = withText(list, name);
            if (row != null) {
                ((View) row.getParent()).performClick();
                idle(500);
                return;
            }
        }
        // Every position was tried without a match.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void lightSettingsAndTailLight() {
        clickRow("Light Setting");
        assertTrue(shown() instanceof LightFragment);
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        // The switch is looked up within the brake light's own row, not anywhere in the list.
        Switch brake = ((View) withText(rows, "Brake light").getParent()).findViewById(R.id.item_switch);
        assertTrue(brake.isEnabled());
        ((View) withText(rows, "Personality taillight").getParent()).performClick();
        idle(500);
        assertTrue(shown() instanceof LightSettingFragment);
        // The taillight setting starts out at "Close".
        assertEquals("Close", ((TextView) shown().getView().findViewById(R.id.item_value)).getText().toString());
        click(R.id.top_left_tv);
        assertTrue(shown() instanceof LightFragment);
        click(R.id.top_left_tv);
        assertTrue(shown() instanceof SkateboardFragment);
    }

    @Test
    public void noviceLimitIsLiftedAndRestoredOnTheBoard() {
        BoardStandIn board = BoardStandIn.start("Novice Board");
        connectBoard("Novice Board");
        clickRow("Unnovice");
        // mileage() reads what the app wrote to the board: 100 after the limit is lifted, 0 after
        // Restore default, each followed by its Chinese toast.
        waitFor("limit lifted", 10000, () -> board.mileage() == 100);
        waitFor("lifted toast", 5000, () -> toast("解除新手成功"));
        clickRow("Restore default");
        waitFor("limit restored", 10000, () -> board.mileage() == 0);
        waitFor("restored toast", 5000, () -> toast("恢复默认成功"));
    }

    private static boolean toast(String text) {
        // No toast may have appeared yet, so the null check lets the wait keep going instead of
        // throwing.
        return ShadowToast.getLatestToast() != null && NewsJobsTest.hasText(ShadowToast.getLatestToast().getView(), text);
    }

    @Test
    public void optionalDatabaseIsPickedWithTheFileChooser() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "acme/Database");
        // Accepting an existing folder or file keeps the setup working when storage already holds
        // them.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File db = new File(folder, "custom.db3");
        assertTrue(db.createNewFile() || db.isFile());
        // A non-.db3 file, so the count below shows the chooser filters by extension.
        new File(folder, "notes.txt").createNewFile();
        clickRow("Optional database");
        MyFileChooserDialog chooser = (MyFileChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("optional-identifier");
        // The file list is the ListView that holds the custom.db3 entry inside the dialog's
        // window.
        ListView files = (ListView) withText(chooser.getDialog().getWindow().getDecorView(), "custom.db3").getParent();
        assertEquals(2, files.getCount());      // ".." and the one .db3 file
        // Position 1 is custom.db3, because position 0 is "..".
        files.performItemClick(null, 1, 1);
        idle(300);
        Database picked = (Database) PreferenceCache.getObject(app, "Database");
        assertEquals("custom.db3", picked.getFileName());
        // Both sides go through getAbsolutePath, so a relative or differently written stored path
        // still compares equal.
        assertEquals(folder.getAbsolutePath(), new File(picked.getFilePath()).getAbsolutePath());
        // Picking a file also dismisses the chooser.
        assertFalse(chooser.isAdded());
    }
}
