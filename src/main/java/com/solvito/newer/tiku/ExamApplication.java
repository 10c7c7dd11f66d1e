/*
 * Sets up process-wide state when the app boots: the alarm lists, the vibrator, and a repeating
 * one-second broadcast to AlarmReceiver. It also offers static accessors over the default
 * SharedPreferences, with keys made of a base name followed by the subject id. These accessors
 * reach the preferences through the instance stored in onCreate, so they work only after the
 * application has been created. Each getter returns "0" when its key is missing.
 */
package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: holds the alarm lists and the state the alarm receiver reads, and ticks
 * AlarmReceiver once a second, since it matches alarms to the second.
 */
public class ExamApplication extends Application
{
	/**
	 * Assigned in onCreate; it is null before that, and getInstance returns that null.
	 */
	private static ExamApplication instance;
	private static TimerAlarm tAlarm;

	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;

	public static boolean UserInPlay = false;
	public static boolean IsInMokaoConutDown = false;
	public static boolean IsInMoKaoPaper = false;
	public static boolean HadEntry = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Recreating the lists means each onCreate starts with empty lists, even if the static
		// fields were filled earlier in the process.
		listAlarm = new ArrayList<TimerAlarm>();
		listLaterAlarm = new ArrayList<TimerAlarm>();
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Request code 0 and flags 0; the intent names AlarmReceiver by class.
		PendingIntent tick = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now, followed by one every 1000 ms; RTC_WAKEUP lets the tick wake
		// the device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, tick);
	}

	public static ExamApplication getInstance()
	{
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm)
	{
		tAlarm = alarm;
	}

	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	/** The chosen subject. */
	public static String getSubjectID()
	{
		return preferences().getString("SubjectID", "0");
	}

	/** Hours between two bless reminders; "0" turns the reminder off. */
	public static String getFrequency(String subject)
	{
		return preferences().getString("Frequency" + subject, "0");
	}

	public static void setFrequency(String subject, String frequency)
	{
		// commit writes synchronously, so a getFrequency call right after this one already sees
		// the new value.
		preferences().edit().putString("Frequency" + subject, frequency).commit();
	}

	/** In epoch milliseconds. */
	public static String getLastBlessTime(String subject)
	{
		return preferences().getString("LastBlessTime" + subject, "0");
	}
}
