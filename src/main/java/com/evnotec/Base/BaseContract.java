/*
 * Screen hooks: a layout resource to inflate, view setup, argument handling, startup work and a
 * click handler behind onClick.
 */
package com.evnotec.Base;

import android.os.Bundle;
import android.view.View;

interface BaseContract extends View.OnClickListener {

    int bindLayout();
    void initView(Bundle savedInstanceState, View rootView);
    void doBusiness();
    void onWidgetClick(View view);
    void initData(Bundle bundle);

}
