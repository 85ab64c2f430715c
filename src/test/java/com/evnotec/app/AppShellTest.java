/*
 * Checks the shell that AppTestBase starts: the service started with the app, the screen behind
 * each bottom tab, the four tutorial tiles, screens reached by EventBus go-to events, and the back
 * key. assertTab selects a bottom-navigation item and waits before it compares the fragment class,
 * and the tile test reuses it to get back to a known screen each time. The exit test installs a
 * SecurityManager that turns System.exit into an exception, and a finally block puts the previous
 * manager back.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.library.EvnotecService;
import com.evnotec.library.event.BaseEvent;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/** The app shell: start from the manifest, the four tabs, the tutorial tiles, the sub-screens, exit. */
public class AppShellTest extends AppTestBase {
    @Test
    public void startsOnTheSkateboardTabWithTheServiceRunning() {
        // The list comes from Host.startServices in the base setup, and its first entry must be
        // the app's background service.
        assertTrue(services.get(0).get() instanceof EvnotecService);
        assertTrue(shown() instanceof SkateboardFragment);
        assertTrue(activity.findViewById(R.id.btn_connect).isShown());
    }

    @Test
    public void eachTabShowsItsScreen() {
        assertTab(R.id.navigation_news, NewsFragment.class);
        assertTab(R.id.navigation_tutorial, TutorialFragment.class);
        assertTab(R.id.navigation_dash, SearchFragment.class);
        assertTab(R.id.navigation_skateboard, SkateboardFragment.class);
    }

    @Test
    public void tutorialTilesOpenTheirScreens() {
        Class<?>[] screens = {QuickGuideFragment.class, ManualListFragment.class, FaqFragment.class, MonitorFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // The tab is selected again on each pass because the previous tile left its sub-screen
            // showing.
            assertTab(R.id.navigation_tutorial, TutorialFragment.class);
            RecyclerView tiles = shown().getView().findViewById(R.id.data_with_recycler_view);
            // Child i is the i-th tile as laid out, so it matches the screens array while all four
            // tiles are on screen.
            tiles.getChildAt(i).performClick();
            idle(500);
            assertEquals(screens[i], shown().getClass());
        }
    }

    @Test
    public void aboutShowsTheVersionRowAndTailLightGoesBack() {
        // Navigation is asked for by posting the go-to event on the default bus, not by tapping a
        // control.
        EventBus.getDefault().post(BaseEvent.GoToEvent.GOTO_ABOUT);
        idle(500);
        assertTrue(shown() instanceof AboutFragment);
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        // AboutHelper unlocks developer mode only on a row named exactly this.
        TextView versionRow = rows.getChildAt(1).findViewById(R.id.item_name);
        assertEquals("Current Version", versionRow.getText().toString());

        // Back from the tail-light settings must step back to the light screen, unlike back on a
        // tab root, which asks to exit.
        EventBus.getDefault().post(BaseEvent.GoToEvent.GOTO_TAIL_LIGHT);
        idle(500);
        assertTrue(shown() instanceof LightSettingFragment);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(500);
        assertTrue(shown() instanceof LightFragment);
    }

    @Test
    public void backOnATabRootAsksAndConfirmingStopsTheService() {
        // On the skateboard tab root, back opens a confirmation dialog instead of closing the app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cancel), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // Nothing has been stopped yet, so a stopped service seen later comes from the positive
        // button.
        assertNull(shadowOf(app).getNextStoppedService());

        // The app ends with System.exit: turned into an exception here so the test JVM lives on.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit call is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle(1000);
        } catch (SecurityException exited) {
            // expected after the service was stopped
        } finally {
            System.setSecurityManager(old);
        }
        // Robolectric records stopService calls, so the next stopped service names the component
        // that was stopped by confirming.
        assertEquals(EvnotecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Half a second of looper time lets the tab's screen replace the old one before the class
     * comparison.
     */
    private void assertTab(int item, Class<?> screen) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle(500);
        assertEquals(screen, shown().getClass());
    }
}
