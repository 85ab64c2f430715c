// Part of the SpringView (liaoinstan) stand-in: the look shared by DefaultHeader and DefaultFooter.
package com.liaoinstan.springview.container;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

/** A 60dp strip: an arrow while pulled, a spinner while the refresh or load runs. */
abstract class PullIndicator implements SpringView.DragHander {
    private final Context context;
    private final String arrow;
    private TextView arrowView;
    private ProgressBar spinner;

    PullIndicator(Context context, String arrow) {
        this.context = context;
        this.arrow = arrow;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // The library's default header and footer also show a status text that changes with the
        // pull; here only a text arrow and a spinner appear.
        FrameLayout root = new FrameLayout(context);
        int height = (int) (60 * context.getResources().getDisplayMetrics().density);
        root.setMinimumHeight(height);
        arrowView = new TextView(context);
        arrowView.setText(arrow);
        arrowView.setTextSize(20);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        root.addView(arrowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(spinner, new FrameLayout.LayoutParams(height / 2, height / 2, Gravity.CENTER));
        return root;
    }

    @Override
    public void onBusy(boolean busy) {
        if (arrowView == null) return;
        arrowView.setVisibility(busy ? View.GONE : View.VISIBLE);
        spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
}
