/*
 * Decides once, during construction, whether data collection is on by default, and keeps the
 * answer in a final field. A value stored in shared preferences, in a file named from
 * persistenceKey, comes first. Failing that, the application's manifest meta-data under the same
 * key decides, and failing both the answer is true.
 */
package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

public final class DataCollectionConfig {

    public final boolean enabled;

    public DataCollectionConfig( Context ctx, String persistenceKey ){
        boolean enabled;
        boolean manifestEnabled = true;
        ApplicationInfo applicationInfo = null;
        // Preferences are read from device-protected storage, which Android makes available before
        // the user first unlocks the device.
        ctx = ctx.createDeviceProtectedStorageContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences( "com.google.firebase.common.prefs:" + persistenceKey, 0 );
        if( sharedPreferences.contains( "firebase_data_collection_default_enabled" ) ){
            enabled = sharedPreferences.getBoolean( "firebase_data_collection_default_enabled", true );
        }
        else{
            // Fall back to the manifest meta-data when no stored preference exists
            try{
                PackageManager packageManager = ctx.getPackageManager();
                if( packageManager != null ){
                    applicationInfo = packageManager.getApplicationInfo( ctx.getPackageName(), 128 );
                }
                if( applicationInfo != null ){
                    BaseBundle bundle = applicationInfo.metaData;
                    if( bundle != null && bundle.containsKey( "firebase_data_collection_default_enabled" ) ){
                        manifestEnabled = applicationInfo.metaData.getBoolean( "firebase_data_collection_default_enabled" );
                    }
                }
            }
            catch( PackageManager.NameNotFoundException ignore ){
                // A package that cannot be resolved is treated like a missing meta-data key, so
                // collection stays enabled.
                manifestEnabled = true;
            }

            enabled = manifestEnabled;
        }

        this.enabled = enabled;
    }

}
