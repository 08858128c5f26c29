/*
 * Stores the app theme choice as one string of three fields split by a pipe: dark-theme flag,
 * primary colour key and split-action-bar flag. ColorPreferenceValue turns that string into fields
 * and finds the colour through two resource arrays. Clicking the row adds a ColorDialogFragment
 * with two checkboxes and a five-column grid of colour swatches. Every change there is written
 * only to the working string mTempvalue. The OK button passes that string to setValue, which
 * persists it, and cancelling resets it to the stored value. onAttachedToActivity links a dialog
 * that the fragment manager restored under the key-based tag back to this preference.
 */
package com.pellelix.bbm.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;

import java.util.HashMap;
import java.util.Map;

public class ColorPreference extends Preference {
    /**
     * Filled in initAttrs from primary_color_choice_values, in resource order, which is the order
     * the swatches appear in the grid.
     */
    private int[] mColorChoices = new int[0];
    /**
     * Layout is darkTheme|colourKey|splitActionBar.
     */
    private String mValue =  "false|red_500|true";
    /**
     * Working copy edited by the dialog; it reaches mValue and storage only through setValue.
     */
    private String mTempvalue = mValue;
    private View mPreviewView;

    /**
     * Parsed form of the stored string; toString writes it back in the same three-field order.
     */
    public static class ColorPreferenceValue
    {
        public ColorPreferenceValue(Context context, String value)
        {
            // The pipe is escaped because split takes a regular expression; an empty string yields
            // one empty field.
            String[] values = value.split("\\|");

            // new Boolean(String) is true only for "true" in any letter case; any other text gives
            // false.
            darkAppTheme = new Boolean(values[0]);
            // With only one field the key stays "" and the lookup below falls back to the first
            // choice.
            if (values.length > 1)
                colorPrimaryKey = values[1];

            if (values.length > 2)
                splitActionBar = new Boolean(values[2]);
            else
                splitActionBar = !Utilities.isLargeScreen(context); // Default to True on Small Screen Devices (Phone)

            // Attempt to lookup the passed key, which might not be valid since this is an evolving preference
            // Find the corresponding integer color
            String[] choiceKeys = context.getResources().getStringArray(R.array.primary_color_choice_keys);
            int[] values_int = context.getResources().getIntArray(R.array.primary_color_choice_values);
            boolean foundKey = false;
            // The key and value arrays are read by the same index, so they must be the same length
            // and in matching order; with no break, the last matching key wins.
            for (int i = 0; i < choiceKeys.length; i++)
            if (choiceKeys[i].equals(colorPrimaryKey))
            {
                colorPrimary = values_int[i];
                foundKey = true;
            }

            // No found Key, then default to the first value
            if (!foundKey)
            {
                // For example, "false|unknown_key|true" ends with the first colour and its key, so
                // toString then writes that key.
                colorPrimary = values_int[0];
                colorPrimaryKey = choiceKeys[0];
            }
        }

        /**
         * Maps a colour back to its key, taking the first match; only colorPrimaryKey changes, so
         * callers see the new colour by reparsing toString(), as repopulateItems does.
         */
        public boolean setColorPrimary(Context context, int colorPrimary)
        {
            String[] choiceKeys = context.getResources().getStringArray(R.array.primary_color_choice_keys);
            int[] values_int = context.getResources().getIntArray(R.array.primary_color_choice_values);
            for (int i = 0; i < values_int.length; i++)
                if (values_int[i] == colorPrimary)
                {
                    colorPrimaryKey = choiceKeys[i];
                    return true;
                }
            return false; // Color is not one of the choices
        }

        public String getColorPrimaryKey() {
            return colorPrimaryKey;
        }

        public boolean isDarkAppTheme() {
            return darkAppTheme;
        }
        public boolean isSplitActionBar() {
            return splitActionBar;
        }

        /**
         * Package-private, so the dialog checkboxes write these two flags directly.
         */
        boolean darkAppTheme = false;
		boolean splitActionBar = false;
        /**
         * Set only by the constructor from the key lookup.
         */
        int colorPrimary;

        // cannot use color to store this, since we evolve, over time
        String colorPrimaryKey = ""; // Will get mapped to a "value" based on system configuration


        public void setDarkAppTheme(boolean darkAppTheme) {
            this.darkAppTheme = darkAppTheme;
        }

        /**
         * "true|red_500|false" parses back to the same three fields.
         */
        public String toString() { // Use this to Persist and then Unpersist
            return Boolean.toString(darkAppTheme)+"|"+ colorPrimaryKey+"|"+splitActionBar;
        }
    }


    public ColorPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }
    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        Resources res = getContext().getResources();

        // Load default color choices from resources instead of attributes
        int[] choices = res.getIntArray(R.array.primary_color_choice_values);
        // Copied element by element into a new array.
        mColorChoices = new int[choices.length];
        for (int i = 0; i < choices.length; i++) {
            mColorChoices[i] = choices[i];
        }

        // The widget layout provides idColorView, which onBindView fills with the current colour.
        setWidgetLayoutResource(R.layout.color_preference_checkbox);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mPreviewView = view.findViewById(R.id.idColorView);
        // The row swatch shows the stored value, not the working copy, and never has a checkmark.
        setColorViewValue(mPreviewView, new ColorPreferenceValue(view.getContext(), mValue).colorPrimary, false);
    }

    public void setValue(String value) {
        // A change listener that returns false leaves the stored and persisted values unchanged,
        // and the temporary value goes back to the stored one.
        if (callChangeListener(value)) {
            mValue = value;
            mTempvalue = value;
            // notifyChanged causes a rebind, so the row swatch shows the new colour.
            persistString(value);
            notifyChanged();
        } else {
            mTempvalue = mValue;
        }
    }

    /**
     * No listener, no persistence; the value only matters if OK then calls setValue with it.
     */
    public void setTempValue(String value) {
        mTempvalue = value;
    }

    @Override
    protected void onClick() {
        super.onClick();

        ColorDialogFragment fragment = ColorDialogFragment.newInstance();
        fragment.setPreference(this);

        // The context must be an AppCompatActivity or the cast throws; the tag lets
        // onAttachedToActivity find this dialog again.
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        fm.beginTransaction().add(fragment, getFragmentTag()).commit();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        // A dialog restored by the fragment manager has no preference reference until this sets
        // it.
        ColorDialogFragment f = (ColorDialogFragment)fm.findFragmentByTag(getFragmentTag());
        if (f != null) {
            f.setPreference(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With no persisted string, the empty default parses to the first colour choice; the value
        // still passes through the change listener.
        setValue(restorePersistedValue ? getPersistedString("") : (String) defaultValue);
    }

    public String getFragmentTag() {
        // Built from the key, so two preferences with the same key share a tag; a null key gives
        // "color_null".
        return "color_" + getKey();
    }

    public String getValue() {
        return mValue;
    }

    /**
     * An ImageView gets a round swatch, with a checkmark layer when checked; a TextView gets the
     * colour as its text colour; other views are left unchanged.
     */
    private static void setColorViewValue(View view, int color, boolean isChecked) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Resources res = imageView.getContext().getResources();

            GradientDrawable colorChoiceDrawable;
            // Reusing the existing GradientDrawable keeps the shape set earlier and only changes
            // colour and stroke.
            if (imageView.getDrawable() != null && imageView.getDrawable() instanceof GradientDrawable) {
                // Reuse drawable
                colorChoiceDrawable = (GradientDrawable) imageView.getDrawable();
            } else {
                // New colored drawable
                colorChoiceDrawable = new GradientDrawable();
                colorChoiceDrawable.setShape(GradientDrawable.OVAL);
            }

            // Alpha is dropped; only the red, green and blue channels feed the stroke colour.
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = (color >> 0) & 0xFF;

            //  Determine checkmark color
            final int checkColor = Color.rgb(192 * r / 256, 192 * g / 256, 192 * b / 256);

            colorChoiceDrawable.setColor(color);
            // A 1 dp outline in the darker shade.
            colorChoiceDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    res.getDisplayMetrics()), checkColor);

            Drawable currentDrawable;
            if (isChecked) {
                // The checkmark is the top layer, drawn over the swatch.
                currentDrawable = new LayerDrawable(new Drawable[] {
                        colorChoiceDrawable,
                        res.getDrawable(R.drawable.checkmark_white),
                });
            } else {
                currentDrawable = colorChoiceDrawable;
            }

            imageView.setImageDrawable(currentDrawable);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(color);
        }
    }

    public static ColorPreferenceValue parsePreferenceValue(Context context, String settingValue)
    {
        return new ColorPreferenceValue(context, settingValue);
    }

    /**
     * Shows the theme picker; it needs mPreference before it can build the grid or handle the
     * buttons.
     */
    public static class ColorDialogFragment extends DialogFragment {
        private ColorPreference mPreference;
        private GridLayout mColorGrid;

        public static ColorDialogFragment newInstance() {
            return new ColorDialogFragment();
        }

        /**
         * Rebuilds at once if the grid already exists; before onCreateDialog this has no effect.
         */
        public void setPreference(ColorPreference pref) {
            mPreference = pref;
            repopulateItems();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            repopulateItems();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Throws away unsaved edits, so the next dialog starts from the stored value.
            mPreference.setTempValue(mPreference.getValue());
            super.onCancel(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Before Honeycomb the dark orange theme is used; a dark choice before Lollipop gets
            // the light orange theme; otherwise Utilities.getTheme picks a theme from the parsed
            // value.
            int theme = 0;

            // First Find what is the Primary Color
			final ColorPreferenceValue prefValue = ColorPreference.parsePreferenceValue(getActivity(), mPreference.getValue());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                theme = R.style.bbmDarkTheme_orange_800;
			else if (prefValue.isDarkAppTheme() && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP))
                theme = R.style.bbmLightTheme_orange_800;
			else
				theme = Utilities.getTheme(getActivity(), prefValue);

            // The grid, checkboxes and AlertDialog all use this wrapper, so they share the chosen
            // theme.
            final ContextThemeWrapper themeContext = new ContextThemeWrapper(getActivity(), theme);

            mColorGrid = new GridLayout(themeContext);
            mColorGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            int px16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            mColorGrid.setPadding(px16, px16, px16, px16);
            mColorGrid.setOrientation(GridLayout.HORIZONTAL);
            mColorGrid.setColumnCount(5);
            // The first call that fills the grid, since mColorGrid was null before.
            repopulateItems();

            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(mColorGrid);

            return new AlertDialog.Builder(themeContext)
                    .setView(scrollView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Commits the working copy; if the change listener rejects it,
                            // setValue resets the working copy instead.
                            mPreference.setValue(mPreference.mTempvalue);
                        }
                    })
                    .create();
        }

        /**
         * Rebuilds the whole grid from mTempvalue, so every click shows the current working state.
         */
        private void repopulateItems() {
            if (mPreference == null || mColorGrid == null)
                return;

            final Context context = mColorGrid.getContext();
            mColorGrid.removeAllViews();


            // This parsed object is shared by all click handlers built in this pass, and each
            // handler writes it back to the working string.
            final ColorPreferenceValue prefValue = ColorPreference.parsePreferenceValue(context, mPreference.mTempvalue);

            // Add the Dark and Split Checkboxes
            CheckBox darkCB = new CheckBox(mColorGrid.getContext());
            darkCB.setText(R.string.preferences_app_theme_title);
            darkCB.setChecked(prefValue.darkAppTheme);
            darkCB.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    prefValue.darkAppTheme  = ((CheckBox) v).isChecked();
                    mPreference.setTempValue(prefValue.toString());
                }
            });
            // Spanning every column puts each checkbox on its own full-width row above the
            // swatches.
            darkCB.setLayoutParams(new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(0, mColorGrid.getColumnCount())));
            mColorGrid.addView(darkCB);

            CheckBox splitCB = new CheckBox(mColorGrid.getContext());
            splitCB.setText(R.string.preferences_app_theme_split);
            splitCB.setChecked(prefValue.splitActionBar);
            splitCB.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    prefValue.splitActionBar  = ((CheckBox) v).isChecked();
                    mPreference.setTempValue(prefValue.toString());
                }
            });
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(0, mColorGrid.getColumnCount()));
            glp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            splitCB.setLayoutParams(glp);
            mColorGrid.addView(splitCB);


            Map<Integer, View> colorViews = new HashMap<Integer, View>();
            // Add the color choice items
            for (final int color : mPreference.mColorChoices) {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View colorItem = inflater.inflate(R.layout.color_preference_grid_item, mColorGrid, false);
                View colorView = colorItem.findViewById(R.id.color_view);
                // A swatch is checked when its colour equals the working colour, so two equal
                // colours would both be checked.
                setColorViewValue(colorView, color, color == prefValue.colorPrimary);
                colorItem.setClickable(true);
                colorItem.setFocusable(true);
                colorItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The working string gets the new key, and the rebuild moves the checkmark
                        // to this swatch.
                        prefValue.setColorPrimary(context, color);
                        mPreference.setTempValue(prefValue.toString());
                        repopulateItems();
                    }
                });
                colorViews.put(color, colorItem);
                mColorGrid.addView(colorItem);
            }
            // Resizes the dialog window to fit the rebuilt grid.
            sizeDialog();
        }

        @Override
        public void onStart() {
            super.onStart();
            sizeDialog();
        }

        /**
         * Width is the grid's measured width plus 32 dp and height wraps its content; nothing
         * happens until both the grid and the dialog exist.
         */
        private void sizeDialog() {
            if (mPreference == null || mColorGrid == null) {
                return;
            }

            Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }

            Context context = mColorGrid.getContext();

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // AT_MOST with the screen size caps the measured grid at the display's width and
            // height.
            mColorGrid.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                    View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dm.heightPixels,
                    View.MeasureSpec.AT_MOST));

            final int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    getResources().getDisplayMetrics());
            int width = mColorGrid.getMeasuredWidth() + paddingPx;

            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
