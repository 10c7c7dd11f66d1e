/*
 * Drives MusicPlayService through broadcasts and observes it through the MediaPlayer it creates,
 * captured by a ShadowMediaPlayer create listener, and through the broadcasts it sends back. Three
 * sources of 10000 ms each are registered: a local file and a plain stream with no prepare delay,
 * and a secure stream with a 500 ms prepare delay. Tests play a path, then pause, resume, seek or
 * stop, and read the latest broadcast of a given action.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
  private static final String LESSON = "/sdcard/lesson.mp3";
  private static final String STREAM = "http://127.0.0.1/lesson.mp3";
  private static final String SECURE_STREAM = "https://127.0.0.1/lesson.mp3";

  private final Application app = RuntimeEnvironment.getApplication();
  private MediaPlayer player;
  private ServiceController<MusicPlayService> service;

  @Before
  public void setUp() throws Exception {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LESSON), new ShadowMediaPlayer.MediaInfo(10000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
    // The 500 ms prepare delay keeps the player in PREPARING until the looper clock advances.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new ShadowMediaPlayer.MediaInfo(10000, 500));
    // Keeps the most recently created player, which is the one the service uses.
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    app.getPackageManager().getServiceInfo(new ComponentName(app, MusicPlayService.class), 0);
    service = Robolectric.buildService(MusicPlayService.class).create();
  }

  @After
  public void tearDown() {
    service.destroy();
  }

  private void send(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(String path) {
    // newmedia true loads the given path; the first test sends false to resume the current lesson
    // instead.
    send(new Intent(GlobalConsts.ACTION_PLAY).putExtra("newmedia", true).putExtra("newmediapath", path));
  }

  private void seek(int millis) {
    send(new Intent(GlobalConsts.ACTION_SEEKTO).putExtra("currentProgress", millis));
  }

  private Intent last(String action) {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (action.equals(sent.get(i).getAction())) {
        return sent.get(i);
      }
    }
    return null;
  }

  private int progress() {
    Intent update = last(GlobalConsts.ACTION_UPDATE_PROGRESS);
    // Returns -1 until a progress update has been broadcast.
    return update == null ? -1 : update.getIntExtra("currentProgress", 0);
  }

  @Test
  public void localLessonPlaysReportsPausesResumesSeeksAndEnds() throws Exception {
    play(LESSON);
    Intent prepared = last(GlobalConsts.ACTION_PLAY_STATE);
    // The state broadcast after preparing carries playState 1 and the 10000 ms duration.
    assertEquals(1, prepared.getIntExtra("playState", 0));
    assertEquals(10000, prepared.getIntExtra("playduration", 0));

    // Advances the looper clock by 1500 ms, then polls in real time for up to 60 × 50 ms = 3 s
    // until a report of 1500 arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    for (int i = 0; i < 60 && progress() < 1500; i++) {
      Thread.sleep(50); // the service reports progress once a second
    }
    assertEquals(1500, progress());

    send(new Intent(GlobalConsts.ACTION_PAUSE));
    assertFalse(player.isPlaying());
    send(new Intent(GlobalConsts.ACTION_PLAY).putExtra("newmedia", false));
    assertTrue(player.isPlaying());
    // Resuming continues from 1500, the position at pause.
    assertEquals(1500, player.getCurrentPosition());

    seek(9000);
    assertEquals(9000, player.getCurrentPosition());
    // After a seek to 9000 in a 10000 ms lesson, 1000 ms more reaches the end, which is broadcast
    // as playState 4.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(4, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra("playState", 0));
  }

  @Test
  public void streamSeeksOnlyWithinItsBufferedPart() {
    play(STREAM);
    assertEquals(1, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra("playState", 0));
    MediaPlayer.OnBufferingUpdateListener buffering =
        ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
    // The listener is called directly; 40 percent of 10000 ms means 4000 ms are buffered.
    buffering.onBufferingUpdate(player, 40);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(40, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).getIntExtra("secondaryProgress", 0));

    seek(5000);
    // 5000 lies beyond the 4000 buffered ms, so the position stays 0, while 3000 lies within them.
    assertEquals(0, player.getCurrentPosition());
    seek(3000);
    assertEquals(3000, player.getCurrentPosition());
  }

  @Test
  public void secureStreamIsPreparedWithoutBlocking() {
    play(SECURE_STREAM);
    // Still PREPARING right after play, so the play request did not wait for preparation.
    assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());

    // After the 500 ms delay has passed, the prepared state is broadcast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(1, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra("playState", 0));
  }

  @Test
  public void lessonFromAnAnalysisStartsAtItsStartMills() {
    send(new Intent(GlobalConsts.ACTION_PLAY).putExtra("newmedia", true).putExtra("newmediapath", LESSON)
        .putExtra("fromanaly", true).putExtra("playduration", 2000).putExtra("playstartmills", 6000));

    Intent prepared = last(GlobalConsts.ACTION_PLAY_STATE);
    assertEquals(1, prepared.getIntExtra("playState", 0));
    // Played from an analysis, the state broadcast carries no duration, and playback begins at
    // playstartmills, 6000.
    assertFalse(prepared.hasExtra("playduration"));
    assertEquals(6000, player.getCurrentPosition());
    seek(8500);
    // 8500 is past start plus duration, 6000 + 2000 = 8000, and the position stays at 6000.
    assertEquals(6000, player.getCurrentPosition());
  }

  @Test
  public void stopServiceBroadcastEndsTheService() {
    play(LESSON);

    send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));

    // isStoppedBySelf shows that the service called stopSelf itself.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
