/*
 * Binds the about-page header and turns a drawn sequence of gestures into a developer-mode switch.
 * Each bind reloads the gesture library from a raw resource, resets the progress string and
 * attaches one listener to the overlay. The listener moves gestureSequence one state forward per
 * recognised shape and shows the progress in the admin text view. A tick after the full sequence
 * stores the Developer Mode preference and posts an OnChangeModeEvent.
 */
package com.evnotec.header;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.widget.TextView;

import com.evnotec.app.R;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.OnChangeModeEvent;
import com.mcxtzhang.commonadapter.rv.IHeaderHelper;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DeveloperGestureHelper implements IHeaderHelper {

    /**
     * The progress so far, which also serves as the state of the switch; only onBind resets it.
     */
    private String gestureSequence = "";
    private GestureLibrary gestureLibrary;
    /**
     * Taken from the bound view, so the preference write uses the context of the last bind.
     */
    private Context context;

    @Override
    public int getItemLayoutId() {
        return R.layout.layout_about_header;
    }

    @Override
    public void onBind(ViewHolder holder) {
        context = holder.itemView.getContext();
        gestureSequence = "";
        gestureLibrary = GestureLibraries.fromRawResource(context,
                R.raw.gestures);
        // The load result is only logged, and binding goes on either way.
        if (gestureLibrary.load()) {
            EvnotecLog.debug("手势文件装载成功！");
        } else {
            EvnotecLog.debug("手势文件装载失败！");
        }

        TextView adminView = holder.getView(R.id.tv_admin);
        // A new bind replaces the listener of the last one, so each gesture counts once.
        ((GestureOverlayView) holder.getView(R.id.recognise_gesture)).removeAllOnGesturePerformedListeners();
        ((GestureOverlayView) holder.getView(R.id.recognise_gesture)).addOnGesturePerformedListener((overlay, gesture) ->  recognizeGesture(adminView, overlay, gesture));

    }

    // the gestures O, E, O, O, O, O followed by a tick switch on developer mode
    private void recognizeGesture(TextView adminView, GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        for (Prediction prediction : predictions) {
            // Predictions scoring 3.0 or less are ignored. Every prediction above that score is
            // tried in list order, so one gesture can move more than one step if several
            // high-scoring names match consecutive steps.
            if (prediction.score > 3.0) {
                // A matching name moves one step forward, and any other name leaves the state
                // unchanged, so a wrong gesture does not restart the sequence.
                switch (gestureSequence) {
                    case "":
                        if (prediction.name.equals("O")) {
                            gestureSequence = "O";
                            adminView.setText("O");
                        }
                        break;
                    case "O":
                        if (prediction.name.equals("E")) {
                            gestureSequence = "OE";
                            adminView.setText(gestureSequence);
                        }
                        break;
                    case "OE":
                        if (prediction.name.equals("O")) {
                            gestureSequence = "OEO";
                            adminView.setText(gestureSequence);
                        }
                        break;
                    case "OEO":
                        if (prediction.name.equals("O")) {
                            gestureSequence = "OEOO";
                            adminView.setText(gestureSequence);
                        }
                        break;
                    case "OEOO":
                        if (prediction.name.equals("O")) {
                            gestureSequence = "OEOOO";
                            adminView.setText(gestureSequence);
                        }
                        break;
                    case "OEOOO":
                        if (prediction.name.equals("O")) {
                            gestureSequence = "OEOOOO";
                            adminView.setText(gestureSequence);
                        }
                        break;
                    // The state does not change after the tick, so each further tick stores the
                    // preference and posts the event again.
                    case "OEOOOO":
                        if (prediction.name.equals("tick")) {
                            PreferenceCache.putBoolean(context, "Developer Mode", true);
                            EventBus.getDefault().post(new OnChangeModeEvent(true));
                        }
                        break;
                }
            }
        }

    }

}
