/*
 * Static helpers that open a market or web address with an ACTION_VIEW intent started in a new
 * task, and that ask the package manager whether a package is installed.
 */
package com.evrotia.goscreenlock.theme.album.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 应用相关工具
 */
public class AppUtils {
	/**
	 * 打开电子市场
	 * 
	 * @return 没有能打开该地址的应用时返回false
	 */
	public static boolean openMarket(Context context, String uri) {
		// Only ActivityNotFoundException is caught, so false means no installed app could handle
		// the address; other exceptions still reach the caller.
		try {
			context.startActivity(viewIntent(uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * 用浏览器打开网页
	 */
	public static void openBrowser(Context context, String url) {
		// Unlike openMarket, nothing is caught here, so a missing handler throws
		// ActivityNotFoundException to the caller.
		context.startActivity(viewIntent(url));
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the intent be started from any Context, not only from an
	 * Activity.
	 */
	private static Intent viewIntent(String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
