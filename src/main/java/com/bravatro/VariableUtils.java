/*
 * Thin wrappers over the app's default SharedPreferences, plus constants holding key names. When a
 * key is absent, the getters return fixed defaults: false, an empty string or -1. The setters
 * write with apply, which updates the in-memory value at once and queues the disk write in the
 * background.
 */
package com.bravatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VariableUtils {
	
	/**
	 * These keys are not final, so reassigning one changes where every later read and write goes.
	 */
	public static String LOGIN = "lonin";
	public static String USER_ID = "user_id";
	public static String ACCOUNT = "account";
	public static String EMAIL = "email";
	public static String REAL_NAME = "real_name";
	
	/**
	 * Reading a key that was stored under another type throws ClassCastException.
	 */
	public static boolean getBooleanValue(Context context, String VariableName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(VariableName, false);
	}
	
	public static void setBooleanValue(Context context, String VariableName, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(VariableName, value);
		editor.apply();
	}
	
	public static String getStringValue(Context context, String VariableName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(VariableName, "");
	}
	
	public static void setStringValue(Context context, String VariableName, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(VariableName, value);
		editor.apply();
	}
	
	/**
	 * A returned -1 cannot be told apart from a stored -1; for example, setIntValue(ctx, k, -1)
	 * then getIntValue gives the same result as a missing key.
	 */
	public static int getIntValue(Context context, String VariableName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(VariableName, -1);
	}
	
	public static void setIntValue(Context context, String VariableName, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(VariableName, value);
		editor.apply();
	}
}
