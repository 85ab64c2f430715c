/*
 * An EditText that shows a clear icon in the right compound-drawable slot only while it has focus
 * and holds text. Releasing a touch over that icon empties the field. Its own focus and
 * text-change callbacks toggle the icon, and clearing the text fires onTextChanged, which hides it
 * again.
 */
package com.evnotec.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;

import com.evnotec.app.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {
    private Drawable clearIcon;
    private boolean hasFocus; //解决一开始不获取焦点的情况下 drawableRight 就被显示出来了其中 RIGHT 下标是 2

    static {
        // Enables AppCompat vector support for drawables loaded from resources, once for the app
        // when this class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    private void initClearIcon() {
        clearIcon = getCompoundDrawables()[2];  //得到 drawableRight 对象
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.ic_x);
        }

        if (clearIcon == null) {
            throw new NullPointerException("You can add drawableRight attribute in XML");
        }

        clearIcon.setBounds(0, 0, 60, 60);    //分配给清除图标一个默认大小
        // setCompoundDrawables uses each drawable's current bounds, which is why the 60 x 60 px
        // bounds are set first. The icon then stays hidden until focus arrives.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 在 up 的时候判断用户的手指是否点击在清除图标的按钮上
     * 通过 getTotalPaddingRight()  判断手指是否在 drawableRight 的区域内
     * 如果点在了清除按钮上 ，我们将 setText("") 清空内容
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (getCompoundDrawables()[2] != null) {
                // The right slot holds a drawable only while the icon is visible, so taps never
                // clear a hidden icon. The hit zone spans only the x band over the drawable; y is
                // not checked, and the event still reaches super.
                boolean isClear = (event.getX() > (getWidth() - getTotalPaddingRight())) && (event.getX() < (getWidth() - getPaddingRight()));

                if (isClear) {
                    setText("");
                }
            }

        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // The other three slots are passed through unchanged, so only the right one is replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 输入框内容改变的时候会回调
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    /**
     * EditText 左右抖动的动画
     */
    public void setShakeAnimation() {
        this.startAnimation(createShakeAnimation(5));
    }

    public static Animation createShakeAnimation(int counts) {
        // CycleInterpolator repeats a sine wave counts times, so the 0-to-10 px translation swings
        // between -10 and 10 px. setShakeAnimation fits 5 such swings into 1000 ms.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void afterTextChanged(Editable s) {

    }
}
