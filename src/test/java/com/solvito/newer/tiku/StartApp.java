/*
 * A smoke run that prints what it sees instead of asserting. It reads the repeating alarm the
 * application scheduled when it booted, fires it, and drains the main looper so the broadcast is
 * delivered. It then reports each registered receiver whose class matches the tick's target, and
 * finally creates both services.
 */
package com.solvito.newer.tiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start, run by mvn -q test -Dtest=StartApp: Robolectric, the Android host, boots the app
 * from its manifest, fires the tick that the app scheduled and starts both services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("Started " + app.getClass().getName() + " as " + app.getPackageName());

    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // peekNextScheduledAlarm leaves the alarm in place; the code takes the application's tick to
    // be the next scheduled alarm.
    ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
    // The saved intent names the receiver class, which is used below to find the matching
    // registered receiver.
    Intent intent = shadowOf(tick.operation).getSavedIntent();
    System.out.println("Tick every " + tick.getIntervalMs() + " ms to " + intent.getComponent().getClassName());
    alarms.fireAlarm(tick);
    // Firing only dispatches the broadcast; idling the main looper runs the posted work so the
    // receiver gets it.
    shadowOf(Looper.getMainLooper()).idle();
    for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
      if (receiver.getBroadcastReceiver().getClass().getName().equals(intent.getComponent().getClassName())) {
        System.out.println("The tick reached " + receiver.getBroadcastReceiver());
      }
    }

    // create() runs each service's onCreate without sending it a start command.
    Robolectric.buildService(LiveDownloadService.class).create();
    Robolectric.buildService(MusicPlayService.class).create();
    System.out.println("Started LiveDownloadService and MusicPlayService");
  }
}
