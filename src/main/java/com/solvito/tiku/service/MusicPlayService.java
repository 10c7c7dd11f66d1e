/*
 * Plays one audio source at a time in a background service that is driven by broadcasts and
 * reports its state back by broadcast. The receiver sets the path and, for the analysis case, a
 * given duration and start offset, and then calls play. Paths containing "http" are prepared
 * asynchronously and started in onPrepared; any other path is prepared and started at once. A
 * worker thread broadcasts the position every second while playing and otherwise waits on its own
 * monitor; play, seekTo, onPrepared and onDestroy notify it. The last buffering percent limits how
 * far seekTo may go in a stream.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {
	private Thread workThread;
	private MediaPlayer player;
	/**
	 * Set only when pause() paused a playing player; play(false) then resumes from the same point
	 * instead of reloading.
	 */
	private boolean isPause;
	/**
	 * Volatile because the worker thread reads both flags while the main thread writes them.
	 */
	private volatile boolean isLooper;
	private volatile boolean needUpdate;
	private InnerReceiver receiver;
	/**
	 * Last buffering percent, from 0 to 100, reset to 0 whenever a new source is loaded.
	 */
	private int currentPercent = 0;
	private String currentPath = "";
	/**
	 * Milliseconds, taken from the player after preparing in the normal case or from the intent in
	 * the analysis case.
	 */
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	public void play(boolean newmedia) {
		if (isPause && !newmedia) {
			player.start();

		} else {
			try {
				// Reset returns the player to idle, which setDataSource needs; with an empty path
				// the method returns here before isPause is cleared and before the worker is
				// woken.
				player.reset();
				if(currentPath.equals("")){
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if(currentPath.contains("http")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;

		// The worker waits on itself (this inside run is the thread object), so notifying on
		// workThread is what wakes it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Example: totalDuration 200000 ms at 50% gives buffered 100000, so a seek to 120000 is
		// ignored; in analysis mode 60000 plus a 30000 offset gives total 90000, and 40% of that
		// is 36000.
		int buffered = totalDuration * currentPercent/100;
		int total = totalDuration;
		if(isFromAnaly){
			buffered = (totalDuration+startMills) * currentPercent/100;
			total = totalDuration +startMills;
		}
		
		// Local files can seek anywhere; streams only within the buffered part
		if(!currentPath.contains("http")){
			buffered = total;
		}
		// Out-of-range targets are dropped silently, and a target equal to total is rejected too.
		if(time <0 || time >= total || time >=buffered){
			return;
		}
		player.seekTo(time);
		// Seeking while paused also resumes playback and wakes the worker.
		if (isPause) {
			player.start();
			isPause = false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {

				Intent sendIntent = new Intent(
						GlobalConsts.ACTION_PLAY_STATE);
				sendIntent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(sendIntent);

			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				default:
					break;

				}
				// Returning false means the player also calls the completion listener, so an error
				// is reported as STATE_OVER.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode playback jumps to the given offset and keeps the duration from
				// the intent, so no duration extra is broadcast.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}
				
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent sendIntent = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				sendIntent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly){
					sendIntent.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				}
				sendBroadcast(sendIntent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffered limit and forwarded as the secondary progress
				// value.
				currentPercent = percent;
				Intent intent = new Intent(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Sends a position broadcast once a second for as long as updates are wanted
					// and the player is actually playing.
					while (needUpdate && player.isPlaying()) {
						Intent intent_progress = new Intent(
								GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent_progress.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS,
								player.getCurrentPosition());
						sendBroadcast(intent_progress);

						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Sleep until playback resumes or the service is destroyed, unless either came
					// before the lock
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GlobalConsts.ACTION_PAUSE);
		intentFilter.addAction(GlobalConsts.ACTION_STOP);
		intentFilter.addAction(GlobalConsts.ACTION_PLAY);
		intentFilter.addAction(GlobalConsts.ACTION_SEEKTO);
		intentFilter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		intentFilter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		intentFilter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The flags are cleared before the notify, so the woken worker finds isLooper false and
		// its loop ends.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {
				// The extra defaults to true, so a play intent without it loads the path again
				// instead of resuming.
				boolean newmedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if(newmedia){
					player.reset();
				}
				if(newmedia){
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					 // isFromAnaly is reset with every new source; outside analysis mode the old
					 // totalDuration stays until onPrepared replaces it.
					 isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					 if(isFromAnaly){
						 currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						 totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						 startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS,0);
					 }
					 
				}
				
				play(newmedia);
				
				
			} else if (GlobalConsts.ACTION_PAUSE.equals(action)) {
				pause();
			} else if (GlobalConsts.ACTION_STOP.equals(action)) {
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO.equals(action)) {
				int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			} else if (GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {
				// Progress updates stop before stopSelf; the rest of the shutdown happens in
				// onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
