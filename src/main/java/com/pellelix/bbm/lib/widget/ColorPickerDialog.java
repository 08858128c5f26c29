/*
 * The dialog keeps the listener, the key and both starting colours. Its only content is
 * PickerView, which holds the colour being built as HSV in mHsv. onSizeChanged lays out four
 * areas: the hue bar, the field and the two swatches. onTouchEvent changes mHsv by the area first
 * touched and invalidates, and onDraw paints everything from mHsv. Releasing the finger on the
 * swatch where the touch began calls pick, which passes the colour on with full alpha and
 * dismisses the dialog.
 */
package com.pellelix.bbm.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pellelix.bbm.R;

/**
 * Colour picker: a hue bar, a saturation/brightness field for that hue, and two swatches below.
 * The left swatch holds the colour the screen showed when it opened, the right one the colour
 * being made; tapping either hands that colour to the listener, with the given key, and closes
 * the dialog. The colour handed back is always opaque: transparency is a separate setting.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private final OnColorChangedListener mListener;
    private final String mKey;
    private final int mInitialColor;
    /**
     * It only feeds the left swatch. The picker's HSV starts from mInitialColor, which may differ
     * from it.
     */
    private final int mShownColor;

    /**
     * @param initialColor the colour the picker starts from
     * @param shownColor   the colour for the left swatch, to go back to
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int shownColor) {
        super(context);
        mListener = listener;
        mKey = key;
        mInitialColor = initialColor;
        mShownColor = shownColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.color_picker_title);
        setContentView(new PickerView(getContext()));
    }

    private void pick(int color) {
        // Setting the top byte forces full alpha; for example, 0x80123456 becomes 0xff123456.
        mListener.colorChanged(mKey, color | 0xff000000);
        dismiss();
    }

    private class PickerView extends View {
        /**
         * A touch area of 0 means the press began outside all four areas, and then moves and
         * releases do nothing.
         */
        private static final int HUE = 1, FIELD = 2, OLD = 3, NEW = 4;
        /**
         * Hue runs from 0 to just under 360, saturation and value from 0 to 1. This array is the
         * picker's only colour state.
         */
        private final float[] mHsv = new float[3];
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mHueRect = new RectF(), mFieldRect = new RectF(), mOldRect = new RectF(), mNewRect = new RectF();
        private final float mDp;
        /**
         * The area is set on ACTION_DOWN, and later moves keep editing that area even when the
         * finger leaves it.
         */
        private int mTouchArea;

        PickerView(Context context) {
            super(context);
            // mDp is the number of pixels in one dp, and every size in this view is scaled by it.
            mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            Color.colorToHSV(mInitialColor, mHsv);
            mPaint.setTextSize(14 * mDp);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 280 dp is the wished size in each direction. resolveSize gives way to an exact or
            // smaller size from the parent.
            setMeasuredDimension(resolveSize((int) (280 * mDp), widthMeasureSpec), resolveSize((int) (280 * mDp), heightMeasureSpec));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float pad = 12 * mDp;
            // With a 280 dp square, the hue bar spans 12–36 dp, the field 48–208 dp and the
            // swatches 220–268 dp. The swatches split at 140 dp across.
            float swatchTop = h - pad - 48 * mDp;
            mHueRect.set(pad, pad, w - pad, pad + 24 * mDp);
            mFieldRect.set(pad, mHueRect.bottom + pad, w - pad, swatchTop - pad);
            mOldRect.set(pad, swatchTop, w / 2f, h - pad);
            mNewRect.set(w / 2f, swatchTop, w - pad, h - pad);
        }

        private int currentColor() {
            return Color.HSVToColor(mHsv);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++)
                hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(new LinearGradient(mHueRect.left, 0, mHueRect.right, 0, hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(mHueRect, mPaint);

            int pureHue = Color.HSVToColor(new float[] { mHsv[0], 1f, 1f });
            // A horizontal white-to-hue gradient gives saturation. A vertical transparent-to-black
            // one drawn over it darkens toward the bottom. This matches the touch mapping, where x
            // is saturation and y is inverted value.
            mPaint.setShader(new LinearGradient(mFieldRect.left, 0, mFieldRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
            canvas.drawRect(mFieldRect, mPaint);
            mPaint.setShader(new LinearGradient(0, mFieldRect.top, 0, mFieldRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(mFieldRect, mPaint);
            // The shader is cleared so the markers and swatches below are drawn with plain
            // colours.
            mPaint.setShader(null);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * mDp);
            mPaint.setColor(Color.BLACK);
            float hueX = mHueRect.left + mHsv[0] / 360f * mHueRect.width();
            canvas.drawRect(hueX - 2 * mDp, mHueRect.top, hueX + 2 * mDp, mHueRect.bottom, mPaint);
            float fieldX = mFieldRect.left + mHsv[1] * mFieldRect.width();
            float fieldY = mFieldRect.top + (1f - mHsv[2]) * mFieldRect.height();
            // The circle is black on the bright upper half of the field and white on the dark
            // lower half.
            mPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(fieldX, fieldY, 6 * mDp, mPaint);

            drawSwatch(canvas, mOldRect, mShownColor, R.string.color_picker_old);
            drawSwatch(canvas, mNewRect, currentColor(), R.string.color_picker_new);
        }

        private void drawSwatch(Canvas canvas, RectF rect, int color, int label) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(color);
            canvas.drawRect(rect, mPaint);
            // The label takes black or white, whichever stands out from the swatch.
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Black is only used on a bright, pale swatch; a dark or saturated one gets white.
            mPaint.setColor(hsv[2] > 0.6f && hsv[1] < 0.6f ? Color.BLACK : Color.WHITE);
            canvas.drawText(getContext().getString(label), rect.centerX(), rect.centerY() + 5 * mDp, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchArea = mHueRect.contains(x, y) ? HUE : mFieldRect.contains(x, y) ? FIELD
                            : mOldRect.contains(x, y) ? OLD : mNewRect.contains(x, y) ? NEW : 0;
                    // fall through: a tap on the bar or field sets the colour at once
                case MotionEvent.ACTION_MOVE:
                    if (mTouchArea == HUE) {
                        // The right edge would give 360, which the clamp turns into 359.9. A drag
                        // past either end stays at that end.
                        mHsv[0] = Math.min(359.9f, Math.max(0f, (x - mHueRect.left) / mHueRect.width() * 360f));
                        invalidate();
                    } else if (mTouchArea == FIELD) {
                        mHsv[1] = Math.min(1f, Math.max(0f, (x - mFieldRect.left) / mFieldRect.width()));
                        // The top of the field gives value 1 and the bottom gives 0.
                        mHsv[2] = 1f - Math.min(1f, Math.max(0f, (y - mFieldRect.top) / mFieldRect.height()));
                        invalidate();
                    }
                    // Returning true from the down event is what makes the view receive the
                    // following moves and the release.
                    return true;
                case MotionEvent.ACTION_UP:
                    // A colour is only picked when the finger is released inside the same swatch
                    // it was pressed on; sliding off cancels it.
                    if (mTouchArea == OLD && mOldRect.contains(x, y))
                        pick(mShownColor);
                    else if (mTouchArea == NEW && mNewRect.contains(x, y))
                        pick(currentColor());
                    return true;
            }
            // Any other action, such as a cancel, goes to the default handling.
            return super.onTouchEvent(event);
        }
    }
}
