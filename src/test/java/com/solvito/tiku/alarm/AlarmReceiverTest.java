/*
 * Drives AlarmReceiver through the application's own one-second tick and checks the effects:
 * ringing or vibrating, opening AlarmWelecome, notifications 1 and 3, the mock-exam broadcast and
 * the clearing of notifications. Each test sets ExamApplication's static state and the fake task
 * and process lists, calls tick(), and then inspects shadows. Alarms are built from the current
 * clock, so setUp waits until early in a second so that the alarm's seconds still match when the
 * receiver reads the time.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * These shadows let assertions read posted notifications and let tests feed in fake tasks and
   * processes.
   */
  private final ShadowNotificationManager notifications =
      shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  private final ShadowActivityManager activityManager =
      shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

  @Before
  public void setUp() throws InterruptedException {
    // The receiver reads the clock itself: start early in a second so the tick lands in it.
    while (System.currentTimeMillis() % 1000 > 300) {
      Thread.sleep(20);
    }
    // ShadowMediaPlayer needs media info for a data source before it can prepare it; this gives
    // the ringtone resource a 3000 ms duration and no prepare delay.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.wantiku1),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The application's onCreate recreates the lists but not these fields, so each test resets the
    // player and the flags; HadEntry is set to true and the others to false.
    ExamApplication.mediaPlayer = null;
    ExamApplication.UserInPlay = false;
    ExamApplication.IsInMokaoConutDown = false;
    ExamApplication.IsInMoKaoPaper = false;
    ExamApplication.HadEntry = true;
  }

  /**
   * Builds a study alarm (isAlarm true) for the current hour, minute and second; ring sets state,
   * where true rings and false vibrates.
   */
  private static TimerAlarm alarmNow(boolean ring) {
    Calendar now = Calendar.getInstance();
    TimerAlarm alarm = new TimerAlarm();
    alarm.Hour = now.get(Calendar.HOUR_OF_DAY);
    alarm.Minute = now.get(Calendar.MINUTE);
    alarm.Seconds = now.get(Calendar.SECOND);
    alarm.isAlarm = true;
    alarm.state = ring;
    return alarm;
  }

  /** As on newer platforms: the app sees its own task either way; its process's importance differs. */
  private void setForeground(boolean appInFront) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(app.getPackageName(), "Home");
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
    // The importance is the only difference between the two cases; the task list is the same
    // either way.
    process.importance = appInFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    activityManager.setTasks(Collections.singletonList(task));
    activityManager.setProcesses(Collections.singletonList(process));
  }

  /** Fires the once-a-second tick that ExamApplication scheduled when the app booted. */
  private void tick() {
    // The 1000 ms check confirms that the alarm being fired is the application's tick and not some
    // other scheduled alarm.
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
    assertEquals(1000, scheduled.getIntervalMs());
    alarms.fireAlarm(scheduled);
    // Idling delivers the broadcast and anything the receiver posts to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A Long is stored with putLong; any other value is cast to String, so passing an Integer, for
   * example, throws ClassCastException.
   */
  private void prefs(String key, Object value) {
    if (value instanceof Long) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, (Long) value).commit();
    } else {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }
  }

  @Test
  public void studyAlarmInBackgroundRingsOpensAlarmScreenAndNotifies() {
    setForeground(false);
    TimerAlarm alarm = alarmNow(true);
    ExamApplication.listAlarm.add(alarm);

    tick();

    // In the background a ringing alarm loops the ringtone, opens AlarmWelecome with the alarm's
    // Hour, Minute and State, and posts notification 1.
    assertTrue(ExamApplication.mediaPlayer.isPlaying());
    assertTrue(ExamApplication.mediaPlayer.isLooping());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(AlarmWelecome.class.getName(), opened.getComponent().getClassName());
    assertEquals(alarm.Hour, opened.getIntExtra("Hour", -1));
    assertEquals(alarm.Minute, opened.getIntExtra("Minute", -1));
    assertTrue(opened.getBooleanExtra("State", false));
    assertNotNull(notifications.getNotification(1));
    // A regular alarm stays in listAlarm after firing.
    assertTrue(ExamApplication.listAlarm.contains(alarm));
  }

  @Test
  public void studyAlarmWhenTheAppHasNoTaskRingsAndOpensAlarmScreen() {
    setForeground(false);
    // With no task at all for the app, the receiver still rings and opens the screen.
    activityManager.setTasks(Collections.emptyList());
    ExamApplication.listAlarm.add(alarmNow(true));

    tick();

    assertTrue(ExamApplication.mediaPlayer.isPlaying());
    assertNotNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void studyAlarmInForegroundOnlyNotifies() {
    setForeground(true);
    ExamApplication.listAlarm.add(alarmNow(true));

    tick();

    // In the foreground no player is created and no activity is started; only notification 1
    // appears.
    assertNull(ExamApplication.mediaPlayer);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertNotNull(notifications.getNotification(1));
  }

  @Test
  public void vibratingAlarmVibratesInsteadOfRinging() {
    setForeground(false);
    ExamApplication.listAlarm.add(alarmNow(false));

    tick();

    assertNull(ExamApplication.mediaPlayer);
    assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
    // The vibration pattern is alternating off and on durations in milliseconds; repeat index 0
    // loops from the start until cancel() is called.
    assertArrayEquals(new long[] {300, 200, 300, 200, 200, 100}, shadowOf(ExamApplication.mVibrator).getPattern());
    assertEquals(0, shadowOf(ExamApplication.mVibrator).getRepeat());
    // The alarm screen still opens, carrying State false.
    assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("State", true));
  }

  @Test
  public void snoozedAlarmFiresOnceAndIsRemoved() {
    setForeground(false);
    // A snoozed alarm sits in listLaterAlarm and, unlike a regular one, is removed once it fires.
    ExamApplication.listLaterAlarm.add(alarmNow(true));

    tick();

    assertTrue(ExamApplication.mediaPlayer.isPlaying());
    assertNotNull(shadowOf(app).getNextStartedActivity());
    assertNotNull(notifications.getNotification(1));
    assertTrue(ExamApplication.listLaterAlarm.isEmpty());
  }

  @Test
  public void regularAlarmWinsOverSnoozedOneAtTheSameTime() {
    setForeground(false);
    // When both lists hold an alarm for the same second, the regular vibrating one is used and no
    // player is created, yet the snoozed one is still removed.
    ExamApplication.listAlarm.add(alarmNow(false));
    ExamApplication.listLaterAlarm.add(alarmNow(true));

    tick();

    assertNull(ExamApplication.mediaPlayer);
    assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
    assertTrue(ExamApplication.listLaterAlarm.isEmpty());
    assertEquals(1, ExamApplication.listAlarm.size());
  }

  @Test
  public void tickWithNothingDueDoesNothing() {
    setForeground(true);
    TimerAlarm later = alarmNow(true);
    // The hour is shifted forward with wraparound, so 23 becomes 0 and the alarm cannot match this
    // tick.
    later.Hour = (later.Hour + 1) % 24;
    ExamApplication.listAlarm.add(later);
    // A mock exam one minute ahead and a bless frequency of "0" keep those branches quiet as well.
    prefs("MoKaoBeginDate" + ExamApplication.getSubjectID(), System.currentTimeMillis() / 1000 + 60);
    prefs("Frequency" + ExamApplication.getSubjectID(), "0");

    tick();

    assertEquals(0, notifications.size());
    assertNull(shadowOf(app).getNextStartedActivity());
    // The last broadcast is the tick itself, so the receiver sent none of its own.
    assertEquals(AlarmReceiver.class.getName(), lastBroadcast().getComponent().getClassName());
  }

  @Test
  public void mockExamStartingNowIsBroadcastAndPushNotificationsCleared() {
    // Notification 9 is posted first so that its removal shows the clearing.
    setForeground(true);
    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(9, new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).build());
    // BeginDate is in epoch seconds; dividing the current milliseconds by 1000 makes the exam
    // begin on this tick.
    long beginDate = System.currentTimeMillis() / 1000;
    prefs("MoKaoBeginDate" + ExamApplication.getSubjectID(), beginDate);

    tick();

    Intent match = lastBroadcast();
    assertEquals(GlobalConsts.ACTION_MoKao_Match, match.getAction());
    assertEquals(beginDate, ((MoKaoInfo) match.getSerializableExtra("MoKaoInfo")).BeginDate);
    assertEquals(0, notifications.size());
  }

  @Test
  public void blessReminderNotifiesOnceItsHoursHavePassed() {
    String subject = ExamApplication.getSubjectID();
    // A frequency of 1.5 hours with the last bless 2 hours ago means 120 minutes have passed, more
    // than 90, so the reminder is due.
    ExamApplication.setFrequency(subject, "1.5");
    prefs("LastBlessTime" + subject, "" + (System.currentTimeMillis() - 2 * 60 * 60 * 1000));
    setForeground(true);

    tick();

    // Once the reminder fires, the frequency is reset to "0", which turns it off.
    assertEquals("0", ExamApplication.getFrequency(subject));
    Intent content = shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent();
    assertEquals(TestGodActivity.class.getName(), content.getComponent().getClassName());
  }

  @Test
  public void alarmScreenShowsTimeAndItsButtonEndsTheRingtone() {
    setForeground(false);
    TimerAlarm alarm = alarmNow(true);
    ExamApplication.listAlarm.add(alarm);
    tick();
    // The activity is built from the intent the receiver started, so it gets the same Hour and
    // Minute extras.
    AlarmWelecome screen =
        Robolectric.buildActivity(AlarmWelecome.class, shadowOf(app).getNextStartedActivity()).setup().get();

    assertEquals(String.format("%02d:%02d", alarm.Hour, alarm.Minute),
        ((TextView) screen.findViewById(R.id.alarm_time)).getText().toString());
    // The reference is kept because the button nulls the static field.
    MediaPlayer ringtone = ExamApplication.mediaPlayer;
    screen.findViewById(R.id.alarm_close).performClick();

    // State END shows that release() was called on the ringtone.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
    assertNull(ExamApplication.mediaPlayer);
    assertTrue(screen.isFinishing());
  }

  /**
   * Throws IndexOutOfBoundsException when nothing has been broadcast.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }
}
