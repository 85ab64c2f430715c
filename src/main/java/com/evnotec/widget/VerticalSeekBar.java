/*
 * Presets VerticalBar to vertical orientation with touch input enabled, from every constructor.
 * The listener override only forwards to the superclass.
 */
package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSeekBar extends VerticalBar {

	public VerticalSeekBar(Context context) {
		super(context);
		setupSeekBar();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupSeekBar();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupSeekBar();
	}

	/**
	 * This runs after the superclass constructor, so it overrides whatever orientation and touch
	 * state that constructor set.
	 */
	private void setupSeekBar() {
		setVertical(true);
		setTouchListenerEnabled(true);
	}

	@Override
	public void setOnSeekBarChangeListener(VerticalBar.OnSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
	}

}
