/*
 * Process-wide setup. On start it builds the shared BeamTransport tagged with the app version
 * name, loads three typefaces from assets, sizes an LRU image memory cache, and starts analytics
 * and ACRA crash reporting. Screens reach the transport and fonts through getTransport and getFont
 * and share one private preferences file through getSharedPreferences. logoff clears stored
 * credentials and push registration, drops the transport's session and moves to the signed-out
 * screen.
 */
package com.cyratia.imbeam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class BeamApplication extends Application {

	/**
	 * Keys accepted by getFont; any other value falls through the switch and returns null.
	 */
	public static final int SCRIPT_FONT = 0;
	public static final int ROMAN_FONT = 1;
	public static final int NORMAL_FONT = 2;

	/**
	 * Preference keys for the stored Twitter credentials, both removed by logoff.
	 */
	public static final String PREFS_TWITTER_USER_TOKEN = "userToken";
	public static final String PREFS_TWITTER_USER_SECRET = "userSecret";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String TAG = "BeamApplication";

	private BeamTransport beamTransport;
	private Typeface scriptFont;
	private Typeface romanFont;
	private Typeface normalFont;

	@Override
	public void onCreate() {
		super.onCreate();

		// Label given to the transport if the package lookup fails.
		String versionName = "<unknown>";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		beamTransport = new BeamTransport(versionName);
		setupFonts();

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// The memory class is in megabytes; one eighth of it, in bytes, goes to the image cache.
		// For example, a 64 MB class gives 67,108,864 / 8 = 8,388,608 bytes.
		int memClassBytes = am.getMemoryClass() * 1024 * 1024;
		int cacheSize = memClassBytes / 8;
		Log.d(TAG, "Cache memory size set to: " + cacheSize);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new LruMemoryCache(cacheSize))
				.memoryCacheSize(cacheSize).build();
		ImageLoader.getInstance().init(config);

		GoogleAnalyticsSessionManager.setupTracker(this);

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
	}

	public void setupFonts() {
		// Typefaces are created once at startup and returned by getFont without reloading.
		scriptFont = Typeface.createFromAsset(getAssets(), "optisportscript.ttf");
		romanFont = Typeface.createFromAsset(getAssets(), "sackersromanstdheavy.ttf");
		normalFont = Typeface.createFromAsset(getAssets(), "ACaslonPro-Semibold.otf");
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		// Static, so any Context reaches the same "ImBeam" file that logoff clears.
		return context.getSharedPreferences("ImBeam", Context.MODE_PRIVATE);
	}

	public BeamTransport getTransport() {
		return beamTransport;
	}

	public Typeface getFont(int font) {
		Typeface returnFont = null;
		switch (font) {
			case SCRIPT_FONT:
				returnFont = scriptFont;
				break;
			case ROMAN_FONT:
				returnFont = romanFont;
				break;
			case NORMAL_FONT:
				returnFont = normalFont;
				break;
		}
		return returnFont;
	}

	public void logoff(Activity activity) {
		// Stored credentials are removed and committed first. Then push registration is dropped
		// and the transport session cleared. Only after that is the signed-out screen started and
		// the calling activity finished.
		getSharedPreferences(activity).edit()
				.remove("email")
				.remove("token")
				.remove("familyMemberId")
				.remove(PREFS_TWITTER_USER_TOKEN)
				.remove(PREFS_TWITTER_USER_SECRET).commit();
		GCMRegistrar.unregister(activity);
		beamTransport.setSession(null);
		activity.startActivity(new Intent(activity, NotLoggedInActivity.class));
		activity.finish();
	}

	public File getSafeCacheDir() {
		File path = getExternalCacheDir();
		if (path == null) {
			// No external storage available, use internal storage instead
			path = getCacheDir();
		}
		return path;
	}
}
