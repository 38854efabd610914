/*
 * Java wrapper over native libraries for login, connecting by RTMP URL or by device token and
 * tracker address, pushing byte data, and opening and seeking VOD. Construction first loads the
 * three libraries once per process, then binds an EventHandler to a looper. Native code calls the
 * static postEventFromNative with a weak reference; it forwards the event code and message to that
 * handler, which calls the registered OnInfoListener on the looper thread. Both connect calls
 * share the mLyyFD array, whose second slot forms the play path, and a successful openVod stores a
 * VOD path.
 */
package com.norletor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvavel.annotations.AccessedByNative;
import com.fenvavel.annotations.CalledByNative;

import java.lang.ref.WeakReference;

public final class lyyapi {
    private final static String TAG = lyyapi.class.getSimpleName();
    /**
     * Prefix for getLyyPlayPath: with mLyyFD[1] equal to 7 the path is lyy:7.
     */
    private final static String LYY_URL = "lyy:";
    private final static String LYY_VOD = "lyy://vod";

    /**
     * Never written by the Java code here; marked for native access only.
     */
    @AccessedByNative
    private long mNativeLyy;
    @AccessedByNative
    private int mListenerContext;
    /**
     * Two-slot array handed to both connect calls and reused across connections; slot 1 stays 0
     * until something writes it.
     */
    private int[] mLyyFD = new int[2];
    private String mVodAddr = null;
    /**
     * Null only when neither the current thread's looper nor the main looper exists.
     */
    private EventHandler mEventHandler;
    /**
     * Read each time a message is handled, so a listener set later still receives events already
     * queued.
     */
    OnInfoListener mOnInfoListener;

    private static CmsLibLoader sLocalLibLoader = new CmsLibLoader() {
        @Override
        public void loadLibrary(String libName)
                throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    /**
     * Set only after all three loads succeed, so if one throws, the next call retries from the
     * first library.
     */
    private static volatile boolean mIsLibLoaded = false;

    /**
     * Loads the native libraries once per process using the given loader.
     */
    public static void loadLibrariesOnce(CmsLibLoader libLoader) {
        // Locking the class object serializes loading across every instance and thread.
        synchronized (lyyapi.class) {
            if (!mIsLibLoaded) {
                libLoader.loadLibrary("CloudService");
                libLoader.loadLibrary("SDK_topvdn");
                libLoader.loadLibrary("lingyangyun");
                mIsLibLoaded = true;
            }
        }
    }

    private static volatile boolean mIsNativeInitialized = false;

    private static void initNativeOnce() {
        synchronized (lyyapi.class) {
            if (!mIsNativeInitialized) {
                // Only flips the flag; no native call is made here.
                mIsNativeInitialized = true;
            }
        }
    }

    /**
     * Creates an instance that loads the native libraries with System.loadLibrary.
     */
    public lyyapi() {
        this(sLocalLibLoader);
    }

    /**
     * Creates an instance that loads the native libraries with the given loader.
     *
     * @param libLoader loader used to load the jni libraries
     */
    public lyyapi(CmsLibLoader libLoader) {
        initLyy(libLoader);
    }

    private void initLyy(CmsLibLoader libLoader) {
        // Libraries must be loaded before any native method of this class runs.
        loadLibrariesOnce(libLoader);
        initNativeOnce();

        Looper looper;
        // The handler runs on the creating thread's looper if it has one, else on the main looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    private native int lyy_start(String sUserToken, String sConfigString, byte[] apData);

    private native String lyy_get_debug_info();

    private native int lyy_conn_rtmp_cam(String sRtmpURL, int[] lyyFD);

    private native int lyy_conn_p2p_cam(String sDevToken, String sTrackIP, int iTrackPort, int[] lyyFD);

    private native void lyy_get_data(int fd);

    private native int lyy_push_data(byte[] b, int iLen);

    private native void lyy_disconn_cam();

    private native void lyy_stop();

    private native int lyy_vod_open(String sDiskInfo, String sDevToken, int st, int et, int playtime);

    private native int lyy_vod_seek(int seekTime);

    public native void cmsMSendWifiInfo(String sWifiName, String sWifiPwd, byte bFlag,
                                        String sMode, int iTimeout, short iDelay);
    public int loginLyy(String sUserToken,String sConfigString,byte[] apData){
        return lyy_start(sUserToken,sConfigString,apData);
    }
    public int connRtmpCam(String sRtmpURL) {
        return lyy_conn_rtmp_cam(sRtmpURL,mLyyFD);
    }

    public int connP2PCam(String sDevToken, String sTrackIP, int iTrackPort) {
        return lyy_conn_p2p_cam(sDevToken,sTrackIP,iTrackPort,mLyyFD);
    }
    public String getLyyDebugInfo(){
        return lyy_get_debug_info();
    }
    public int lyyPushData(byte[] b){
        // Null or empty input returns -1 without reaching native code.
        if(b ==null || b.length==0)
            return -1;
        return lyy_push_data(b,b.length);
    }
    /**
     * iLen lets the caller push a prefix of the buffer; only null and empty arrays are rejected
     * with -1.
     */
    public int lyyPushData(byte[] b,int iLen){
        if(b ==null || b.length==0)
            return -1;
        return lyy_push_data(b,iLen);
    }

    public void lyyDisConn() {
        lyy_disconn_cam();
    }

    public void lyyStop(){
        lyy_stop();
    }

    public int openVod(String sDiskInfo, String sDevToken, int st, int et, int playtime) {
        int ret = lyy_vod_open(sDiskInfo,sDevToken,st,et,playtime);
        // A nonzero result clears any earlier path, so getLyyVodPath returns null after a failed
        // open.
        mVodAddr = (ret == 0)?LYY_VOD+"_"+st+"_"+et:null;
        return ret;
    }

    public int seekVod(int seekTime) {
        return lyy_vod_seek(seekTime);
    }
    public String getLyyVodPath(){
        return mVodAddr;
    }
    public String getLyyPlayPath(){
        return LYY_URL+mLyyFD[1];
    }

    public void setOnInfoListener(OnInfoListener l){
        mOnInfoListener = l;
    }
    public interface OnInfoListener {
        boolean onInfo(int type,String sMsg);
    }
    /**
     * Static and holding only a weak reference, so queued messages do not keep the wrapper alive.
     */
    private static class EventHandler extends Handler {
        private WeakReference<lyyapi> mWeakLyy;

        public EventHandler(lyyapi lyy, Looper looper) {
            super(looper);
            mWeakLyy = new WeakReference<lyyapi>(lyy);
        }

        public void handleMessage(Message msg) {
            try {
                if(mWeakLyy == null){
                    return;
                }
                lyyapi lyyInst = mWeakLyy.get();
                if (null != lyyInst && (null != lyyInst.mOnInfoListener)) {
                    // msg.obj is never null here because postEventFromNative replaces a null
                    // message with an empty string.
                    lyyInst.mOnInfoListener.onInfo(msg.what,msg.obj.toString());
                }
            }catch (Exception e){
                // Exceptions thrown by the listener are printed and swallowed, so the looper keeps
                // running.
                e.printStackTrace();
            }
        }
    }
    /*
     * Called from native code when an event happens. The event is posted
     * through the EventHandler unless the instance behind the weak reference
     * is gone.
     */
    @CalledByNative
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, String strMsg) {
        try{
            // A null or cleared reference drops the event; a wrong type throws ClassCastException,
            // caught below.
            lyyapi lyy = (weakThiz == null ? null
                    : (lyyapi) ((WeakReference<?>) weakThiz).get());
            if (null == lyy) {
                return;
            }
            // Only the event code and message are forwarded; arg1 and arg2 are discarded.
            Message msg = new Message();
            msg.what = what;
            msg.obj = (strMsg == null)?"":strMsg;
            // Enqueues the message; the listener runs later on the handler's looper thread, not on
            // the native caller's thread.
            lyy.mEventHandler.sendMessage(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
