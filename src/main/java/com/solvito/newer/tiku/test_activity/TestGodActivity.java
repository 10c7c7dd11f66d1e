package com.solvito.newer.tiku.test_activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvito.wantiku.R;

/** The bless screen that the bless reminder opens. */
public class TestGodActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_god);
	}
}
