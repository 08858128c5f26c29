package com.pellelix.bbm.lib.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

public class AdbConnectWizard extends AppCompatActivity {

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    
	/** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
		  
		// The theme is set before super.onCreate so the wizard views are inflated with it.
		setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""))));
				  
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
	    getSupportActionBar().setTitle(R.string.menu_enable_more_stats);
	    
	    // This layout replaces the about layout set just above, so only the views from
	    // adb_connect_wizard are on screen.
	    setContentView(R.layout.adb_connect_wizard);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new AdbConnectionWizardPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

	  }
	  
	  
	@Override
    public void onBackPressed() {
        // Back moves one page backward and leaves the activity only from the first page.
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }
	
	private class AdbConnectionWizardPagerAdapter extends FragmentStatePagerAdapter{
		
		/**
		 * The full wizard has five steps; one is dropped when USB debugging is already enabled.
		 */
		private int mNumPages = 5;
		private boolean mHideEnableDebug = false;

		public AdbConnectionWizardPagerAdapter(FragmentManager fm) {
			super(fm);
			
			//Check for USB Debugging
	        if (Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1){
	        	
	        	mHideEnableDebug = true;
	        	mNumPages--;
	        }
		}

		@Override
		public Fragment getItem(int position) {
             
			Fragment fragment = new AdbConnectWizardPager();
            Bundle args = new Bundle();

            //If was hiding position #2 then pass the correct page number
            if(position >=2 && mHideEnableDebug){
            	position++;
            }
            
            args.putInt("page_num", position);
            fragment.setArguments(args);
            
            return fragment;
		}

		@Override
		public int getCount() {
			// Returns 4 or 5, matching the steps kept by the constructor.
			return mNumPages;
		}
		
		
		
	}
	  
	  
}
