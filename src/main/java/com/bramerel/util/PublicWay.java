/*
 * Global mutable statics: an int that defaults to 9 and one Activity list shared by every caller.
 */
package com.bramerel.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	public static int num = 9;
	public static List<Activity> activityList = new ArrayList<Activity>();
}
