// Stands in for SpringView's (liaoinstan) DefaultHeader, which no registry here serves.
package com.liaoinstan.springview.container;

import android.content.Context;

public class DefaultHeader extends PullIndicator {
    public DefaultHeader(Context context) {
        super(context, "\u2193");
    }
}
