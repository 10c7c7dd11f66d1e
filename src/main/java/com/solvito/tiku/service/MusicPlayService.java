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

public class MusicPlayService extends Service {
	private Thread workThread;
	private MediaPlayer player;
	private boolean isPause;
	private volatile boolean isLooper;
	private volatile boolean needUpdate;
	private InnerReceiver receiver;
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	public void play(boolean newmedia) {
		if (isPause && !newmedia) {
			player.start();

		} else {
			try {
				player.reset();
				if(currentPath.equals("")){
					return;
				}
				currentPrecent = 0;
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
		int tt = totalDuration * currentPrecent/100;
		int tt1 = totalDuration;
		if(isFromAnaly){
			tt = (totalDuration+startMills) * currentPrecent/100;
			tt1 = totalDuration +startMills;
		}
		
		// Local files can seek anywhere; streams only within the buffered part
		if(!currentPath.contains("http")){
			tt = tt1;
		}
		if(time <0 || time >= tt1 || time >=tt){
			return;
		}
		player.seekTo(time);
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
						"com.solvito.WNKzyyaoshi.tiku.action.PLAY_STATE");
				sendIntent.putExtra("playState", 4);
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
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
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
				Intent sendIntent = new Intent("com.solvito.WNKzyyaoshi.tiku.action.PLAY_STATE");
				sendIntent.putExtra("playState", 1);
				if(!isFromAnaly){
					sendIntent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(sendIntent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;
				Intent intent = new Intent("com.solvito.WNKzyyaoshi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					while (needUpdate && player.isPlaying()) {
						Intent intent_progress = new Intent(
								"com.solvito.WNKzyyaoshi.tiku.action.PLAY_UPDATE_PROGRESS");
						intent_progress.putExtra("currentProgress",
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
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.PAUSE");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.STOP");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.PLAY");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.SEEKTO");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.PLAY_STOP_SERVICE");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.ACTIVITY_STARTED");
		intentFilter.addAction("com.solvito.WNKzyyaoshi.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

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
			if ("com.solvito.WNKzyyaoshi.tiku.action.PLAY".equals(action)) {
				boolean b = intent.getBooleanExtra("newmedia", true);
				if(b){
					player.reset();
				}
				if(b){
					currentPath = intent.getStringExtra("newmediapath");
					 isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					 if(isFromAnaly){
						 currentPath = intent.getStringExtra("newmediapath");
						 totalDuration = intent.getIntExtra("playduration", 0);
						 startMills = intent.getIntExtra("playstartmills",0);
					 }
					 
				}
				
				play(b);
				
				
			} else if ("com.solvito.WNKzyyaoshi.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WNKzyyaoshi.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKzyyaoshi.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKzyyaoshi.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
