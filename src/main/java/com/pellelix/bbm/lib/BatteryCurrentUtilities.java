package com.pellelix.bbm.lib;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds battery current in mA by trying sources in order: built-in properties, battery intent
 * extras, then sysfs files. Negative results about the device are cached in static flags.
 */
public class BatteryCurrentUtilities {
    //FILE-based values
    //stores the file names that contain current
    private static List<String> fileNameContainingValue = new ArrayList<String>();
    //stores the file names that have mA & uA in a key value format.
    private static List<String> keyPairFileNameContainingValue = new ArrayList<String>();
    //stores the keys to use on line for a text file
    private static List<String> keyForValuePair = new ArrayList<String>();

    //Optimization Variables
    private static boolean cantObtainCurrentDataOnThisDevice = false;
    /**
     * Once set, these flags are never cleared, so a source that failed once is skipped for the
     * rest of the process.
     */
    private static boolean cantObtainLollipopBuiltInCurrentOnThisDevice = false;
    private static boolean cantObtainCurrentViaBatteryIntent = false;
    private static boolean checkedForFiles = false;


	//NOW, WE GET CURRENT
	public static long getCurrentInMA(BatteryManager theBatteryManager,IBatteryStatsService theBatteryStatsService)
	{
		
		// Long.MIN_VALUE is the "no data" marker; callers must check for it with
		// isBatteryCurrentValid.
		if(cantObtainCurrentDataOnThisDevice) 
		{
			return Long.MIN_VALUE;
		}
		
		//LOLLIPOP - There are now built-in values for this
		long theMicroAC = Long.MIN_VALUE;
		long theMicroCur = Long.MIN_VALUE;
		// The BatteryManager property API only exists from API 21 on.
		if (!cantObtainLollipopBuiltInCurrentOnThisDevice && theBatteryManager != null && Build.VERSION.SDK_INT >= 21) {
			
			//Try to get micro ampheres from building in property average
 			//This will only work on Lollipop (21) or up, and may not exist
 			//also try to get micro ampheres from building in property (now)
			theMicroAC = theBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);

			//Try to get MicroAmps
			if(isBatteryCurrentValid(theMicroAC))
			{
				//We're done!!
                long theTempCurrent = massageCurrent(theMicroAC);
                Log.d(NotifyingService.TAG,"Current (avg) retrieved from built-in property: "+theTempCurrent+"("+theMicroAC+")");
                return theTempCurrent;
            }
			//Don't waste your time trying the built-in properties again
			theMicroCur = theBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

			// The built-in path is given up only when CURRENT_NOW is also missing. An average of
			// zero alone does not disable it.
			if(theMicroCur == Long.MIN_VALUE)
			{
				cantObtainLollipopBuiltInCurrentOnThisDevice = true;
			}

		}
		
		
		//Try to get it from the intent
		if(!cantObtainCurrentViaBatteryIntent && NotifyingService.LATEST_BATTERY_INTENT != null)
		{

			// current_avg is preferred; current_now is the fallback when the average is 0 or
			// missing.
			String theExtraType = "current_avg";
			theMicroAC = NotifyingService.LATEST_BATTERY_INTENT.getLongExtra("current_avg", Long.MIN_VALUE);
			long theMicroAH = theMicroAC;
			if(!isBatteryCurrentValid(theMicroAH) )
			{
				//Let's try current_now then
				theExtraType = "current_now";
				theMicroAH = NotifyingService.LATEST_BATTERY_INTENT.getLongExtra("current_now", Long.MIN_VALUE);
			}
			if(isBatteryCurrentValid(theMicroAH) )
			{
				//We're done!!
				long theTempCurrent = massageCurrent(theMicroAH);
				Log.d(NotifyingService.TAG,"Current retrieved from " + theExtraType + " in battery intent: " + theTempCurrent+"("+theMicroAH+")");
				return theTempCurrent;
			}
			else
			{
				// A single intent with neither extra disables this source for good.
				cantObtainCurrentViaBatteryIntent = true;
			}	
		}
		
		
		//WE'RE ON LOLLIPOP - we didn't get a good micro-ampere reading from the battery intent
		//use building in function below
		if(isBatteryCurrentValid(theMicroCur))
		{

			// Reading BATTERY_PROPERTY_CURRENT_NOW into theMicroCur
			//We're done!!
			long theTempCurrent = massageCurrent(theMicroCur);
			Log.d(NotifyingService.TAG, "Current (now) retrieved from built-in property: " + theTempCurrent + "(" + theMicroCur + ")");
			return theTempCurrent;
		}
		
		// Only runs once per process; the lists it fills are reused on later calls.
		checkForFiles();
		//IF IT DOESN'T EXIST, leave
		if(fileNameContainingValue.size() <1 && keyPairFileNameContainingValue.size() < 1)
		{
			// With no usable files, the last average reading, an invalid value, is returned and
			// all later calls return Long.MIN_VALUE.
			cantObtainCurrentDataOnThisDevice = true;
			//hand back the last (invalid) average reading
			return theMicroAC; 
		}
		
		//Try to get it from the files we found.
		for(String theCurFile : fileNameContainingValue)
		{
			//Try to read the file
			try
			{
				BufferedReader theBuffReader = new BufferedReader(new FileReader(theCurFile));
				String theString = theBuffReader.readLine();
				theBuffReader.close(); 
				long theCurrentNow = Long.parseLong(theString);
				// A reading of 0 moves on to the next file instead of being returned.
				if(theCurrentNow ==0) continue;

				long theTempCurrent = massageCurrent(theCurrentNow);
				Log.d(NotifyingService.TAG,"Current retrieved from: "+theCurFile+": "+ theTempCurrent+"("+theCurrentNow+")");
				return theTempCurrent; 
			}
			catch (Exception e) 
			{
				// Disregard
				Log.d(NotifyingService.TAG,"Exception reading: " + fileNameContainingValue,e);
			}
		}
		
		//values might be in key value format in a file
		BufferedReader theBuffReader;
		for(String theCurFile : keyPairFileNameContainingValue)
		{
			theBuffReader = null;
			//Try to read the file
			try
			{
				theBuffReader = new BufferedReader(new FileReader(theCurFile));
				String theString = null;
				// Every line is tested against every key, and the first nonzero match wins.
				while((theString = theBuffReader.readLine()) != null) 
				{
					for(String theCurKeyToUse : keyForValuePair)
					{
						try
						{
							//try to see if you can see one of them
							if(theString.startsWith(theCurKeyToUse))
							{
								//try now
								String theCurrentNowStr = theString.substring(theCurKeyToUse.length()).trim();
								// Strips one trailing semicolon, e.g. "-350;" becomes "-350".
								if(theCurrentNowStr.length() > 1 && theCurrentNowStr.endsWith(";"))
								{	
									//remove the ending semi-colon
									theCurrentNowStr = theCurrentNowStr.substring(0,theCurrentNowStr.length()-1);
								}
								long theCurrentNow = Long.parseLong(theCurrentNowStr);
								if(Math.abs(theCurrentNow) > 0)
								{
									//it's in microamps sometimes, so convert to milliamps
									if(Math.abs(theCurrentNow) > 5000)
									{
										// The same threshold as massageCurrent, e.g. 1500 stays
										// 1500 mA and 450000 becomes 450.
										theCurrentNow = theCurrentNow/1000;
									}
									Log.d(NotifyingService.TAG,"Current retrieved from: "+theCurFile+ " with key "+theCurKeyToUse+": "+theCurrentNow);
									return theCurrentNow; 
								}
							}
						}
						catch (Exception e)
						{
							// Disregard this key and keep looking
							Log.d(NotifyingService.TAG,"Exception reading: " + fileNameContainingValue,e);
						}
					}
				}
			}
			catch (Exception e) 
			{
				// Disregard
				Log.d(NotifyingService.TAG,"Exception reading: " + fileNameContainingValue,e);
			}
			finally {
				try {
					if (theBuffReader != null)
						theBuffReader.close();
				} catch (IOException e) {
					Log.e(NotifyingService.TAG, "Exception closing buffer", e);
				}
			}
		}
		
		// 0 means no file gave a usable value, and isBatteryCurrentValid treats 0 as invalid.
		return 0; 
	}

    /**
     * Values above 5000 in magnitude are taken as microamps, e.g. -450000 becomes -450. Anything
     * smaller is kept as mA.
     */
    private static long massageCurrent(long thisCurrent) {
        //IF ITS LARGER THAN 5000, YOU NEED TO DIVIDE BY A 1000 because its in microamps
        if (Math.abs(thisCurrent) > 5000) {
            return thisCurrent / 1000;
        }
        return thisCurrent;
    }

    //THESE ARE THE FILES WE CHECK IN ORDER TO GET CURRENT
    private static void checkForFiles() {
        // The flag is set before probing, so a file that appears later is never picked up.
        if (checkedForFiles) return;
        checkedForFiles = true;

        //GENERAL
        final File cnCurrentNowFile = new File("/sys/class/power_supply/cn/current_now");
        if (cnCurrentNowFile.exists() && cnCurrentNowFile.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/cn/current_now");
        }
        final File theCurrentNowFile = new File("/sys/class/power_supply/battery/current_now");
        if (theCurrentNowFile.exists() && theCurrentNowFile.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/battery/current_now");
        }
        final File batteryBattCurrentNowFile = new File("/sys/class/power_supply/battery/batt_current_now");
        if (batteryBattCurrentNowFile.exists() && batteryBattCurrentNowFile.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current_now");
        }

        final File battCurrentADCNowFile = new File("/sys/class/power_supply/battery/batt_current_adc");
        if (battCurrentADCNowFile.exists() && battCurrentADCNowFile.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current_adc");
        }

        final File theBattCurrent = new File("/sys/class/power_supply/battery/batt_current");
        if (theBattCurrent.exists() && theBattCurrent.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current");
        }

        final File androidBatteryCurrentNowFile = new File("/sys/class/power_supply/android-battery/current_now");
        if (androidBatteryCurrentNowFile.exists() && androidBatteryCurrentNowFile.canRead()) {
            fileNameContainingValue.add("/sys/class/power_supply/android-battery/current_now");
        }

        //Files holding the current as "key: value" lines
        final File theBatteryAttText = new File("/sys/class/power_supply/battery/batt_attr_text");
        if (theBatteryAttText.exists() && theBatteryAttText.canRead()) {
            keyPairFileNameContainingValue.add("/sys/class/power_supply/battery/batt_attr_text");

            keyForValuePair.add("I_MBAT:");
            keyForValuePair.add("IBAT(uA):");
            keyForValuePair.add("batt_current:");
            keyForValuePair.add("batt_discharge_current:");

        }

        final File theSMEMText = new File("/sys/class/power_supply/battery/smem_text");
        if (theSMEMText.exists() && theSMEMText.canRead()) {
            keyPairFileNameContainingValue.add("/sys/class/power_supply/battery/smem_text");
            // Keys are added only if batt_attr_text did not add them already, which keeps the list
            // free of duplicates.
            if (keyForValuePair.size() < 1) {
                //Don't re-add the same keys
                keyForValuePair.add("I_MBAT:");
                keyForValuePair.add("IBAT(uA):");
                keyForValuePair.add("batt_current:");
                keyForValuePair.add("batt_discharge_current:");
            }

        }
    }

    /**
     * Both 0 and Long.MIN_VALUE count as "no reading".
     */
    public static boolean isBatteryCurrentValid(long theValue) {
        return theValue != Long.MIN_VALUE && theValue != 0;
    }
}
