package com.pellelix.bbm.lib.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;
import com.pellelix.bbm.lib.widget.ChartWidget;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.lib.widget.CustomViewPager;
import com.pellelix.bbm.lib.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Shows either the tabbed battery-history charts or the older discharge view, chosen once in
 * onCreate from the "BAT_HISTORY" extra (default true).
 */
public class GraphViewActivity extends AppCompatActivity {
	private boolean mShowBatHistoryView = true;
	private ArrayList<StatBean.HistoryItem> mHistItems = null;
	private boolean containsOrUsedPhone = false;
	private final AdViewWrapper mAdView = new AdViewWrapper();


	@Override
	protected void onCreate(Bundle icicle) {
		//See if we have a Battery History to show; otherwise, default to old Battery Discharge View
		mShowBatHistoryView = getIntent().getBooleanExtra("BAT_HISTORY", true);
		if (mShowBatHistoryView) {
			// History items are handed over through the shared singleton and cleared right away,
			// so a second read there returns whatever was stored since; onPause stores them back
			// for the next resume.
			mHistItems = StatBeanSharer.getInstance().getHistoryItems();
			StatBeanSharer.getInstance().clearBeans();

			// With no history items the tabbed view has nothing to chart, so it falls back to the
			// discharge view.
			if (mHistItems == null || mHistItems.size() < 1){
				mShowBatHistoryView = false;
			}
		}

		//Set theme
		ColorPreference.ColorPreferenceValue colorVal = new ColorPreference.ColorPreferenceValue(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
		// The theme must be set before super.onCreate so that views inflated afterward pick it up.
		setTheme(Utilities.getTheme(this, colorVal));

		// The tabbed layout supplies its own Toolbar as the action bar, so the theme's action bar
		// is dropped; applyStyle has to happen before super.onCreate.
		if(mShowBatHistoryView)
			getTheme().applyStyle(R.style.bbmTheme_NoActionBar, /*force = */true);

		super.onCreate(icicle);

		// 8dp converted to pixels, used as the fallback elevation when the ActionBar style gives
		// none.
		int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
		
		if(mShowBatHistoryView) {
			setContentView(R.layout.graph_view2);
			//Toolbar
			final Toolbar toolbar = (Toolbar) findViewById(R.id.idTabbedToolbar);
			if (Build.VERSION.SDK_INT >= 21) {		
				int[] attrsArray = new int[] {
					    R.attr.elevation, // 0
					};
				TypedArray ta = getTheme().obtainStyledAttributes(R.style.Base_Widget_AppCompat_ActionBar, attrsArray);
	
				// Get the elevation
				elevation = ta.getDimensionPixelSize(0, elevation);
				ta.recycle();			
				toolbar.setElevation(elevation);
			}
	
			setSupportActionBar(toolbar);
		} else{
			setContentView(R.layout.graph_view);
		}
		
		//Enable "Up" navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (mShowBatHistoryView) {
			// Check whether the phone radio has been used
			if (Utilities.deviceHasTelephonyCapability(this)){
				// Any non-zero radio-on time marks the phone as used, which changes which
				// time-left estimate is passed to the chart.
				final StatBean lastStats = NotifyingService.LATEST_STATS;
				if (lastStats != null){
					for (long time : lastStats.phoneRadioOnMs){
						if (time > 0){
							containsOrUsedPhone = true;
							break;
						}
					}
				}
			}
			
			long timeLeftMs = 0;
			final StatBean latestStats = NotifyingService.LATEST_STATS;
			if (latestStats != null){
				// The active-use estimate is used only while on battery with no phone use;
				// otherwise the general estimate is used. Without stats the value stays 0.
				if (latestStats.onBattery && !containsOrUsedPhone)
					timeLeftMs = latestStats.estTimeLeftActiveMs;
				else
					timeLeftMs = latestStats.estTimeLeftMs;
			}
			final long timeLeft = timeLeftMs;

			getSupportActionBar().setTitle(R.string.main_menu_charts);

			/* Create the ViewPager and get any XML-Defined View settings */
			final CustomViewPager pager = ((CustomViewPager)findViewById(R.id.idGraphPager));
			// Paging is disabled so the tabs are the only way to change page.
			pager.setPagingEnabled(false);	// Disable any swipe (touch) events on it
			pager.setAdapter(new PagerAdapter() {

				// One view is shared by every page; only the chart's selected tab changes.
				View mGraphView = null;
				ChartWidget mChartWidget = null;
				int mLastFinishUpdate = -1;


				@Override
				public boolean isViewFromObject(View view, Object o) {
					// Pages are keyed by their Integer position, so only the current item's key
					// matches the shared view.
					return pager.getCurrentItem() == (Integer) o;
				}

				// Without telephony, tab positions 2 and up move one index higher to skip the
				// radio chart, so 4 tabs map to indices 0,1,3,4.
				private int convertTabNumToIndex(int idx) {
					if (idx < 2 || Utilities.deviceHasTelephonyCapability(GraphViewActivity.this))
						return idx;

					return idx+1;	// Skip over spot where Phone tab goes (not used when there's no Phone)
				}

				@Override
				public int getCount() {
					return Utilities.deviceHasTelephonyCapability(GraphViewActivity.this) ? 5 : 4;
				}

				// Returns the page title for the top indicator (tab captions)
				@Override
				public CharSequence getPageTitle(int position) {
					switch (convertTabNumToIndex(position)) {
						case 0:
							return getText(R.string.main_chart_showother);
						case 1:
							return getText(R.string.main_chart_showtemp);
						case 2:
							return getText(R.string.main_chart_showradio);
						case 3:
							return getText(R.string.main_chart_showrate);
						case 4:
							return getText(R.string.main_chart_showcpu);
					}

					// Reached only when the converted index falls outside 0..4.
					return "UNKNONW";
				}

				// Pages are identified by their position; the single shared graph view
				// is added to the container in finishUpdate(ViewGroup).
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// Returning the position as the key is what isViewFromObject compares against.
					return position;
				}


				private View getGraphView() {
					if (mGraphView == null) {
						// Inflated lazily and kept, so the chart widget is built once for the life
						// of the adapter.
						mGraphView = getLayoutInflater().inflate(R.layout.graph_view2_pager, null, false);

						// Create the ChartWidget and add it to the parent (idChartLayout) LinearLayout
						mChartWidget = new ChartWidget(GraphViewActivity.this, mGraphView, mHistItems, timeLeft);
						LinearLayout chartLayout = (LinearLayout) mGraphView.findViewById(R.id.idChartLayout);

						if (chartLayout != null) {
							chartLayout.removeAllViewsInLayout();
							chartLayout.addView(mChartWidget.getChartView(), new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}
					}

					return mGraphView;
				}


				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
				}

				@Override
				public void finishUpdate(ViewGroup container) {
					// This gets called whenever the pager scrolls or finishes animating to a new page, so
					// only react when the current tab has actually changed.
					int pos = ((CustomViewPager) container).getCurrentItem();
					// finishUpdate runs on every scroll or animation step, so work is done only
					// when the current position has changed.
					if (mLastFinishUpdate != pos) {
						mLastFinishUpdate = pos;
						// The detach and reattach below run getGraphView first, so by the time the
						// chart is switched mChartWidget is already set.
						final boolean bUseChartWidgetsOnTabSelected = ((mChartWidget == null && pos != 1) || mChartWidget != null);

						// Detach the shared graph view (creating it on first use)
						container.removeView(getGraphView());

						// Switch the chart to the selected tab
						if (bUseChartWidgetsOnTabSelected) {
							mChartWidget.onTabSelected(convertTabNumToIndex(pos));
						}

						// Display the graphic (again)
						container.addView(getGraphView());
					}
					
				}
			});

			// Give the SlidingTabLayout the ViewPager
			SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			// The divider colours are set to transparent so no dividers show between tabs.
			slidingTabLayout.setDividerColors(android.R.color.transparent);
			
			TypedValue typedValue = new TypedValue();
			// Resolves the theme attribute so the tab indicator follows the chosen theme colour.
			getTheme().resolveAttribute(R.attr.bbm_colorTabHighlight, typedValue, true);			
			slidingTabLayout.setSelectedIndicatorColors(typedValue.data);
			
			if (Build.VERSION.SDK_INT >= 21){
				slidingTabLayout.setElevation(elevation);
			}
			slidingTabLayout.setViewPager(pager);
		} else if (Utilities.isFreeVersion(this)){
			WebView webView = (WebView) findViewById(R.id.webView1);
			// With no usable discharge data the URL is an empty string.
			webView.loadUrl(createDischargeChartURL());

			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					WebView webView = (WebView) findViewById(R.id.webView1);
					webView.loadData("<html><body>Unable to load the chart.  Check your data connection and try again.  Some older devices running Android 2.1 do not support this feature.</body></html>", "text/html", null);
				}
			});
		}
		else{
			// The discharge chart is shown in the web view only in the free version.
			findViewById(R.id.webView1).setVisibility(View.GONE);
		}

	}


	@Override
	protected void onResume() {
		if (!mShowBatHistoryView){
			// The log is added newest first by walking it from the end.
			StringBuffer buff = new StringBuffer();
			int len = NotifyingService.BATTERY_LOG.size();
			while (len > 0)
				buff.append(NotifyingService.BATTERY_LOG.get(--len)).append("\n");
			
			((TextView)findViewById(R.id.BatteryDetails)).setText(buff.toString());
		}
		else{
			// When onCreate already took the history items they are kept; otherwise they are read
			// back and the shared copy cleared again.
			if (mHistItems == null){
				mHistItems = StatBeanSharer.getInstance().getHistoryItems();
				StatBeanSharer.getInstance().clearBeans();
			}
		}

		super.onResume();
	}


	@Override
	protected void onPause() {
		if(mShowBatHistoryView){
			// Handed back so the next onResume, possibly in a new instance, can take them again.
			StatBeanSharer.getInstance().setHistoryItems(mHistItems);
		}
		
		super.onPause();
	}


	@Override
	protected void onStart() {
		super.onStart();

	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onBackPressed() {
		// Shared beans are cleared on back so stale history is not shown by the next launch.
		StatBeanSharer.getInstance().clearBeans();
		super.onBackPressed();
	}


	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}


	/**
	 * Builds a chart URL from BATTERY_LOG, keyed by the value in field 3, with 100 minus field 2
	 * plotted. Only the latest run of "Battery" rows is kept.
	 */
	private String createDischargeChartURL(){
		TreeMap<Double, Long> chartMap = new TreeMap<Double, Long>();
		boolean isAnalyzingDischarge = false;

		// The logic below parses the BATT_LOG entries and extracts the 'Battery'
		// entries only.  Once another (non-'Restarted') entry follows them, the next
		// 'Battery' entry starts a new discharge period and the older data is
		// discarded.  This formats it into the Google Chart usable form.

		// NOTE: Using a TreeMap to keep the entries sorted by their key
		for (String entry : NotifyingService.BATTERY_LOG) {
			// Fields used: [2] becomes the plotted value, [3] the key, [4] the state. A
			// non-numeric field 2 or 3 on a "Battery" row throws NumberFormatException.
			String[] vals = entry.split(",");

			// Entries logged while on battery
			if (vals.length >= 5 && vals[4].equals("Battery")) {
				// A new discharge period started; discard the previous one
				if (isAnalyzingDischarge) {
					// Rows other than "Battery" or "Restarted" close a run; the next "Battery" row
					// starts fresh data.
					chartMap.clear();
					isAnalyzingDischarge = false;
				}

				// A duplicate key overwrites the earlier value.
				chartMap.put(Double.valueOf(vals[3]), Long.valueOf(vals[2]));
			}
			else if ( (vals.length >= 5 && vals[4].equals("Restarted")) || chartMap.size() <= 0 )
				continue;
			else if (!isAnalyzingDischarge)
				isAnalyzingDischarge = true;
		}
		// ----------------

		if (chartMap.size() < 1)
			return "";	// Show an empty view

		// GENERATE the data string
		boolean isFirst = true;
		final Double minTime = chartMap.firstKey();
		final Double maxTime = chartMap.lastKey();
		final StringBuffer urlBuffer = new StringBuffer("http://chart.apis.google.com/chart?&chxt=x,y&chs=300x150&cht=lxy&chco=76A4FB&chls=2&chtt=Battery+Discharge+Curve+(Power+vs.+%+)&chma=40,20,20,26");
		// The axis range is padded by 20 on each side, so keys 10..90 give a range of -10..110.
		urlBuffer.append("&chxr=1,").append(minTime - 20).append(",").append(maxTime + 20);
		urlBuffer.append("&chds=0,100,").append((minTime - 20)).append(",").append((maxTime + 20));
		urlBuffer.append("&chd=t:");
				
		StringBuffer xAxisVals = new StringBuffer();
		for (final Double date : chartMap.keySet()) {
			
			if (!isFirst) {
				urlBuffer.append(",");

				xAxisVals.append(",");
			}
			isFirst = false;

			xAxisVals.append(date);

			// The plotted value is 100 minus field 2, so 30 is plotted as 70.
			urlBuffer.append(100 - chartMap.get(date));
		}

		// The y values come first and the x values follow after "|".
		urlBuffer.append("|");
		urlBuffer.append(xAxisVals.toString());
				
		return urlBuffer.toString();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.chart_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuBatteryHistory ){
			if (!mShowBatHistoryView){
				final Intent intent = new Intent().setClass(this, GraphViewActivity.class);
				intent.putExtra("BAT_HISTORY", true);
				startActivity(intent);

				finish();
			}

			return true;
		}
		else if (item.getItemId() == R.id.menuBatteryDischargeCurve ){
			if (mShowBatHistoryView){
				final Intent intent = new Intent().setClass(this, GraphViewActivity.class);
				intent.putExtra("BAT_HISTORY", false);
				startActivity(intent);

				finish();
			}

			return true;
		}

		return false;
	}

	static {
		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
	}

}
