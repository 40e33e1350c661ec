package ie;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class to enumerate all of the available activities
 * in this application's package, and to determine the verbose
 * application name.
 */
public class PackageUtilities {
    /**
     * Filled once by getApplicationName and never reset, so it keeps the first label looked up in
     * this process.
     */
    private static String applicationName = null;
    
    /**
     * Returns a list of all the activities defined within the APK.
     */
    public static String[] getAllActivitiesInPackage(Context c)
    {
        String[] result = null;

        int activityCount = 0;
        // Only activities of this package that declare ACTION_MAIN with CATEGORY_SAMPLE_CODE are
        // listed.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.setPackage(c.getPackageName());
        mainIntent.addCategory(Intent.CATEGORY_SAMPLE_CODE);
        
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> sampleActivityInfos = pm.queryIntentActivities(mainIntent, 0);
        
        if (sampleActivityInfos != null) {
                activityCount = sampleActivityInfos.size();
        }
        
        if (activityCount > 0) {
        	result = new String[activityCount];
        	
        	for (int i = 0; i < activityCount; i++) {
        		ResolveInfo activityResolveInfo = sampleActivityInfos.get(i);
        		ActivityInfo activityInfo = activityResolveInfo.activityInfo;
                
                result[i] = activityInfo.name;
        	}
        }
        
        // Null, not an empty array, when no activity matches; callers must check for null.
        return result;
    }
    
    /**
     * Returns the displayable verbose application name for this 
     * application.
     */
    public static String getApplicationName(Context c)
    {
    	// Not synchronized; concurrent first calls may each query PackageManager, but they store
    	// the same label.
    	if (applicationName == null)
    	{
    		PackageManager pm = c.getApplicationContext().getPackageManager();
    		
    		ApplicationInfo ai = null;
    		try {
    			ai = pm.getApplicationInfo(c.getPackageName(), 0);
    		} catch (PackageManager.NameNotFoundException e) {}

    		// "(unknown)" is cached when the package lookup fails, so later calls do not retry.
    		applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    	}
    	
    	return applicationName;
    }
}
