/*
 * Shows the splash layout on creation, then reads the string meta-data NEST.apm.authKey from the
 * application's manifest and passes it with the application context to NTracker.init. When the
 * meta-data bundle or the key is missing, or the lookup fails, the key passed is null.
 */
package com.evsalia.nest;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evsalia.nest.analytics.NTracker;
import com.lorvitra.foodplaza.R;

public abstract class AbstractBasicActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		String authKey = null;
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(meta != null) {
				authKey = meta.getString("NEST.apm.authKey");
			}
		} catch(PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}

		NTracker.init(authKey, getApplicationContext());
	}
}
