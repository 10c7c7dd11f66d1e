/*
 * Stand-in for the push SDK's Android client, which no registry serves: only the member the app
 * calls.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface
{
	/** Cancels the app's notifications. */
	public static void clearAllNotifications(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
