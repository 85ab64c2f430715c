/*
 * An EditText whose saved instance state is thrown away when restored, so its content is not
 * brought back after recreation.
 */
package com.evnotec.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Passes null instead of the saved state, so whatever was saved for this field is ignored.
        super.onRestoreInstanceState(null);
    }
}
