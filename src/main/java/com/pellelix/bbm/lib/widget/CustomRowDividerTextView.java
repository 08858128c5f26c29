/*
 * A TextView whose background, if it has one, is tinted with the theme's colorAccent. Each of the
 * four constructors calls ctrHelper after super, once the background from attributes or style is
 * in place.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.pellelix.bbm.R;

public class CustomRowDividerTextView extends TextView {

	public CustomRowDividerTextView(Context context) {
		super(context);
		ctrHelper(context);
	}

    public CustomRowDividerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctrHelper(context);
    }

    /**
     * The four-argument TextView constructor exists only from API 21 on.
     */
    public CustomRowDividerTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ctrHelper(context);
    }

    public CustomRowDividerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctrHelper(context);
    }

    /**
     * Runs after the superclass constructor, so getBackground already reflects the attributes and
     * style.
     */
    private void ctrHelper(Context context)
    {
    	 TypedValue themeColor = new TypedValue();
    	// Passing true resolves references, so themeColor.data is a colour rather than a resource
    	// id; SRC_ATOP then recolours the background and keeps its alpha.
    	context.getTheme().resolveAttribute(R.attr.colorAccent, themeColor, true);
        // Tints the background set from attrs or style; with none there is nothing to tint.
        if (this.getBackground() != null)
            this.getBackground().setColorFilter(themeColor.data, PorterDuff.Mode.SRC_ATOP);
    }
}
