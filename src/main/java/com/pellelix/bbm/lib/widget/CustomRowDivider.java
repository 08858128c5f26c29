package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableRow;

import com.pellelix.bbm.R;

/**
 * Table row whose background is tinted with the theme's accent colour.
 */
public class CustomRowDivider extends TableRow {

    public CustomRowDivider(Context context) {
        super(context);

        TypedValue themeColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, themeColor, true);

        // Assumes the row has a background from its style; with none, getBackground returns null
        // and this line throws.
        this.getBackground().setColorFilter(themeColor.data, PorterDuff.Mode.SRC_ATOP);
    }

    public CustomRowDivider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue themeColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, themeColor, true);

        this.getBackground().setColorFilter(themeColor.data, PorterDuff.Mode.SRC_ATOP);
    }
}
