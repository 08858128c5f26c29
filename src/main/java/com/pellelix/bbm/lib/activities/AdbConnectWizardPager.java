package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

/*
 * Fragment for one page of the ADB-Connect Wizard, which walks the user through
 * granting the android.permission.BATTERY_STATS permission.
 * We have 5 wizard screens:
 * 1. Intro - basic explanations
 * 2. Get ADB - Link to getting ADB
 * 3. Turn on USB Debugging - How to navigate to the Developer settings and then turn on  USB debugging
 * 4. How to connect to PC - just some explanations for how to connect to PC (to run the ADB command)
 * 5. Run the ADB command - The command that grants the permission to this app
 */
public class AdbConnectWizardPager extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.adb_connect_wizard_page, container, false);

        Bundle args = getArguments();
        // The page index comes from the fragment arguments and defaults to 0, the intro page.
        // getArguments() is dereferenced directly, so this fragment must always be created with an
        // arguments bundle.
        final int pageNum = args.getInt("page_num", 0);

        // Create the text message for the page (in styled text)
        Spanned pageText;

        // Vars for computing dp to px
        int PADDING_dp = 8;
        // Converts density-independent units to pixels for this display; on a screen with density
        // 2.0, 8dp becomes 16px and 2dp becomes 4px. The cast truncates toward zero.
        int PADDING_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_dp, getResources().getDisplayMetrics());
        int ELEVATION_dp = 2;
        int ELEVATION_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ELEVATION_dp, getResources().getDisplayMetrics());

        // Vars for views
        TextView headerTextview;
        TextView introText3;
        TextView introText4;
        int imageResourceId;
        // Pages that do not set their own title or button text, such as page 1 and the default
        // case, keep these "get ADB" strings.
        int titleResourceId = R.string.adb_get_title;
        int pageButtonTextId = R.string.adb_get_button;

        // Figure out what theme is selected
        ColorPreference.ColorPreferenceValue colorPreferenceValue = new ColorPreference.ColorPreferenceValue(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("preferences_app_theme",""));

        // Set up the views and messages for the pages

        // Switch on the page number
        switch (pageNum) {
            case 0:
                // The first page has several additional text views and sections to display
                titleResourceId = R.string.menu_enable_more_stats;
                // Construct the main page's text message (it will be set later)
                pageText = Html.fromHtml(getResources().getString(R.string.adb_start_text));
                pageButtonTextId = R.string.adb_start_button;
                imageResourceId = R.drawable.ic_perm_device_information_black_48dp;

                // Populate the Intro_Text2 view and show it
                headerTextview = (TextView) rootView.findViewById(R.id.idIntroText2);
                headerTextview.setText(Html.fromHtml(getResources().getString(R.string.adb_start_text2, getActivity().getPackageName())));
                headerTextview.setVisibility(View.VISIBLE);

                // Set up for root
                // Populate the second button for "Root Access" and show it
                TextView rootButton = (TextView) rootView.findViewById(R.id.idButton2);
                rootButton.setText(R.string.adb_start_button_root);
                rootButton.setVisibility(View.VISIBLE);
                rootButton.setOnClickListener(new View.OnClickListener() {
                    /*
                     * Clicking the "Root Access" button will try to grant permission using root
                     */
                    @Override
                    public void onClick(View v) {
                        enablePermissionAsRoot(getActivity());
                    }
                });

                // Populate the Intro_Text4 view with the closing text and show it
                headerTextview = (TextView) rootView.findViewById(R.id.idIntroText4);
                headerTextview.setText(Html.fromHtml(getResources().getString(R.string.adb_start_text3)));
                headerTextview.setVisibility(View.VISIBLE);
                break;
            case 1:
                pageText = Html.fromHtml(getResources().getString(R.string.adb_get_text));
                imageResourceId = R.drawable.ic_adb_black_48dp;
                break;
            case 2:
                // The third page has additional text views that help the user
                // navigate to the device and developer settings.

                // Construct the main page's text message (it will be set later)
                titleResourceId = R.string.adb_developer_title;
                pageText = Html.fromHtml(getResources().getString(R.string.adb_developer_text));
                pageButtonTextId = R.string.adb_developer_button;

                // check if developer mode enabled. If it's not - add an extra Message suggesting to do so
                if(android.provider.Settings.Global.getInt(getContext().getContentResolver(), android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 0) {
                    // Populate the Intro_Text2 view and show it
                    headerTextview = (TextView) rootView.findViewById(R.id.idIntroText2);
                    headerTextview.setText(TextUtils.concat(Html.fromHtml(getResources().getString(R.string.adb_developer_text2)), Html.fromHtml(getResources().getString(R.string.adb_developer_text2_click))));
                    headerTextview.setVisibility(View.VISIBLE);

                    // The listener exists only on the hint view, so tapping does nothing when
                    // developer options are already enabled.
                    headerTextview.setOnClickListener(new View.OnClickListener() {
                        /**
                         * Clicking on the headerTextview will launch the device-settings screen.
                         */
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                                Toast.makeText(getActivity(), R.string.adb_developer_text2_click, Toast.LENGTH_SHORT).show();
                            } catch (ActivityNotFoundException anf) {
                                // the device info screen isn't available - the user has to open it manually
                                Log.d(NotifyingService.TAG, "Unable to launch device info settings - use it manually");
                            }
                        }
                    });
                }

                // Populate the Intro_Text4 view and show it
                headerTextview = (TextView) rootView.findViewById(R.id.idIntroText4);
                headerTextview.setText(TextUtils.concat(Html.fromHtml(getResources().getString(R.string.adb_developer_text3)), Html.fromHtml(getResources().getString(R.string.adb_developer_text3_click))));
                headerTextview.setVisibility(View.VISIBLE);

                headerTextview.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Clicking on this headerTextview will launch the developer-settings screen.
                     */
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            Toast.makeText(getActivity(), R.string.adb_developer_text3_click, Toast.LENGTH_SHORT).show();
                        } catch (ActivityNotFoundException anf) {
                            // it means that the user is not a developer - tell him so
                            Toast.makeText(getActivity(), R.string.adb_developer_error_not_developer, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                imageResourceId = R.drawable.ic_usb_black_48dp;
                break;
            case 3:
                titleResourceId = R.string.adb_connect_title;
                // Construct the main page's text message (it will be set later)
                pageText = Html.fromHtml(getResources().getString(R.string.adb_connect_text));
                pageButtonTextId = R.string.adb_connect_button;
                imageResourceId = R.drawable.ic_adb_black_48dp;

                // Populate the Intro_Text2 view with the ADB connect command, show it, and style it
                headerTextview = (TextView) rootView.findViewById(R.id.idIntroText2);
                headerTextview.setText(Html.fromHtml(getResources().getString(R.string.adb_connect_text2)));

                // Using a Monospace font for displaying correctly the ADB command
                headerTextview.setTypeface(Typeface.MONOSPACE);
                // go wide! - Set the layout params to be with width so it's alone in a row (and thus able to wrap-text)
                ViewGroup.LayoutParams lp = headerTextview.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                headerTextview.setLayoutParams(lp);
                // padding for the bubbly element
                headerTextview.setPaddingRelative(PADDING_px, PADDING_px, PADDING_px, PADDING_px);
                // finally set visibility and elevation
                headerTextview.setVisibility(View.VISIBLE);
                headerTextview.setElevation(ELEVATION_px);
                int color;
                int backgroundColor;
                // The command bubble uses the opposite palette from the app theme: light text on a
                // dim dark background for the dark theme, and the reverse for the light theme, so
                // it stands out from the page.
                if (colorPreferenceValue.isDarkAppTheme()) {
                    color = R.color.primary_text_default_material_light;
                    backgroundColor = R.color.dim_foreground_material_dark;
                }
                else {
                    color = R.color.primary_text_default_material_dark;
                    backgroundColor = R.color.dim_foreground_material_light;
                }
                // Resources.getColor(int, Theme) exists only from API 23 (M), so older releases
                // fall back to the single-argument form; the chosen color ids are the same on both
                // paths.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    headerTextview.setTextColor(getResources().getColor(color));
                    headerTextview.setBackgroundColor(getResources().getColor(backgroundColor));
                }
                else {
                    headerTextview.setTextColor(getResources().getColor(color, getActivity().getTheme()));
                    headerTextview.setBackgroundColor(getResources().getColor(backgroundColor, getActivity().getTheme()));

                }
                break;
            case 4:
                titleResourceId = R.string.adb_grant_title;
                pageText = Html.fromHtml(getResources().getString(R.string.adb_grant_text));
                pageButtonTextId = R.string.adb_grant_button;
                imageResourceId = R.drawable.ic_tag_faces_black_48dp;

                headerTextview = (TextView) rootView.findViewById(R.id.idIntroText2);
                headerTextview.setText(Html.fromHtml(getResources().getString(R.string.adb_grant_text2, getActivity().getPackageName())));
                // Using a Monospace font for displaying correctly the ADB command
                headerTextview.setTypeface(Typeface.MONOSPACE);
                // go wide! - Set the layout params to be with width so it's alone in a row (and thus able to wrap-text)
                ViewGroup.LayoutParams lp2 = headerTextview.getLayoutParams();
                lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                headerTextview.setLayoutParams(lp2);
                // padding for the bubbly element
                headerTextview.setPaddingRelative(PADDING_px, PADDING_px, PADDING_px, PADDING_px);
                // finally set visibility
                headerTextview.setVisibility(View.VISIBLE);
                headerTextview.setElevation(ELEVATION_px);
                int color2;
                int backgroundColor2;
                if (colorPreferenceValue.isDarkAppTheme()) {
                    color2 = R.color.primary_text_default_material_light;
                    backgroundColor2 = R.color.dim_foreground_material_dark;
                }
                else {
                    color2 = R.color.primary_text_default_material_dark;
                    backgroundColor2 = R.color.dim_foreground_material_light;
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    headerTextview.setTextColor(getResources().getColor(color2));
                    headerTextview.setBackgroundColor(getResources().getColor(backgroundColor2));
                }
                else {
                    headerTextview.setTextColor(getResources().getColor(color2, getActivity().getTheme()));
                    headerTextview.setBackgroundColor(getResources().getColor(backgroundColor2, getActivity().getTheme()));
                }

                // if we're on Android 9 or later we may need to enable the hidden API policy as well before the battery stats permission can be granted
                // for pre-P we don't need to do these steps
                if (Utilities.isAndroidPorLater()) {
                    // check if we don't already have this option enabled
                    if (!Utilities.isAllowHiddenAPI(getContext().getContentResolver())) {
                        // These views are populated only when the device is Android 9 or later and
                        // hidden API access is not yet allowed; otherwise the extra instructions
                        // stay hidden, because the grant alone is enough.
                        introText3 = (TextView) rootView.findViewById(R.id.idIntroText3);
                        introText3.setText(Html.fromHtml(getResources().getString(R.string.adb_enable_hidden_api_text)) );
                        introText3.setVisibility(View.VISIBLE);
                        introText3.setMovementMethod(LinkMovementMethod.getInstance());

                        introText4 = (TextView) rootView.findViewById(R.id.idIntroText4);

                        // if we're on Android 10, let's change the keys
                        String keyToUse;

                        // The setting key differs by release: Android 10 and later read
                        // "hidden_api_policy", Android 9 reads "hidden_api_policy_p_apps". The
                        // chosen key is substituted into the displayed command text, so the user
                        // runs the command that matches the device.
                        if(Utilities.isAndroidQorLater()) {
                            keyToUse = "hidden_api_policy";
                        } else {
                            keyToUse = "hidden_api_policy_p_apps";
                        }

                        introText4.setText(Html.fromHtml(getResources().getString(R.string.adb_enable_hidden_api_text2, keyToUse)));
                        introText4.setTypeface(Typeface.MONOSPACE);
                        // go wide! - Set the layout params to be with width so it's alone in a row (and thus able to wrap-text)
                        ViewGroup.LayoutParams lp3 = introText4.getLayoutParams();
                        lp3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        introText4.setLayoutParams(lp3);
                        introText4.setVisibility(View.VISIBLE);
                        // padding for the bubbly element
                        introText4.setPaddingRelative(PADDING_px, PADDING_px, PADDING_px, PADDING_px);
                        // finally set visibility
                        introText4.setVisibility(View.VISIBLE);
                        introText4.setElevation(ELEVATION_px);
                        // Unlike the page-level styling above, this uses the two-argument getColor
                        // with no API check; it sits inside the Android 9-or-later branch, which
                        // lies above API 23, so the theme overload is always present here.
                        introText4.setTextColor(getResources().getColor(color2, getActivity().getTheme()));
                        introText4.setBackgroundColor(getResources().getColor(backgroundColor2, getActivity().getTheme()));
                    }
                }
                break;
            // Any page index outside 0 to 4 shows an empty message with a generic image instead of
            // failing; its button still advances the pager.
            default:
                pageText = new SpannedString("");
                imageResourceId = R.drawable.ic_usb_black_48dp;
        }

        // Set the view content using the given parameters
        // Image
        ImageView image = (ImageView) rootView.findViewById(R.id.idImage);
        image.setImageResource(imageResourceId);
        // Title
        TextView title = (TextView) rootView.findViewById(R.id.idTitle);
        title.setText(titleResourceId);
        // The main page message
        TextView introText1View = (TextView) rootView.findViewById(R.id.idIntroText);
        introText1View.setText(pageText);
        // Make links in the main message clickable
        introText1View.setMovementMethod(LinkMovementMethod.getInstance());


        // Set the OK button
        // Find the enclosing Activity's pager view
        final ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
        // Get the view of the page's OK button
        Button pageButton = (Button) rootView.findViewById(R.id.idButton);
        // Set the button's text
        pageButton.setText(pageButtonTextId);

        pageButton.setOnClickListener(new View.OnClickListener() {
            /*
             * Clicking on the button will either move on to the next page,
             * or complete the wizard.
             */
            @Override
            public void onClick(View v) {

                /*
                 * Check for specific page's clicks, before we move on to the next page
                 * For case 2 we verify the user has USB debugging enabled.
                 */
                if(pageNum == 2){
                    // Check if the user has USB debugging enabled, and tell him if not.
                    if (android.provider.Settings.Global.getInt(getActivity().getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) != 1){
                        Toast.makeText(getActivity(), R.string.adb_developer_error_not_enabled, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                /*
                 * Check for specific page's clicks, before we move on to the next page
                 * For case 4 we can see if the battery stats permission has already been granted.
                 */
                else if(pageNum == 4){
                    // Checking if we have the android.permission.BATTERY_STATS permission.
                    if(getActivity().getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS,getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        // finish the wizard:
                        // restart the notifying service so it picks up the new permission
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                Utilities.restartNotifyingService("BBM_PERMISSION_CHANGED", getActivity().getApplicationContext());
                                // Result code 600 is what the caller receives when the wizard ends
                                // with the permission granted.
                                getActivity().setResult(600, new Intent());

                                getActivity().finish();
                            }
                        };

                        handler.sendEmptyMessage(0);
                        Toast.makeText(getActivity(), R.string.adb_grant_success, Toast.LENGTH_LONG).show();
                    }
                    // if we don't have the permission - notify the user and don't finish the wizard
                    else {
                        Toast.makeText(getActivity(), R.string.adb_grant_error_not_granted, Toast.LENGTH_SHORT).show();
                    }
                    // finally return
                    return;
                }

                // Advance to the next page
                pager.setCurrentItem(pageNum + 1, true);
            }
        });

        return rootView;
    }

    /**
     * Try to enable the "android.permission.BATTERY_STATS" permission using root
     *
     * @param context The activity calling this, and it's context
     */
    private void enablePermissionAsRoot(final Context context) {
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            ProgressDialog progress = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The progress dialog is created on the UI thread before the background work
                // starts and is dismissed in onPostExecute, which also runs on the UI thread.
                progress = ProgressDialog.show(context, context.getText(R.string.adb_root_progress_title), context.getText(R.string.adb_root_progress_msg));
            }

            @Override
            protected String doInBackground(Void... params) {
                // Checking if we have root access.
                if (!Shell.SU.available()) {
                    return context.getText(R.string.adb_root_error_no_rights).toString();
                }

                // If we got here, we must have root
                String command = "pm grant " + context.getPackageName() + " android.permission.BATTERY_STATS";
                Log.d(NotifyingService.TAG, "Running as root: "+command);
                List<String> response = Shell.run("su", new String[]{ command },
                        null, true);
                // No list when the root shell could not be started or was refused; the dialog
                // then shows its unknown error.
                if (response == null) {
                    return null;
                }
                StringBuilder textResponse = new StringBuilder();
                // Each output line is joined with a trailing newline; when there is no output the
                // result is an empty string, not null.
                for (String line : response) {
                    textResponse.append(line).append("\n");
                }
                Log.d(NotifyingService.TAG,"Command response is (should be empty): "+ textResponse);
                return textResponse.toString();
            }

            @Override
            protected void onPostExecute(final String responseFromShell) {
                progress.dismiss();

                // if the permission wasn't granted, let's tell that to the user
                if (context.getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {

                    // Display the output returned from the command in the dialog.
                    new AlertDialog.Builder(context)
                            .setMessage(responseFromShell == null ? "Unknown Error" : responseFromShell)
                            .setTitle(R.string.adb_root_error_dlg_title)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(context, R.string.adb_grant_error_not_granted, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                } else {
                    // else, restart the notifying service so it picks up the new permission, and finish the wizard
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // getActivity() is read only when the message is handled, so this step
                            // assumes the fragment is still attached to its activity at that
                            // point.
                            Utilities.restartNotifyingService("BBM_PERMISSION_CHANGED", getActivity().getApplicationContext());
                            getActivity().setResult(600, new Intent());

                            getActivity().finish();
                        }
                    };

                    handler.sendEmptyMessage(0);
                    Toast.makeText(context, R.string.adb_root_success, Toast.LENGTH_LONG).show();
                }

            }
        };

        task.execute((Void) null);
    }
}
