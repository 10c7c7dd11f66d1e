package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.wantiku.R;

/**
 * The alarm screen, opened with Hour, Minute and State. Its button ends the looping ringtone and
 * the vibration that AlarmReceiver started (a notification's State may be stale), and closes.
 */
public class AlarmWelecome extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_welecome);
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d",
				getIntent().getIntExtra("Hour", 0), getIntent().getIntExtra("Minute", 0)));
		findViewById(R.id.alarm_close).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (ExamApplication.mediaPlayer != null)
				{
					ExamApplication.mediaPlayer.release();
					ExamApplication.mediaPlayer = null;
				}
				ExamApplication.mVibrator.cancel();
				finish();
			}
		});
	}
}
