package com.calvotor.MikuLiveStageProducer.store;

import android.app.Activity;

/**
 * Keeps the activity that the store works with. No purchase is started from this code.
 */
public class InAppBillingManager
{
	private static Activity activity;

	public static void Init(Activity act)
	{
		activity = act;
	}
}
