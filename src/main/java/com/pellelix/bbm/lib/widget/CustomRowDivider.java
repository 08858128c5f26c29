/*
 * A table row whose background, if it has one, is tinted with the theme's colorAccent by both
 * constructors. SRC_ATOP keeps the background's shape and alpha.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableRow;

import com.pellelix.bbm.R;

public class CustomRowDivider extends TableRow {

    public CustomRowDivider(Context context) {
        super(context);

        TypedValue themeColor = new TypedValue();
        // Passing true resolves references, so themeColor.data holds the final colour value.
        context.getTheme().resolveAttribute(R.attr.colorAccent, themeColor, true);

        // With no background (a row made in code) there is nothing to tint.
        if (this.getBackground() != null)
            this.getBackground().setColorFilter(themeColor.data, PorterDuff.Mode.SRC_ATOP);
    }

    public CustomRowDivider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue themeColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, themeColor, true);

        // Same tinting as the single-argument constructor, here applied to a background set from
        // XML attributes.
        if (this.getBackground() != null)
            this.getBackground().setColorFilter(themeColor.data, PorterDuff.Mode.SRC_ATOP);
    }
}
