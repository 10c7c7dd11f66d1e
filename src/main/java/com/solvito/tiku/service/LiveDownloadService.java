/*
 * Keeps recorded-playback downloads running in a background service and mirrors each download's
 * state into the local database and into a broadcast. On creation it gets the downloader, restarts
 * entries left in the start, begin, wait or deny state, and registers a receiver for add, delete,
 * begin, stop and list-refresh actions. Receiver actions call into the downloader. Downloader
 * callbacks write the matching status into the stored record and then call notifyData, which
 * copies the downloader's whole list into a serializable list and broadcasts it with a rising
 * index.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
    private IntentFilter filter;
    private VodDownLoader mVodDownLoader;
    private static final String TAG = "DownloadService";
    private DatabaseUtil baseUtil ;
    /**
     * Static, so the counter is shared by every instance in the process and keeps rising across
     * service restarts rather than starting again from zero.
     */
    private static int index = 0;
    private static final int DURTIME = 2000;
    //当前点播ID
    private String currentVodId;
    
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private LiveReceiver receiver;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Each download callback reads the record stored under the download id, changes its status
        // text and writes it back through this helper.
        baseUtil = new DatabaseUtil(LiveDownloadService.this);
        
        ChatResource.initChatResource(this);

        // The service passes itself as the download listener, which is how the onDL callbacks
        // below reach it.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        mVodDownLoader.setAutoDownloadNext(true);
        
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for(int i=0;i<downloadList.size() ;i++){
        	// Only entries in one of these four states are restarted by id when the service is
        	// created; entries in any other state are left untouched.
        	if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() || 
        			downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
        			downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() ||
        			downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()){
        		mVodDownLoader.download(downloadList.get(i).getDownLoadId());
        	}
        }
        
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction(GlobalConsts.ACTION_LIVE_ADD);
        filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
        filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
        filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
        filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);
        // From API 33 the not-exported flag is passed so that only this app's own broadcasts reach
        // the receiver; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // The status is stored as the text of the downloader's numeric status value, together with
        // the local file path.
        vodBean.status = VodDownLoadStatus.FINISH.getStatus()+"";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean, downLoadId);
        // Code 5 is the only value for which notifyData also logs the nickname of every queued
        // entry.
        notifyData(5);
        Log.v("LiveLoad","vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }
    @Override
    public void onDLPosition(String downLoadId, int pos) {
       
    	// pos itself is not used; every position update rebroadcasts the whole list, and receivers
    	// read each entry's percent from that list.
    	notifyData(6);
    }
    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Written as the literal text "100", unlike the other callbacks, which take their status
        // from the downloader's status values.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }
    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus()+"";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }
    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A record whose status text is empty is left as it is, and no broadcast is sent for it.
        if(!"".equals(vodBean.status)){
            vodBean.status = VodDownLoadStatus.STOP.getStatus()+"";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }
    @Override
    public void onDLError(String downLoadId, int error) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus()+"";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }
    @Override
    public void onDestroy() {
        // The receiver is unregistered before the downloader is released, so no later action can
        // call the released downloader.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }
    //下载回放
    private void download(String vodId) {
        // Automatic continuation to the next queued item is turned on again before every add
        // request.
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (LiveDownloadService.this) {
            // The return code picks the toast: 1 already queued, 3 storage card error, 4 target
            // missing, 5 empty argument, 6 empty download address; any other code shows nothing.
            int ret = mVodDownLoader.download(vodId);
            switch (ret) {
            case 1:
            	Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中", DURTIME).show();
                break;
            case 3:
            	Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
                break;
            case 4:
            	Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
                break;
            case 5:
            	Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME).show();
                break;
            case 6:
            	Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME).show();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 
     * 功能:通知数据发生变化
     * 参数:转发目标
     * 返回值:无
     */
    private void notifyData(int who){ //1-10: delete,begin,stop,notifylist,finish,position,prepare,start,stop,error
    	// The list is rebuilt on every call, so each broadcast carries the full current state in
    	// the downloader's order, not just the entry that changed.
    	List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
    	Intent intent = null;
        // 序列化数据
    	 List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
    	 if(who == 5){
    		 Log.v("LiveLoad", "downloadList : "+downloadList.size());
	    	 for(int j = 0;j < downloadList.size();j++){
	    		 Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(j).getNickName());
	    	 }
    	 }
         for(int i=0;i<downloadList.size();i++){
        	 VodDownEntity entity = new VodDownEntity();
        	 // Only status, subject, percent, id and length are copied, so receivers see just
        	 // these five fields.
        	 entity.getnStatus = downloadList.get(i).getnStatus();
        	 entity.getVodSubject = downloadList.get(i).getVodSubject();
        	 entity.getnPercent = downloadList.get(i).getnPercent();
        	 entity.getDownloadId = downloadList.get(i).getDownLoadId();
        	 entity.getnLength = downloadList.get(i).getnLength();
        	 downlist.add(entity);
         }
         // Intent携带数据
         intent=new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
         // The cast works because ArrayList is Serializable; the receiver gets the list back under
         // the "vodentity" key.
         intent.putExtra("vodentity",(Serializable)downlist);
         // Post-increment, so the first broadcast carries 0 and each later one carries the next
         // number.
         intent.putExtra("index", index++);
         sendBroadcast(intent);
    }
    

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    //监听广播接收者
    protected class LiveReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: "+action);
            // Add goes through download(), which shows toasts for failure codes; begin calls the
            // downloader directly, with no toast and without re-enabling auto-next.
            if (GlobalConsts.ACTION_LIVE_ADD.equals(action)){//添加下载
            	String vodId = intent.getStringExtra("vodId");
        		download(vodId);
            }else if(GlobalConsts.ACTION_LIVE_DELETE.equals(action)){//删除下载
            	// Delete takes a list of ids under "vodlist" and broadcasts the list that remains
            	// afterwards.
            	mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
            	notifyData(1);
            }else if(GlobalConsts.ACTION_LIVE_BEGIN.equals(action)){//开始下载
            	mVodDownLoader.download(intent.getStringExtra("vodId"));
            	notifyData(2);
            }else if(GlobalConsts.ACTION_LIVE_STOP.equals(action)){//暂停下载
            	mVodDownLoader.stop(intent.getStringExtra("vodId"));
            	notifyData(3);
            }else if(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)){
            	// A refresh request changes nothing and just rebroadcasts the current list.
            	notifyData(4);
            }
        }
    }

}
