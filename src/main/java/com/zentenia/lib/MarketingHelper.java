package com.zentenia.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

/**
 * The free trial: ads stay hidden for TRIAL_PERIOD_DAYS from the app's first install.
 */
public class MarketingHelper {

	public static final int TRIAL_PERIOD_DAYS = 3;

	public static boolean isTrialPeriod(Context context) {
		try {
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			long elapsed = System.currentTimeMillis() - installed;
			// A negative elapsed time, such as after the clock is set back before the install
			// time, ends the trial. Three days is 259,200,000 ms.
			return elapsed >= 0 && elapsed < TRIAL_PERIOD_DAYS * DateUtils.DAY_IN_MILLIS;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
