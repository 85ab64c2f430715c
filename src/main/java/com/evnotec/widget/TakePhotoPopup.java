/*
 * Shows a full-width popup with take-photo, pick-photo and cancel buttons. The two photo buttons
 * share the caller's listener, which can tell them apart by view id, while cancel only dismisses
 * the popup.
 */
package com.evnotec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnotec.app.R;

public class TakePhotoPopup extends PopupWindow {
	private View contentView;

	@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
	public TakePhotoPopup(Context context, View.OnClickListener itemClicker) {

		// A null root is possible because the PopupWindow, not a parent layout, supplies the size,
		// set just below.
		contentView = LayoutInflater.from(context).inflate(R.layout.take_photo_pop, null);
		TextView btnTakePhoto = contentView.findViewById(R.id.btn_take_photo);
		TextView btnPickPhoto = contentView.findViewById(R.id.btn_pick_photo);

		TextView btnCancel = contentView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this :: onCancelClick);
		btnPickPhoto.setOnClickListener(itemClicker);
		btnTakePhoto.setOnClickListener(itemClicker);

		setContentView(contentView);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable lets the popup take key input such as back. The translucent black
		// ColorDrawable is its background.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		setAnimationStyle(R.style.take_photo_anim);
	}

	private void onCancelClick(View v) {
		dismiss();
	}
}
