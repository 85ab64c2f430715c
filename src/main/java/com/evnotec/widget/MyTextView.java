/*
 * A compound label: a name view and a value view inflated into this ConstraintLayout. The
 * constructor reads the texts, pixel sizes and colours from attributes and then applies them in
 * initViews. Afterwards only the value text can change, through setValue.
 */
package com.evnotec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnotec.app.R;

public class MyTextView extends ConstraintLayout {

    private Context context;
    private TextView valueView;

    private String nameText;
    private String valueText;
    private int nameTextSize;
    private int valueTextSize;
    private int nameColor;
    private int valueColor;

    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes must be read into the fields before initViews, because initViews only copies
     * those fields into the views.
     */
    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        //获取属性集合
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, defStyleAttr, 0);
        //取属性
        nameText = attributes.getString(R.styleable.MyTextView_mtv_name);
        valueText = attributes.getString(R.styleable.MyTextView_mtv_value);
        // Sizes default to 12 and 28 dp and are held in pixels.
        nameTextSize = attributes.getDimensionPixelSize(R.styleable.MyTextView_mtv_nameSize, DensityUtils.dp2px(12));
        valueTextSize = attributes.getDimensionPixelSize(R.styleable.MyTextView_mtv_valueSize, DensityUtils.dp2px(28));
        // Both colours default to opaque white.
        nameColor = attributes.getColor(R.styleable.MyTextView_mtv_nameColor, 0XFFFFFFFF);
        valueColor = attributes.getColor(R.styleable.MyTextView_mtv_valueColor, 0XFFFFFFFF);
        //释放集合
        attributes.recycle();

        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.my_textview, this);
        TextView nameView = root.findViewById(R.id.tv_name);
        valueView = root.findViewById(R.id.tv_value);

        nameView.setText(nameText);
        // The size is applied in pixels because it was already converted, so it is not scaled a
        // second time.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        nameView.setTextColor(nameColor);

        // If the attribute is absent, valueText is null and the view starts empty.
        valueView.setText(valueText);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        valueView.setTextColor(valueColor);
    }

    /**
     * Updates only the view, so the valueText field keeps the value from the attribute.
     */
    public void setValue(String text) {
        valueView.setText(text);
    }
}
