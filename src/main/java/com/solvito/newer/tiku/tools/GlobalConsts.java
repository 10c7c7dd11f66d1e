/*
 * Holds shared constants: int codes for play states and play modes, the action strings that
 * broadcasts are sent and matched under, and the key names for intent extras. Senders and
 * receivers must use the same constant, because Android matches actions and looks up extras by
 * exact string, so editing one value cuts off any code still using the old text.
 */
package com.solvito.newer.tiku.tools;

/**
 * 全局常量
 */
public class GlobalConsts{

    /**
     * Play states run from 1 to 4, so a value of 0 matches none of them.
     */
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_OTHERS = 3;
    public static final int STATE_OVER = 4;

    /**
     * Play modes count from 0, so modes 1 and 2 share numbers with STATE_PLAYING and STATE_PAUSE,
     * and a mode must never be compared against a state constant.
     */
    public static final int PLAY_MODE_LOOP = 0;//列表循环播放
    public static final int PLAY_MODE_RAND = 1;//随机播放
    public static final int PLAY_MODE_single = 2;//单曲播放
    



    /**
     * Each action must stay unique, since a receiver registered for one string also gets any other
     * broadcast that uses the same text.
     */
    public static final String ACTION_ACTIVITY_STARTED = "com.solvito.WNKzyyaoshi.tiku.action.ACTIVITY_STARTED";//Activity 启动
    public static final String ACTION_ACTIVITY_STOP = "com.solvito.WNKzyyaoshi.tiku.action.ACTIVITY_STOP";//Activity 关闭
    public static final String ACTION_PLAY = "com.solvito.WNKzyyaoshi.tiku.action.PLAY";
    public static final String ACTION_STOP = "com.solvito.WNKzyyaoshi.tiku.action.STOP";
    public static final String ACTION_PAUSE = "com.solvito.WNKzyyaoshi.tiku.action.PAUSE";
    public static final String ACTION_STOP_SERVICE = "com.solvito.WNKzyyaoshi.tiku.action.PLAY_STOP_SERVICE";//关闭播放服务
    public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.WNKzyyaoshi.tiku.action.CURRENT_MUSIC_CHANGED";
    public static final String ACTION_PLAY_STATE = "com.solvito.WNKzyyaoshi.tiku.action.PLAY_STATE";//返回播放状态
    public static final String ACTION_UPDATE_PROGRESS = "com.solvito.WNKzyyaoshi.tiku.action.PLAY_UPDATE_PROGRESS";//更新播放进度信息
    public static final String ACTION_SEEKTO = "com.solvito.WNKzyyaoshi.tiku.action.SEEKTO";
    public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.WNKzyyaoshi.tiku.chapter.folder.notifyKJlist";
    public static final String ACTION_LIVE = "com.solvito.WNKzyyaoshi.tiku.live.live";
    public static final String ACTION_LIVE_ADD = "com.solvito.WNKzyyaoshi.tiku.live.vod.add";
    public static final String ACTION_LIVE_DELETE = "com.solvito.WNKzyyaoshi.tiku.live.vod.delete";
    public static final String ACTION_LIVE_STOP = "com.solvito.WNKzyyaoshi.tiku.live.vod.stop";
    public static final String ACTION_LIVE_BEGIN = "com.solvito.WNKzyyaoshi.tiku.live.vod.begin";
    public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.WNKzyyaoshi.tiku.live.vod.notifyWTKlist";
    public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.WNKzyyaoshi.tiku.live.vod.notifylist.service";
    /**
     * AlarmReceiver broadcasts this action with a serialized "MoKaoInfo" extra when the stored
     * begin time equals the current second.
     */
    public static final String ACTION_MoKao_Match = "com.solvito.WNKzyyaoshi.tiku.MoKao_Match";

    
    /**
     * Extra keys are short plain names without a package prefix, so two features putting the same
     * key into one intent would overwrite each other.
     */
    public static final String EXTRA_NEW_MEDIA = "newmedia";
    public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
    
    public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
    public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
    public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
    public static final String EXTRA_PLAY_DURATION = "playduration";

    public static final String EXTRA_PLAY_MODE = "playMode";
    public static final String EXTRA_PLAY_STATE = "playState";
    
    public static final String EXTRA_FROM_ANALY = "fromanaly";


}
