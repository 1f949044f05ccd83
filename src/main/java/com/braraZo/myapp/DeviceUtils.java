package com.braraZo.myapp;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils
{

	/**
	 * A tablet is a device whose screen is large or bigger.
	 */
	public static boolean isTablet(Context context)
	{

		// The mask keeps only the size bits.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// XLARGE is above LARGE, so extra-large screens count too.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;

	}

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context)
	{

		// Follows the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;

	}
}
