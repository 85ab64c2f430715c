/*
 * Stacks text vertically by putting a line break after every character except the last, so "ABC"
 * shows as A, B and C on three lines.
 */
package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalTextView(Context context) {
		super(context);
	}

	@Override
	public void setText(CharSequence s, TextView.BufferType type) {

		// Empty or null text is passed on as is, so it clears the view.
		if (s == null || s.length() == 0) {
			super.setText(s, type);
			return;
		}

		int length = s.length();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < length; i++) {
			String current = s.toString();
			CharSequence word = current.subSequence(i, i + 1);

			if (i == length - 1) {
				sb.append(word);
			} else {
				sb.append(word).append("\n");
			}
		}

		// The rebuilt StringBuffer holds plain characters, so any spans on the incoming text are
		// not carried over.
		super.setText(sb, type);
	}

}
