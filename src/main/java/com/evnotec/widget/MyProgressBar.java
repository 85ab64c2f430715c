/*
 * A vertical battery-style gauge: a layout inflated into this ConstraintLayout holds a progress
 * bar, a percentage label and a name label. setProgress picks text colours and one of six progress
 * drawables from the active and charging flags and the percent. onMeasure evens out the padding
 * and then forces a preferred size of 20 by 100 dp, clamped to the parent's spec.
 */
package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnotec.app.R;

import java.util.Locale;

public class MyProgressBar extends ConstraintLayout {

    /**
     * Kept from the constructor for inflating the layout in initViews.
     */
    private Context context;
    private ProgressBar progressBar;
    private TextView valueText;
    private TextView nameText;

    public MyProgressBar(Context context) {
        this(context, null);
    }

    public MyProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this as the parent attaches the layout's views directly to this
        // container, so findViewById on root finds them.
        View root = LayoutInflater.from(context).inflate(R.layout.my_progressbar, this);
        valueText = root.findViewById(R.id.progress_value);
        nameText = root.findViewById(R.id.progress_name);
        progressBar = root.findViewById(R.id.progress_bar);

        // The gauge starts at an empty bar showing 0% until setProgress is called.
        valueText.setText("0%");
        progressBar.setProgress(0);
    }

    /**
     * percent is the percentage shown; charging shows a full bar with the charging drawable,
     * ignoring percent. active picks the darker text and d drawables, otherwise n drawables.
     */
    public void setProgress(int percent, boolean active, boolean charging) {
        // The text always shows percent, even while charging, for example 57 gives "57%".
        valueText.setText(String.format(Locale.getDefault(), "%d%%", percent));
        if (active) {
            valueText.setTextColor(getResources().getColor(R.color.c161616));
            nameText.setTextColor(getResources().getColor(R.color.c676767));
            if (charging) {
                progressBar.setProgress(100);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_d_charging));
            } else {
                progressBar.setProgress(percent);
                // The warning drawable applies at 20 and below, for example 20 uses the warning
                // drawable and 21 uses the normal one.
                if (percent > 20) {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_d));
                } else {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_d_warning));
                }
            }
        } else {
            // The inactive state uses a lighter value colour, while the name colour is the same in
            // both states.
            valueText.setTextColor(getResources().getColor(R.color.c979797));
            nameText.setTextColor(getResources().getColor(R.color.c676767));
            if (charging) {
                progressBar.setProgress(100);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_n_charging));
            } else {
                progressBar.setProgress(percent);
                if (percent > 20) {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_n));
                } else {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_vertical_n_warning));
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sets every side to the largest of the four paddings, for example 4, 8, 2, 0 becomes 8 on
        // all sides.
        int newPadding = Math.max(getPaddingLeft(), getPaddingTop());
        newPadding = Math.max(newPadding, getPaddingRight());
        newPadding = Math.max(newPadding, getPaddingBottom());
        setPadding(newPadding, newPadding, newPadding, newPadding);
        // Replaces the size that super measured with 20 by 100 dp, resolved against the specs.
        int newWidth = resolveSize(DensityUtils.dp2px(20), widthMeasureSpec);
        int newHeight = resolveSize(DensityUtils.dp2px(100), heightMeasureSpec);
        setMeasuredDimension(newWidth, newHeight);
    }
}
