package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.host.BoardStandIn;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.widget.SignSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J17 ride settings and save, the novice notice, a refused mode switch; J18 rename. */
public class BoardSettingsTest extends AppTestBase {

    /**
     * isShowing leaves out dialogs that were shown earlier and later dismissed.
     */
    static boolean anyDialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && holds(d.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        // The search is depth-first and stops at the first TextView whose text is exactly equal,
        // with no trimming or case folding.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private View row(int beanIndex) {
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        rows.scrollToPosition(beanIndex + 1);
        idle(100);
        return rows.findViewHolderForAdapterPosition(beanIndex + 1).itemView;
    }

    @Test
    public void aSwitchChangedThenSaveAndExitWritesTheBoard() {
        BoardStandIn board = BoardStandIn.start("Board Save");
        BoardConnectTest.connectFromSkateboardTab(this, "Board Save");
        assertFalse(anyDialogShows(activity.getString(R.string.only_ten_km_tips)));
        // Row 3 is the charge-running switch (address 150), on in the board.
        Switch chargeRunning = row(3).findViewById(R.id.item_switch);
        assertTrue(chargeRunning.isChecked());
        chargeRunning.performClick();
        idle(300);
        // The toggle has not reached the board yet: address 150 still holds 1 until the save that
        // runs on disconnect.
        assertEquals(1, board.parameterImage()[150]);

        click(R.id.btn_disconnect);
        // Disconnect runs the save, which clears address 150, and only then does the screen return
        // to its Connect state.
        waitFor("the image written", 30000, () -> board.parameterImage()[150] == 0);
        waitFor("the disconnected header", 30000, () -> shown().getView().findViewById(R.id.btn_connect) != null);
        assertFalse(app.isConnected());
    }

    // The echo of the first block (address 148) comes back garbled once: the next pass saves all four.
    @Test
    public void saveAndExitGetsPastAGarbledEcho() {
        BoardStandIn board = BoardStandIn.start("Board Noisy");
        BoardConnectTest.connectFromSkateboardTab(this, "Board Noisy");
        // The garble is armed after connecting so that only the save's echo is affected, not the
        // reads made during connection.
        board.garbleEchoAt(148);
        click(R.id.btn_disconnect);
        waitFor("the disconnected header", 30000, () -> shown().getView().findViewById(R.id.btn_connect) != null);
        assertFalse(app.isConnected());
    }

    @Test
    public void aSetCurvePointIsShownInItsCurveRow() {
        BoardStandIn board = BoardStandIn.start("Board Curve");
        BoardConnectTest.connectFromSkateboardTab(this, "Board Curve");
        // The third curve's first point (address 170) at 60 %; the board echoes it, the list shows it in row 12.
        BaseEvent.CommonEvent.S_SET_PARAMETER.setObject(10);
        BaseEvent.CommonEvent.S_SET_PARAMETER.setObjects(0, 60.0f);
        EventBus.getDefault().post(BaseEvent.CommonEvent.S_SET_PARAMETER);
        waitFor("the point in row 12", 10000,
                () -> Math.abs(((SkateBoard) Datas.getInstance().beanList.get(12).getBeanList().get(0)).getPercent() - 60) < 0.01f);
        // Addresses 170 and 171 form a big-endian 16-bit value, and masking with 0xFF undoes
        // Java's signed bytes: 12240 is 47 × 256 + 208.
        assertEquals(12240, (board.parameterImage()[170] & 0xFF) << 8 | board.parameterImage()[171] & 0xFF);
    }

    @Test
    public void aBoardUnderTenKmShowsTheNoviceNotice() {
        BoardStandIn.start("Board Novice").setMileage(5);
        BoardConnectTest.connectFromSkateboardTab(this, "Board Novice");
        waitFor("the novice notice", 10000, () -> anyDialogShows(activity.getString(R.string.only_ten_km_tips)));
    }

    @Test
    public void aLowMileageBoardCapsSafeModeAndKeepsItOnWhenTheWarningIsCancelled() throws Exception {
        BoardStandIn board = BoardStandIn.start("Board Safe");
        board.setMileage(5);
        BoardConnectTest.connectFromSkateboardTab(this, "Board Safe");
        waitFor("the novice notice", 10000, () -> anyDialogShows(activity.getString(R.string.only_ten_km_tips)));
        // Row 1 is the safe-mode entry, which holds both a switch and a level seek bar.
        View safeMode = row(1);
        Switch on = safeMode.findViewById(R.id.item_switch);
        on.performClick();      // safe mode on (off in the board)
        idle(300);
        // Thread.sleep adds wall-clock time on top of looper time, because the screens drop a
        // click within 200 ms of wall-clock time of the last one.
        Thread.sleep(300);
        SignSeekBar level = safeMode.findViewById(R.id.item_seekbar);
        long t = SystemClock.uptimeMillis();
        // A down and an up at x = width - 1, the bar's right edge, select its highest level.
        level.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, level.getWidth() - 1, 10, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, level.getWidth() - 1, 10, 0));
        idle(300);
        Thread.sleep(300);
        on.performClick();      // off again: the warning, and the user cancels
        idle(300);
        // Cancelling the warning must leave safe mode on, so the switch stays checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        idle(300);
        assertTrue(on.isChecked());

        click(R.id.btn_disconnect);
        waitFor("the disconnected header", 30000, () -> shown().getView().findViewById(R.id.btn_connect) != null);
        // After the save, address 148 holds 1 for safe mode on.
        assertEquals(1, board.parameterImage()[148]);
        assertEquals(2, board.parameterImage()[149]);       // highest level picked, capped at 2
    }

    @Test
    public void aRefusedModeSwitchShowsItsTip() {
        // The refusal happens during connection, so the test does not wait for the connected
        // header, only for the move-to-zero tip.
        BoardStandIn.start("Board Stuck").refuseModeSwitch(true);
        click(R.id.btn_connect);
        BoardConnectTest.tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.data_with_recycler_view), "Board Stuck");
        waitFor("the move-to-zero tip", 30000, () -> anyDialogShows(activity.getString(R.string.move_zero)));
    }

    @Test
    public void renamesTheBoardAndRefusesEmptyOrTooLongNames() {
        BoardStandIn board = BoardStandIn.start("Board Name");
        BoardConnectTest.connectFromSkateboardTab(this, "Board Name");
        click(R.id.layout_name);
        Dialog edit = ShadowDialog.getLatestDialog();
        TextView name = edit.findViewById(R.id.edit);
        assertEquals("Board Name", name.getText().toString());

        // An empty name is refused. The toast is checked both through ShadowToast's text and by
        // searching the toast's own view, and the edit dialog must stay open.
        name.setText("");
        edit.findViewById(R.id.btn_done).performClick();
        idle(300);
        String refused = activity.getString(R.string.error_incorrect_name);
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(refused.equals(ShadowToast.getTextOfLatestToast()) || toast != null && holds(toast.getView(), refused));
        assertTrue(edit.isShowing());

        // The field itself cuts the twelve characters to eleven and shows the max-char tip, so
        // eleven is the longest name it accepts.
        name.setText("Twelve_chars");
        assertEquals("Twelve_char", name.getText().toString());
        assertEquals(activity.getString(R.string.max_char), ((TextView) edit.findViewById(R.id.tv_tips)).getText().toString());

        name.setText("New-Name 1");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("the board renamed", 30000, () -> "New-Name 1".equals(board.name()));
        waitFor("the header renamed", 10000, () -> "New-Name 1".equals(
                ((TextView) shown().getView().findViewById(R.id.connect_name)).getText().toString()));
    }
}
