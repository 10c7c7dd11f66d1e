package com.solvito.newer.tiku.live_activity;

import android.app.Activity;

/** The live lesson screen that the live notification opens, with "liveinfo". */
public class PlayerLiveActivity extends Activity
{
}
