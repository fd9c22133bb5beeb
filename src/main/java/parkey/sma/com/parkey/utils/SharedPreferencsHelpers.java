/*
 * Static helpers over the default SharedPreferences that save and read String and int values under
 * the PREFS_ key constants and remove batches of keys. Saves commit synchronously and ignore the
 * result, while reads log any exception and return the caller's default.
 */
package parkey.sma.com.parkey.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPreferencsHelpers {
	private static final String TAG = SharedPreferencsHelpers.class.getSimpleName();

	public static final String PREFS_REG_ID_KEY = "_REG_ID_KEY_";
	public static final String PREFS_LOGIN_USERNAME_KEY = "_USERNAME_";
	public static final String PREFS_LOGIN_PASSWORD_KEY = "_PASSWORD_";
	public static final String PREFS_LOGIN_EMAIL_KEY = "_EMAIL_";
	public static final String PREFS_LOGIN_USERID_KEY = "_USER_ID_";
	public static final String PREFS_LOGIN_USER_NAME = "_USER_NAME_";
	public static final String PREFS_APP_VERSION = "_APP_VERSION_";
	public static final String PREFS_PROFILE_SAVED_DATA = "_PROFILEDATA_";
	public static final String PREFS_REGISTER_ACTIVATION_NEEDED = "PREFS_REGISTER_ACTIVATION_NEEDED";

	public static void saveStringToPrefs(Context c, String key, String value){
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void saveIntToPrefs(Context c, String key, int value){
		SharedPreferences sharedPreference = PreferenceManager
		.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	
	/**
	 * Gives defaultValue for a missing key and also when getString throws, for example if the key
	 * was written with saveIntToPrefs.
	 */
	public static String getStringFromPrefs(Context c, String key, String defaultValue) {
		String result = defaultValue;
		SharedPreferences sharedPreference = PreferenceManager
		.getDefaultSharedPreferences(c);
		try {
			result = sharedPreference.getString(key, defaultValue);
		} catch (Exception e){
		    Log.e(TAG, "Exception", e);
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * An entry saved as a String makes getInt throw ClassCastException, which is caught, so
	 * defaultValue comes back instead of an error.
	 */
	public static int getIntFromPrefs(Context c, String key, int defaultValue) {
		int result = defaultValue;
		SharedPreferences sharedPreference = PreferenceManager
		.getDefaultSharedPreferences(c);
		try {
			result = sharedPreference.getInt(key, defaultValue);
		} catch (Exception e){
            Log.e(TAG, "Exception", e);
			result = defaultValue;
		}
		return result;
	}
	
	
	/**
	 * All removals share one editor that is committed in finally. A null keys array throws on the
	 * loop, is logged and leaves the result false, while an empty edit is still committed; an
	 * empty array removes nothing and returns true.
	 */
	public static boolean removeFromPrefs(Context c, String[] keys) { 
		boolean result = false;
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPreference.edit(); 

		try {
			for(String key : keys)
				editor.remove(key); 
			result = true;
		} catch (Exception e) {
            Log.e(TAG, "Exception", e);
		}finally{
			editor.commit(); 	
		}
		return result;
	}
}
