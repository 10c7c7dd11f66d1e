/*
 * On each broadcast it receives, it builds a probe alarm from the current hour, minute and second
 * and looks for it in ExamApplication.listAlarm and then listLaterAlarm. On a match it starts
 * looping sound or vibration if the app is not in the foreground, then posts a message to
 * mHandler, which either opens AlarmWelecome and posts a notification (background) or only posts
 * the notification (foreground). It then checks whether the stored MoKao begin time equals the
 * current second and broadcasts ACTION_MoKao_Match, and whether the configured frequency in hours
 * has passed since the last bless time to show the TestGodActivity notification. The context field
 * must be set by onReceive before handler case 273 or the LivePlayInfo setNotify reads it.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Rebuilt on every onReceive as the probe used for list lookups.
	 */
	private TimerAlarm tAlarm = null;
	private Context context;
	/**
	 * Static, so one notification manager is fetched lazily and then shared by every receiver
	 * instance.
	 */
	public static NotificationManager mNotificationManager;

	/**
	 * Built with no Looper argument, so it runs messages on the looper of the thread that
	 * constructed the receiver, after onReceive has returned.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			// Case 0 means the app was in the background: show the alarm screen, post the
			// notification and clear the application's stored alarm.
			case 0:
				Intent intent = new Intent(ExamApplication.getInstance(),
						AlarmWelecome.class);
				TimerAlarm tAlarm = (TimerAlarm) msg.obj;
				//取得 timeralarm 类
				intent.putExtra("Hour", tAlarm.Hour);
				intent.putExtra("Minute", tAlarm.Minute);
				intent.putExtra("State", tAlarm.state);
				// NEW_TASK is needed because the start comes from the application context, not
				// from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intent);
				setNotify(ExamApplication.getInstance(), tAlarm);
				ExamApplication.settAlarm(null);
				break;
			case 1:
				setNotify(ExamApplication.getInstance(),(TimerAlarm)msg.obj);
				break;
			// Rebroadcasts the LivePlayInfo under ACTION_LIVE through the context field saved in
			// onReceive.
			case 273://直播开始
				Intent liveIntent = new Intent();
				liveIntent.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo livePlayInfo = (LivePlayInfo) msg.obj;
				Bundle bundle = new Bundle();
				bundle.putSerializable("LivePlayInfo", livePlayInfo); // 这里存入的是自定义对象
				liveIntent.putExtras(bundle);
				context.sendBroadcast(liveIntent);
				break;

			default:
				break;
			}

		}

	};

	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		int seconds = Calendar.getInstance().get(Calendar.SECOND);

		// isAlarm and state are always true here, and matching goes through TimerAlarm.equals, so
		// which of these fields count depends on that method.
		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = seconds;
		tAlarm.isAlarm = true;
		tAlarm.state = true;

		if (ExamApplication.listAlarm.contains(tAlarm))
		{

			// A time found in both lists is dropped from listLaterAlarm so that entry does not
			// stay behind there.
			if (ExamApplication.listLaterAlarm.contains(tAlarm))
			{
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}

			// The stored entry is used because its state chooses between sound and vibration,
			// while the probe's state is always true.
			TimerAlarm mAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm.indexOf(tAlarm));
			if (!isRunningForeground(context))
			{
				if (mAlarm.state)
				{
					try
					{
						// Any exception here, including one from a failed create, is caught and
						// ignored, so the handler message below is still sent.
						ExamApplication.mediaPlayer = MediaPlayer.create(context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					}
					catch (Exception e)
					{
						
					}
				}
				else
				{
					// The first value is a wait before vibrating, then on and off times alternate:
					// wait 300, on 200, off 300, on 200, off 200, on 100, a 1300 ms cycle. Repeat
					// index 0 loops the whole cycle until it is cancelled.
					long[] pattern =
					{ 300, 200, 300, 200, 200, 100 };
					ExamApplication.mVibrator.vibrate(pattern, 0);
				}
			}
			Message msg = new Message();
			if (isRunningForeground(context))
			{
				msg.what = 1;
			}
			else
			{
				msg.what = 0;
			}
			msg.obj = mAlarm;

			mHandler.sendMessage(msg);

		}
		else if (ExamApplication.listLaterAlarm.contains(tAlarm))
		{
			// Snoozed alarms follow the same path as regular ones, but the entry is removed after
			// firing, so each one goes off once.
			TimerAlarm mAlarm = ExamApplication.listLaterAlarm.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ExamApplication.listLaterAlarm.size(); i++)
			{
				sb.append(ExamApplication.listLaterAlarm.get(i).Hour + ":" + ExamApplication.listLaterAlarm.get(i).Minute + ":" + ExamApplication.listLaterAlarm.get(i).isAlarm + ":" + ExamApplication.listLaterAlarm.get(i).state + ",");
			}
			String mString = sb.toString();
			if (mString.length() > 1)
			{
				mString = mString.substring(0, mString.length() - 1);
			}

			if (!isRunningForeground(context))
			{
				if (mAlarm.state)
				{
					try
					{
						ExamApplication.mediaPlayer = MediaPlayer.create(context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					}
					catch (Exception e)
					{
						
					}
				}
				else
				{
					long[] pattern =
					{ 300, 200, 300, 200, 200, 100 };
					ExamApplication.mVibrator.vibrate(pattern, 0);
				}
			}
			Message msg = new Message();
			if (isRunningForeground(context))
			{
				msg.what = 1;
			}
			else
			{
				msg.what = 0;
			}
			msg.obj = mAlarm;
			mHandler.sendMessage(msg);
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}
		
		if(PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()) != null){
			Log.v("AlarmDount", "BeginDate :: "+PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate);
			Log.v("AlarmDount", "currentTimeMillis :: "+System.currentTimeMillis() / 1000);
			Log.v("AlarmDount", "alarmDount :: "+(PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate - System.currentTimeMillis() / 1000));
		}
	
		// Exact equality in whole seconds means this fires only if a broadcast arrives within that
		// second. For example, BeginDate 1000 matches only while currentTimeMillis is between
		// 1000000 and 1000999.
		if(PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()) != null && PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate == System.currentTimeMillis() / 1000){
			if(isRunningForeground(context)){
				// Broadcasts only when none of the play, countdown or paper flags is set and
				// HadEntry is true.
				if(!ExamApplication.UserInPlay && !ExamApplication.IsInMokaoConutDown && !ExamApplication.IsInMoKaoPaper && ExamApplication.HadEntry){
					JPushInterface.clearAllNotifications(context);
					Intent intentExtraInfo = new Intent(GlobalConsts.ACTION_MoKao_Match);
					Bundle bundle2 = new Bundle();
					bundle2.putSerializable("MoKaoInfo", PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID())); // 这里存入的是自定义对象
					intentExtraInfo.putExtras(bundle2);
					context.sendBroadcast(intentExtraInfo);
				}
			}
		}
		
		// A frequency of "0" turns this off. Setting it to "0" after firing keeps this branch
		// quiet until the stored value changes.
		if(!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0"))
		{
			// For example, a frequency of 1.5 gives 1.5 × 3,600,000 = 5,400,000 ms. If
			// lastBlessTime is 6,000,000 ms in the past, the check passes and the notification is
			// shown.
			double dFrequency = Double.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));//服务器设定频次 单位小时
			long lastBlessTime = Long.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));//最后考神出现时间
			
			Log.v("Frequency", "Frequency Diff :: " + ( System.currentTimeMillis() - lastBlessTime));
			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: " + dFrequency * 60 * 60 * 1000);
			
			if((System.currentTimeMillis() - lastBlessTime) >= dFrequency * 60 *60 *1000)
			{
				ExamApplication.setFrequency(ExamApplication.getSubjectID(),"0");
			
				Log.v("Frequency", "getFrequency-time :: " + ExamApplication.getFrequency(ExamApplication.getSubjectID()));
				setTestGodNotify(ExamApplication.getInstance());
			}
			
		}
	}

	private void livePlay()
	{

	}

	// Returns true if the activity is running in the foreground
	private boolean isRunningForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// No task means nothing of the app is on screen. Newer platforms list only the app's own
		// tasks, so its process must also be in the foreground; then the top activity's package
		// decides.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks.isEmpty())
		{
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
		{
			if (process.pid == Process.myPid() && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return false;
			}
		}
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
		{
			return true;
		}
		return false;
	}


    
    /**
     * Posts notification id 3, which opens TestGodActivity. With request code 0 and flags 0, an
     * existing matching PendingIntent is reused as it stands.
     */
    public void setTestGodNotify(Context context) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		long when = System.currentTimeMillis();
		CharSequence message = "拜考神时间到了！";
		CharSequence message2 = "考神庇佑，考试必过~";

		Intent intent = new Intent(context,TestGodActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		//建立一个新的notification
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(message);
		builder.setContentTitle(message);
		builder.setContentText(message2);
		builder.setWhen(when);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.getNotification();
		//点击后自动清除该通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Id 3 is distinct from ids 1 and 2, but the cancelAll calls in both setNotify methods
		// remove it too.
		mNotificationManager.notify(3, notification);
	}

	/**
	 * cancelAll first clears every notification from this app, including ids 2 and 3, then posts
	 * the alarm reminder as id 1.
	 */
	public void setNotify(Context context, TimerAlarm alarm)
	{
		//从系统服务中获得通知管理器
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();

		CharSequence from = context.getResources().getString(
				R.string.app_name);
		long when = System.currentTimeMillis();
		CharSequence message = context.getResources().getString(
				R.string.app_name);
		CharSequence message2 = "亲，再不学习就老了！";

		//在下拉栏显示的intent
		Intent intent = new Intent(context, AlarmWelecome.class);
		intent.putExtra("Hour", alarm.Hour);
		intent.putExtra("Minute", alarm.Minute);
		intent.putExtra("State", alarm.state);
		intent.putExtra("isFromNotify", false);
                

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Intent matching ignores extras, so the update flag puts this alarm's Hour, Minute and
		// State into a live PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		//建立一个新的notification
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(from);
		builder.setContentTitle(message);
		builder.setContentText(message2);
		builder.setWhen(when);

                builder.setDefaults(Notification.DEFAULT_ALL);

		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);

		builder.setContentIntent(contentIntent);
		Notification notification = builder.getNotification();
		//点击后自动清除该通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
                //显示通知
		mNotificationManager.notify(1, notification);
	}
       
        

	/**
	 * The examApplication argument is never read; the manager, resources and PendingIntent all use
	 * the context field, and the result is posted as id 2.
	 */
	protected void setNotify(ExamApplication examApplication, LivePlayInfo livePlayInfo)
	{
		//从系统服务中获得通知管理器
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();

		CharSequence from = context.getResources().getString(R.string.app_name);
		long when = System.currentTimeMillis();
		CharSequence message = context.getResources().getString(
				R.string.app_name);
		// String concatenation turns a null slogan into the text "null".
		CharSequence message2 = livePlayInfo.getShortSlogan() +"直播马上开始~";

		//在下拉栏显示的intent
		Intent intent = new Intent();
		intent.putExtra("liveinfo", livePlayInfo);
		intent.setClass(context, PlayerLiveActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

		//建立一个新的notification
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(from);
		builder.setContentTitle(message);
		builder.setContentText(message2);
		builder.setWhen(when);

		builder.setDefaults(Notification.DEFAULT_ALL);

		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);

		builder.setContentIntent(contentIntent);

		Notification notification = builder.getNotification();
		//点击后自动清除该通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		//显示通知
		mNotificationManager.notify(2, notification);
	}


	

	
}
