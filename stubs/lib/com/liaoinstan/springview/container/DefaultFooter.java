// Stands in for SpringView's (liaoinstan) DefaultFooter, which no registry here serves.
package com.liaoinstan.springview.container;

import android.content.Context;

public class DefaultFooter extends PullIndicator {
    public DefaultFooter(Context context) {
        super(context, "\u2191");
    }
}
