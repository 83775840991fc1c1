/*
 * Streams the phone camera and microphone to a server over a recording channel that the server
 * grants. The flow runs as follows: connect with saved or typed-in details, log in, receive the
 * list of recordable channels and a key, ask the server to open the chosen channel, and start a
 * muxer with video and audio encoders once it confirms. Encoder callbacks stamp each frame with
 * channel and time and append it to a shared list under that list's monitor. A background sender
 * thread waits on the list, sends its packets through the packet source and then clears it.
 * Network callbacks post their UI work to a handler; a network error while recording schedules a
 * reconnect, which reopens the channel and reuses the running muxer.
 */
package com.telvonia.witness;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.encoder.fshAudioEncoder;
import com.telvonia.encoder.fshEncoder;
import com.telvonia.encoder.fshMuxer;
import com.telvonia.encoder.fshVideoEncoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import kr.co.mfocus.lib.DeviceInfo;
import kr.co.mfocus.lib.EventItem_Ex;
import kr.co.mfocus.lib.codec.error.mFocusError;
import kr.co.mfocus.lib.network.NetCore;
import kr.co.mfocus.lib.source.AudioPacket;
import kr.co.mfocus.lib.source.POSPacket;
import kr.co.mfocus.lib.source.PacketSource;
import kr.co.mfocus.lib.source.PacketSource_Listener;
import kr.co.mfocus.lib.source.VideoPacket;

/**
 * The lifecycle order matters. onCreateView builds the views, restores settings, connects and
 * starts the sender thread. onPause stops any recording. onDestroyView stops the sender and
 * disconnects. onDestroy releases the sound player and the clock timer.
 */
public class Preview_Fragment extends Fragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "Preview_Fragment";

    /**
     * Key received in recvPortableChMsk and saved under "UUID". It is sent with channel setup and
     * metadata requests. While it is empty, recvLogin asks for the channel list again, and
     * onStopped sends no unset request.
     */
    private String UUID_Key = "";
    /**
     * Zero-based channel number, or -1 for none. The screen shows it plus one, and it is saved
     * under "LASTCH".
     */
    private int mRecCh = -1;
    /**
     * Channels from the last list reply, in the server's order. An entry stays -1 where the mask
     * value was negative; setRecordingCh steps through this array.
     */
    private int[] mRecableCh = null;
    /**
     * Count from the last list reply; setRecordingCh does nothing while it is below 1.
     */
    private  int mTotalChCnt = 0;
    /**
     * Set when the server confirms a channel with onOff 1. recvPortableRecSetup reads it to decide
     * what an onOff 0 reply means.
     */
    private boolean mRecSetupOk = false;

    /**
     * Sent as the channel count in the login request.
     */
    private int MAX_CH = 16;
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private PacketSource mSource;

    /**
     * Queue shared by the encoder callbacks, which add to it, and the sender thread, which drains
     * it. Its own monitor guards it and carries the wait/notify signals; stopSendThread sets it to
     * null.
     */
    public ArrayList<PortableTransPacket> Send_Video_List;
    /**
     * Gates the record button. It becomes true when a non-empty channel list arrives, or in
     * recvLogin when a reconnect already knows its key and channel; it is cleared on any network
     * error.
     */
    private boolean bSetupOk = false;

    private Thread dataSendThread = null;
    /**
     * Loop flag of the sender thread, checked again after every wait and every packet so that
     * stopSendThread can end a pass early.
     */
    private boolean bRunDataSendThread = false;
    /**
     * Starts true. While true, the encoder callbacks queue nothing and the sender thread empties
     * the list without sending. startRecording clears it; stopRecording and recvError set it.
     */
    private boolean mbPause = true;
    private boolean isChanegeOrient = false;
    private boolean isPortrate = false;
    /**
     * Toggled by the audio button. When false, onAFrame drops audio data and the sender skips
     * audio packets.
     */
    private boolean mbAudioSend = false;
    private boolean mbFlashOn = false;

    // for camera preview display
    private CamGLView mCamView;
    private ImageButton mCamFlipBtn, mAudioRecBtn, mRecBtn, mSetupBtn, mCamFlash;
    private Button mResolBtn, mResolBtn_480p, mResolBtn_240p, mResolBtn_720p, mResolBtn_1080p;

    private ImageButton mInstruct;
    // recording
    private fshMuxer mMuxer;

    private ImageView recStatusImg = null;
    private TextView textRecStatus = null;
    private TextView textAddr = null;
    private TextView textIp = null;
    private TextView textCh = null;
    private TextView textDate = null;
    private TextView textTime = null;

    private PopupWindow popupWindow = null;
    private PopupWindow popupInstruction = null;
    private LayoutInflater mInflater;

    /**
     * Loaded from "AUTO_REC". When true, a channel list reply opens the channel at once without
     * waiting for the record button.
     */
    private boolean mbAutoRec = false;
    /**
     * Loaded from "SAVE_REC_SET". When false, the fps and resolution saved are the defaults 15 and
     * 480 rather than the current choice.
     */
    private boolean mbSaveRecSetting = false;
    /**
     * True until the first connection attempt fails, so only that first failure opens the setup
     * page.
     */
    private boolean mbFirstConnect = false;

    /**
     * Set by recvConnect on success. The setup page's OK button disconnects first when it is true.
     */
    private boolean mbConnected = false;
    private Progress_Dlg mProgressDlg = null;

    /**
     * True between a successful startRecording and stopRecording. recvError checks it to decide
     * between reconnecting and showing the setup page.
     */
    private boolean mbRecording = false;
    private String mGPSAddr = "";
    private GPSInfo mGPSInfo = null;

    /**
     * Created in onCreateView and cancelled in onDestroy. Start_TimerMethod schedules the clock
     * task on it.
     */
    private Timer timer;
    /**
     * Encode size, 720x480 until setResol or a resolution button changes it.
     */
    private int mEncWidth = 720;
    private int mEncHeight = 480;
    /**
     * Capture interval handed to the camera view. setFPS derives it from mTransFps.
     */
    private int mCaptureInterval = 15;
    /**
     * Frame rate written into each video packet and saved as "LAST_FPS".
     */
    private int mTransFps = 15;
    /**
     * Interval before an fps button press; comparing it with the new one sets mbChangedFps.
     */
    private int tmpCaptureInterval = 0;
    /**
     * Set when an fps choice changes the interval. The next record press restarts the preview with
     * the new interval and then clears it.
     */
    private boolean mbChangedFps = false;

    private Button mFpsBtn;
    private Button mFpsBtn_30, mFpsBtn_25, mFpsBtn_15, mFpsBtn_5;
    private LinearLayout mResolLayout = null;
    private LinearLayout mSelChlLayout = null;
    private LinearLayout mFpsLayout = null;

    private TextView mTextRecCh = null;
    private ImageButton mRecMinusBtn = null;
    private ImageButton mRecPlusBtn = null;
    private Button mSetChOk = null;
    private Button mSetChCancel = null;

    /**
     * Camera id passed to the camera view; the flip button switches it between 0 and 1.
     */
    private int mCameraFacing = 0;
    /**
     * True below API 21. setNTSC_PAL then hides the 1080p, 720p, 30 fps and 25 fps buttons and
     * shifts the remaining ones down.
     */
    private boolean mbLowspec = false;

    private Handler mUIHandler;
    private MediaActionSound mSound = null;

    /**
     * mbStarting and mbStoping cover the one-second window after a record press, and
     * mbCamReSetting the window after a flip or flash change. While any of them is set, those
     * three buttons are ignored.
     */
    private boolean mbStarting = false;
    private boolean mbStoping = false;
    private boolean mbCamReSetting = false;

    /**
     * Stage of the channel exchange with the server. recvPortableRecSetup reads it to interpret
     * onOff 0 replies.
     */
    private int mAppStatus = App_Status.eState_IDLE;
    /**
     * Chosen by setNTSC_PAL from the country code. False switches the labels and values to 576/288
     * lines and 25/20 fps.
     */
    private boolean mbNTSC = true;
    /**
     * A new instance starts with true. Any later onCreateView on the same instance restores the
     * camera id and flash state from the camera view instead of resetting them.
     */
    private boolean mbAppStart = true;
    /**
     * Cleared when a new recording starts and set after the first video packet is sent. Audio
     * waits for it so that the stream opens with video.
     */
    private boolean mbFirstVideosend = false;
    /**
     * Limits the network toast to one per connection attempt; recvConnect sets it back to true.
     */
    private boolean mbFirstNetErr = true;
    private int reTrycon = 0;
    private View rootView = null;

    protected CheckBox checkAutoRec;
    protected EditText editIP;
    protected EditText editPort;
    protected EditText editID;
    protected EditText editPW;
    protected CheckBox checkSaveRecSetting;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first because every findViewById and helper below reads from rootView.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The clock's timer lives from here to onDestroy, which cancels it.
        timer = new Timer();
        mCamView = rootView.findViewById(R.id.cameraview);
        // Starts the camera view at the default encode size; setNTSC_PAL may change mEncWidth and
        // mEncHeight later.
        mCamView.setVideoSize(mEncWidth, mEncHeight);

        mInflater = inflater;
        mResolBtn = rootView.findViewById(R.id.resol_button);
        mResolBtn.setOnClickListener(mOnClickListener);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mbLowspec = false;
        }
        else{
            mbLowspec = true;
        }

        mInstruct = rootView.findViewById(R.id.instruct_btn);
        mInstruct.setOnClickListener(mOnClickListener);

        mCamFlipBtn = rootView.findViewById(R.id.camera_flip);
        mCamFlipBtn.setOnClickListener(mOnClickListener);

        mCamFlash = rootView.findViewById(R.id.camera_flash);
        mCamFlash.setOnClickListener(mOnClickListener);
        // Opens the default camera only to read its flash modes, and releases it before the camera
        // view uses the camera. With no modes listed, the flash button is hidden.
        Camera cam = Camera.open();
        List<String> flashmod = cam.getParameters().getSupportedFlashModes();
        if(flashmod == null || flashmod.size() == 0){
            mCamFlash.setVisibility(View.INVISIBLE);
        }
        cam.release();
        mCameraFacing = 0;

        mCamFlash.setSelected(false);

        // Only on the same instance's later view creations: keeps the lens and flash the user had
        // instead of resetting them.
        if(!mbAppStart){
            mCameraFacing = mCamView.getCameraId();
            mCamView.setCameraId(mCameraFacing);
            mbFlashOn = mCamView.getCamFlashStatus();
            mCamFlash.setSelected(mbFlashOn);
        }
        mbAppStart = false;

        mAudioRecBtn = rootView.findViewById(R.id.audio_rec);
        mAudioRecBtn.setOnClickListener(mOnClickListener);
        mAudioRecBtn.setSelected(false);

        mRecBtn = rootView.findViewById(R.id.record_button);
        mRecBtn.setOnClickListener(mOnClickListener);
        mRecBtn.setEnabled(false);
        mRecBtn.setSoundEffectsEnabled(true);

        mSetupBtn = rootView.findViewById(R.id.setup_button);
        mSetupBtn.setOnClickListener(mOnClickListener);

        textRecStatus = rootView.findViewById(R.id.text_rec_status);
        textRecStatus.setText(getResources().getString(R.string.scr_rec_status_no_rec));

        recStatusImg = rootView.findViewById(R.id.ico_rec_status);

        textAddr = rootView.findViewById(R.id.title_address);
        textIp = rootView.findViewById(R.id.title_ip);
        textCh = rootView.findViewById(R.id.title_ch);
        textDate = rootView.findViewById(R.id.title_date);
        textTime = rootView.findViewById(R.id.title_time);

        // The listener gets location updates and geocoded addresses; onGetAddress fills the
        // address label and mGPSAddr.
        mGPSInfo = new GPSInfo(getActivity().getApplicationContext(), mGPSListener);

        mTextRecCh = rootView.findViewById(R.id.textrec_ch);
        // Shows "<label> 1". setRecordingCh and bt_chok parse the number after the first space, so
        // the label must keep the "<text> <number>" form.
        mTextRecCh.setText(String.format("%s %d", getResources().getString(R.string.set_chanel), 1));

        mRecMinusBtn = rootView.findViewById(R.id.ch_minus);
        mRecMinusBtn.setOnClickListener(mOnClickListener);
        mRecPlusBtn = rootView.findViewById(R.id.ch_plus);
        mRecPlusBtn.setOnClickListener(mOnClickListener);

        mSetChOk = rootView.findViewById(R.id.bt_chok);
        mSetChOk.setOnClickListener(mOnClickListener);
        mSetChCancel = rootView.findViewById(R.id.bt_chclear);
        mSetChCancel.setOnClickListener(mOnClickListener);

        mSelChlLayout = rootView.findViewById(R.id.sel_channel);
        mSelChlLayout.setVisibility(View.GONE);

        // シャッター音
        mSound = new MediaActionSound();

        // Preloads both sounds so that startRecording and the stop press play them without delay.
        mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        mSound.load(MediaActionSound.START_VIDEO_RECORDING);


        // GPSのON/OFF判定
        if(chkGpsService()){
            if(GetAddress_from_GPS()){
                Log.v(TAG, "GPS 주소 : " + mGPSAddr);
            }
            else{
                mGPSInfo.showSettingsAlert();
            }
        }

        // Must run before setCaptureInterval. It calls setFPS with the saved rate, which
        // recomputes mCaptureInterval; a saved 30 fps, for example, passes 16 here instead of the
        // field's initial 15.
        setNTSC_PAL(mGPSInfo.getContryCode());
        mCamView.setCaptureInterval(mCaptureInterval);
        // Created on the UI thread, before connect, because every network callback posts its UI
        // work through this handler.
        mUIHandler = new Handler();

        // Connects only when IP, port and ID are all saved. mbFirstConnect makes a failed first
        // attempt open the setup page; recvConnect later sets mbConnected true.
        if(getConnectInfo()){
            /* 저장된 정보로 접속 */
            connect(mDeviceInfo);
            mbConnected = false;
            mbFirstConnect = true;
            Log.v(TAG, "connect:"+mDeviceInfo.siteIP);
        }
        else {
            /* 설정 페이지 */
            openSetupPage();
        }

        // Starts whether or not a connection exists. The thread idles on the paused list until
        // recording starts.
        startSendThread();

        // The result is 1 (TYPE_WIFI), 0 (TYPE_MOBILE) or -1. Below 1 means not on Wi-Fi: 0 shows
        // the no-Wi-Fi message, and -1 the no-internet message.
        int wifi_lv = checkWifiConnected();
        if(wifi_lv < 1){
            View mToastlayout = mInflater.inflate(R.layout.toast_style, null);
            TextView msg = mToastlayout.findViewById(R.id.msg);
            Toast mToast = new  Toast(rootView.getContext().getApplicationContext());

            if(wifi_lv > -1) msg.setText(getResources().getString(R.string.msg_net_no_wifi));
            else msg.setText(getResources().getString(R.string.msg_net_no_internet));

            mToast.setGravity(Gravity.BOTTOM, 0, 0);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setView(mToastlayout);
            mToast.show();
        }

        return rootView;
    }

    /**
     * Checks Wi-Fi first and tries mobile only when Wi-Fi is not connected, so a phone with both
     * reports Wi-Fi.
     */
    private int checkWifiConnected(){
        int  retval = -1;
        ConnectivityManager connManager = (ConnectivityManager) rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected()) {
            retval = ConnectivityManager.TYPE_WIFI;
        }
        else{
            NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (m3G != null && m3G.isConnected()) {
                retval = ConnectivityManager.TYPE_MOBILE;
            }
        }
        return retval;
    }

    /**
     * Returns false and opens the "go to settings" dialog when the GPS provider is off, so callers
     * need not warn again.
     */
    private boolean chkGpsService() {
        LocationManager locMgr = (LocationManager)rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
		
		if ( locMgr.isProviderEnabled( LocationManager.GPS_PROVIDER) ) {
		
			return true ;
        }
        else{
            alertCheckGPS();
            return false ;
        }
    }

    /* GPS 서비스 상태 경고창 */
    private void alertCheckGPS() {
        // The dialog cannot be dismissed by back or outside touch. OK opens the system location
        // settings, and Cancel just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getResources().getString(R.string.msg_disabled_gps);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        moveConfigGPS();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /* GPS 서비스 설정 유도 */
    private void moveConfigGPS() {
        Intent gpsOptionsIntent = new  Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    /**
     * Returns true when GPSInfo already has a location, and starts an address lookup for it. The
     * address arrives in mGPSListener.onGetAddress, not in the return value.
     */
    private boolean GetAddress_from_GPS() {
        if ( mGPSInfo.isGetLocation() ) {
            double latitude = mGPSInfo.getLatitude();
            double longitude = mGPSInfo.getLongitude();
            mGPSInfo.getAddress(latitude, longitude);

            return true;
        }
        return false;
    }

    /**
     * Fills mDeviceInfo from "pref". The result is true only when IP, PORT and ID are all
     * non-empty; PW may be missing. The last channel and key are loaded in any case.
     */
    private boolean getConnectInfo(){
        boolean isFullInfo = false;
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE); // key & value 값이 저장됨
        String str = pref.getString("IP", "");
        if (str.length() > 0) {
            mDeviceInfo.siteIP = str;
            isFullInfo = true;
        }

        str = pref.getString("PORT", "");
        if (str.length() > 0) {
            mDeviceInfo.sitePort = Integer.parseInt(str);
        }
        else isFullInfo = false;

        str = pref.getString("ID", "");
        if (str.length() > 0) {
            mDeviceInfo.userID = str;
        }
        else isFullInfo = false;

        str = pref.getString("PW", "");
        if (str.length() > 0) {
            mDeviceInfo.userPW = str;
        }

        mRecCh = pref.getInt("LASTCH", -1);
        UUID_Key = pref.getString("UUID", "");

        return isFullInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) Log.v(TAG, "onResume:");
        // Resumes the camera view, which the encoders draw from.
        mCamView.onResume();
    }

    @Override
    public void onPause() {
        if (DEBUG) Log.v(TAG, "onPause:");
        // Stops recording before the camera view pauses, so the muxer and encoders are closed
        // while the view is still alive.
        stopRecording();
        mCamView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DEBUG) Log.v(TAG, "onStop:");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (DEBUG) Log.v(TAG, "onDestroyView:");
        // The sender thread is stopped before disconnecting, so it no longer calls into a source
        // that disConnect sets to null. disConnect also stops any recording.
        stopSendThread();
        disConnect();
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        if (DEBUG) Log.v(TAG, "onDestory:");
        // Releases the preloaded sounds; stopRecording, when reached through the record button,
        // needs mSound non-null, so this stays in the last lifecycle step.
        mSound.release();
        mSound = null;
        // Cancelling the Timer ends its thread, which would otherwise keep running after the
        // fragment is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        if (DEBUG) Log.v(TAG, "onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);
        // Wakes the sender thread's monitor before the views adjust to the new orientation.
        if(Send_Video_List != null && !Send_Video_List.isEmpty()) {
            synchronized (Send_Video_List) {
                Send_Video_List.notify();
            }
        }

        // Records the orientation and reapplies the encode size to the camera view. startRecording
        // clears isPortrate again before building encoders.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) //세로
        {
            isPortrate = true;
        }
        else {//가로의 경우
            isPortrate = false;
        }
        if (isPortrate) mCamView.setVideoSize(mEncWidth, mEncHeight);
        else mCamView.setVideoSize(mEncWidth, mEncHeight);
    }

    /* NTSC, PAL에 따른 옵션 설정 */
    private void setNTSC_PAL(String cntr){
        // These country codes select NTSC (480/240 lines, 30/25 fps); any other code selects PAL
        // (576/288 lines, 25/20 fps).
        if (cntr.equals("JP") || cntr.equals("KR")||cntr.equals("US")||cntr.equals("CA")||cntr.equals("SA")||cntr.equals("TW")){
            mbNTSC = true;
        }
        else {
            mbNTSC = false;
        }

        // The resolution and fps buttons are found here rather than in onCreateView, so this
        // method must run before any click can reach them.
        mResolBtn_1080p = rootView.findViewById(R.id.resol_1080p);
        mResolBtn_1080p.setOnClickListener(mOnClickListener);

        mResolBtn_720p = rootView.findViewById(R.id.resol_720p);
        mResolBtn_720p.setOnClickListener(mOnClickListener);

        mResolBtn_480p = rootView.findViewById(R.id.resol_480p);
        mResolBtn_480p.setOnClickListener(mOnClickListener);

        mResolBtn_240p = rootView.findViewById(R.id.resol_240p);
        mResolBtn_240p.setOnClickListener(mOnClickListener);

        mFpsBtn_30 = rootView.findViewById(R.id.fps_30);
        mFpsBtn_30.setOnClickListener(mOnClickListener);

        mFpsBtn_25 = rootView.findViewById(R.id.fps_25);
        mFpsBtn_25.setOnClickListener(mOnClickListener);

        mFpsBtn_15 = rootView.findViewById(R.id.fps_15);
        mFpsBtn_15.setOnClickListener(mOnClickListener);

        mFpsBtn_5 = rootView.findViewById(R.id.fps_5);
        mFpsBtn_5.setOnClickListener(mOnClickListener);

        //PAL 일 경우 Text 변경
        if (!mbNTSC) {
            mResolBtn_480p.setText("576p");
            mResolBtn_240p.setText("288p");
            mResolBtn.setText("576p");
            mFpsBtn_30.setText("25fps");
            mFpsBtn_25.setText("20fps");
        }

        mResolLayout = rootView.findViewById(R.id.sel_resol);
        mResolLayout.setVisibility(View.GONE);

        mFpsBtn = rootView.findViewById(R.id.fps_button);
        mFpsBtn.setOnClickListener(mOnClickListener);

        mFpsLayout = rootView.findViewById(R.id.sel_fps);
        mFpsLayout.setVisibility(View.GONE);

        // The margins move the 480p and 15 fps buttons down to fill the space left by the hidden
        // higher options.
        if(mbLowspec){
            LinearLayout.LayoutParams btn_parms480 = (LinearLayout.LayoutParams) mResolBtn_480p.getLayoutParams();
            btn_parms480.topMargin = 90;
            mResolBtn_480p.setLayoutParams(btn_parms480);

            LinearLayout.LayoutParams btn_parms15 = (LinearLayout.LayoutParams) mFpsBtn_15.getLayoutParams();
            btn_parms15.topMargin = 80;
            mFpsBtn_15.setLayoutParams(btn_parms15);

            mResolBtn_1080p.setVisibility(View.GONE);
            mResolBtn_720p.setVisibility(View.GONE);
            mFpsBtn_30.setVisibility(View.GONE);
            mFpsBtn_25.setVisibility(View.GONE);

        }

        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE); // key & value 값이 저장됨
        // Defaults 15 and 480 apply when nothing was saved. A PAL phone may restore 576, and
        // setResol maps it to 720 wide.
        int last_fps = pref.getInt("LAST_FPS", 15);
        int last_resol = pref.getInt("LAST_RESOL", 480);
        mbAutoRec = pref.getBoolean("AUTO_REC", false);
        mbSaveRecSetting = pref.getBoolean("SAVE_REC_SET", false);

        // set Fps ,ResoL
        setFPS(last_fps);
        // setFPS updates mFpsBtn, which must already be found above.
        setResol(last_resol);

    }

    /**
     * slideSelChOperate takes the panel's current visibility, so true passes GONE and fades the
     * chooser in, and false fades it out.
     */
    private void showhideCH(boolean show){
        if(show) {
            slideSelChOperate(View.GONE);
        }
        else{
            slideSelChOperate(View.VISIBLE);
        }
    }

    /**
     * Shared by the saved-settings restore and the fps buttons. Callers on PAL overwrite
     * mTransFps, mCaptureInterval and the label afterwards.
     */
    private void setFPS(int fps){
        mTransFps = fps;
        // mCaptureInterval is half the frame period in milliseconds, using integer division.
        // Examples: 15 fps gives 1000/15 = 66, then 33; 30 fps gives 33, then 16; 5 fps gives 200,
        // then 100.
        // This value goes to setCaptureInterval and reStartPreview.
        mCaptureInterval = 1000 / mTransFps;
        mCaptureInterval = mCaptureInterval/2;
        String fpstext = String.format("%dfps", mTransFps);
        mFpsBtn.setText(fpstext);
    }

    /**
     * Width follows height: 240/288 give 352, 480/576 give 720, 720 gives 1280 and 1080 gives
     * 1920. Any other height keeps width 720; 360, for example, gives 720x360.
     */
    private void setResol(int resol){
        mEncHeight = resol;
        int entWidth = 720;

        switch (mEncHeight) {
            case 240:
            case 288:
                entWidth = 352;
                break;
            case 480:
            case 576:
                entWidth = 720;
                break;
            case 720:
                entWidth = 1280;
                break;
            case 1080:
                entWidth = 1920;
                break;
        }

        mEncWidth = entWidth;
        String rsol_text = String.format("%dp", mEncHeight);
        mResolBtn.setText(rsol_text);
    }

    /**
     * Keeps the screen on while recording so that the camera preview and encoders are not stopped
     * by the screen timing out.
     */
    private void setWakeLock() {
        if (mbRecording)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * One handler for every button on the screen. Cases set flags or fields, and the steps after
     * the switch toggle the panels and save fps and resolution.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // While recording, the guide, setup, resolution, fps and channel buttons do nothing,
            // so the stream settings cannot change mid-recording.
            if((v.getId() == R.id.instruct_btn || v.getId() == R.id.setup_button || v.getId() == R.id.resol_button
                    || v.getId() == R.id.fps_button || v.getId() == R.id.ch_minus || v.getId() == R.id.ch_plus) && mbRecording)
                return;

            // Recording or opening setup closes any open resolution or fps panel first.
            if(v.getId() == R.id.record_button || v.getId() == R.id.setup_button ){
                if(mResolLayout.getVisibility() == View.VISIBLE){
                    slideResolOperate(mResolLayout.getVisibility());
                }
                if(mFpsLayout.getVisibility() == View.VISIBLE){
                    slideFpsOperate(mFpsLayout.getVisibility());
                }
            }

            boolean chk_chgResol = false;
            boolean chk_chgFps = false;

            switch (v.getId()) {

                case R.id.instruct_btn:
                    // The hosting activity must implement FragmentReplacable; otherwise this cast
                    // throws ClassCastException.
                    FragmentReplacable mactivity = (FragmentReplacable) getActivity();
                    mactivity.replaceFragment(1);
                    break;

                case R.id.camera_flip:
                    // Blocked while a record start or stop or another camera change is settling.
                    // CamResetHandler clears mbCamReSetting after 1000 ms.
                    if(!mbStarting && !mbStoping && !mbCamReSetting){
                        mbCamReSetting = true;
                        mCameraFacing = (mCameraFacing == 0)? 1: 0;
                        mCamView.setCameraId(mCameraFacing);
                        // The preview restarts with the new lens and the current capture interval.
                        mCamView.reStartPreview(mCamView.getWidth(), mCamView.getHeight(), mCaptureInterval);
                        new Handler().postDelayed(new CamResetHandler(), 1000);
                    }
                    break;

                case R.id.camera_flash:
                    if(!mbStarting && !mbStoping && !mbCamReSetting){
                        // The flag, the camera view and the button's selected state change
                        // together, so the icon matches the flash.
                        mbFlashOn = !mbFlashOn;
                        mbCamReSetting = true;
                        mCamView.setCameraFlashOnOff(mbFlashOn);
                        mCamView.reStartPreview(mCamView.getWidth(), mCamView.getHeight(), mCaptureInterval);
                        if(mCamFlash.isSelected()){
                            mCamFlash.setSelected(false);
                        }
                        else{
                            mCamFlash.setSelected(true);
                        }
                        new Handler().postDelayed(new CamResetHandler(), 1000);
                    }
                    break;

                case R.id.audio_rec:
                    // Affects the next audio frames at once; onAFrame and the sender thread both
                    // read it.
                    mbAudioSend = !mbAudioSend;
                    if(mbAudioSend)
                        mAudioRecBtn.setSelected(true);
                    else
                        mAudioRecBtn.setSelected(false);
                    break;

                case R.id.cameraview:
                    break;

                case R.id.fps_button:
                    if(mResolLayout.getVisibility() == View.VISIBLE){
                        slideResolOperate(mResolLayout.getVisibility());
                    }
                    break;
                // NTSC gives 30 fps and setFPS's interval 16 (1000/30 = 33, halved). PAL replaces
                // these with 25 fps and an interval of 40.
                case R.id.fps_30:
                    tmpCaptureInterval = mCaptureInterval;
                    mTransFps = 30;
                    setFPS(mTransFps);
                    mFpsBtn.setText("30fps");
                    if (!mbNTSC){
                        mFpsBtn.setText("25fps");
                        mTransFps = 25;
                        mCaptureInterval = 40;
                    }
                    // Only sets mbChangedFps; the preview restarts with the new interval at the
                    // next record press, not now.
                    if(tmpCaptureInterval != mCaptureInterval) mbChangedFps = true;
                    chk_chgFps = true;
                    break;

                case R.id.fps_25:
                    // NTSC gives 25 fps with interval 20 (1000/25 = 40, halved); PAL gives 20 fps
                    // with interval 50.
                    tmpCaptureInterval = mCaptureInterval;
                    mFpsBtn.setText("25fps");
                    mTransFps = 25;
                    setFPS(mTransFps);
                    if (!mbNTSC){
                        mFpsBtn.setText("20fps");
                        mTransFps = 20;
                        mCaptureInterval = 50;
                    }
                    if(tmpCaptureInterval != mCaptureInterval) mbChangedFps = true;
                    chk_chgFps = true;
                    break;

                case R.id.fps_15:
                    // 15 fps gives interval 33, and 5 fps gives 100; the PAL values are the same.
                    tmpCaptureInterval = mCaptureInterval;
                    mTransFps = 15;
                    setFPS(mTransFps);
                    mFpsBtn.setText("15fps");
                    if(tmpCaptureInterval != mCaptureInterval) mbChangedFps = true;
                    chk_chgFps = true;
                    break;

                case R.id.fps_5:
                    tmpCaptureInterval = mCaptureInterval;
                    mTransFps = 5;
                    setFPS(mTransFps);
                    mFpsBtn.setText("5fps");
                    if(tmpCaptureInterval != mCaptureInterval) mbChangedFps = true;
                    chk_chgFps = true;
                    break;

                case R.id.ch_plus:
                case R.id.ch_minus:
                    // setRecordingCh moves the shown label through the channels from the server
                    // list; nothing is saved until OK.
                    if (v.getId() == R.id.ch_plus)
                        setRecordingCh(true);
                    else
                        setRecordingCh(false);

                    break;

                // Reads the number after the first space of the label, so "<label> 3" stores
                // channel index 2 under "LASTCH". There is no break: it falls through to
                // bt_chclear, which hides the chooser.
                case R.id.bt_chok: {
                    String str = mTextRecCh.getText().toString();
                    int index = str.indexOf(" ");
                    str = mTextRecCh.getText().toString().substring(index+1);
                    int nCh = Integer.parseInt(str);
                    mRecCh = nCh-1;
                    SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("LASTCH", mRecCh);
                    editor.commit();
                }
                case R.id.bt_chclear:
                    // showhideCH(false) fades the chooser out when it is visible.
                    showhideCH(false);
                    break;

                // Opening the resolution panel closes the fps panel if that is open.
                case R.id.resol_button:
                    if(mFpsLayout.getVisibility() == View.VISIBLE){
                        slideFpsOperate(mFpsLayout.getVisibility());
                    }
                    break;

                // On PAL the height changes to 288 and the width stays 352. chk_chgResol triggers
                // the 1080 check and the save after the switch.
                case R.id.resol_240p:
                    mEncWidth = 352;
                    mEncHeight = 240;
                    mResolBtn.setText("240p");
                    if(!mbNTSC){
                        mEncHeight = 288;
                        mResolBtn.setText("288p");
                    }
                    chk_chgResol = true;
                    break;
                // On PAL the height becomes 576 and the width stays 720.
                case R.id.resol_480p:
                    mEncWidth = 720;
                    mEncHeight = 480;
                    mResolBtn.setText("480p");
                    if (!mbNTSC){
                        mEncHeight = 576;
                        mResolBtn.setText("576p");
                    }
                    chk_chgResol = true;
                    break;
                case R.id.resol_720p:
                    mEncWidth = 1280;
                    mEncHeight = 720;
                    mResolBtn.setText("720p");
                    chk_chgResol = true;
                    break;
                case R.id.resol_1080p:
                    mEncWidth = 1920;
                    mEncHeight = 1080;
                    mResolBtn.setText("1080p");
                    chk_chgResol = true;
                    break;

                case R.id.record_button:
                    // The button is disabled for one second and splashhandler re-enables it. The
                    // press does nothing until bSetupOk, which requires a channel list from the
                    // server.
                    if(!mbStarting && !mbStoping && !mbCamReSetting) {
                        mRecBtn.setEnabled(false);
                        new Handler().postDelayed(new splashhandler(), 1000);

                        if (bSetupOk) {

                            mRecBtn.playSoundEffect(SoundEffectConstants.CLICK);
                            // Selected means recording, so this press stops. stopRecording's
                            // encoders then ask the server to unset the channel.
                            if (mRecBtn.isSelected()) {
                                mbStoping = true;
                                stopRecording();
                                mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                            } else {
                                // An fps change is applied to the preview before starting. openCh
                                // only asks the server; recording begins when recvPortableRecSetup
                                // receives onOff 1.
                                mbStarting = true;
                                if(mbChangedFps){
                                    mCamView.reStartPreview(mCamView.getWidth(), mCamView.getHeight(), mCaptureInterval);
                                    mbChangedFps = false;
                                }
                                openCh();
                            }
                        }
                        else {
                            Log.v(TAG, "Not yet ready...Wait");
                        }
                    }
                    break;

                case R.id.setup_button:
                    openSetupPage();
                    break;

                default:
                    break;
            }

            // slideResolOperate toggles on the current visibility: the resolution button opens or
            // closes the panel, and choosing a value closes it.
            if (v.getId() == R.id.resol_button || v.getId() == R.id.resol_240p || v.getId() == R.id.resol_480p
                    || v.getId() == R.id.resol_720p || v.getId() == R.id.resol_1080p) {
                slideResolOperate(mResolLayout.getVisibility());
            }

            if (v.getId() == R.id.fps_button || v.getId() == R.id.fps_30 || v.getId() == R.id.fps_25
                    || v.getId() == R.id.fps_15 || v.getId() == R.id.fps_5) {
                slideFpsOperate(mFpsLayout.getVisibility());

            }

            if (chk_chgResol == true) {
                // At 1080 lines the 30 and 25 fps buttons are hidden; lower heights show them
                // again.
                if(mEncHeight >= 1080){
                    if(mFpsBtn_30.getVisibility() == View.VISIBLE) mFpsBtn_30.setVisibility(View.GONE);
                    if(mFpsBtn_25.getVisibility() == View.VISIBLE) mFpsBtn_25.setVisibility(View.GONE);

                    if(mTransFps > 30){
                        tmpCaptureInterval = mCaptureInterval;
                        mTransFps = 30;
                        setFPS(mTransFps);
                        mFpsBtn.setText("30fps");
                    }
                }
                else {
                    if(mFpsBtn_30.getVisibility() == View.GONE) mFpsBtn_30.setVisibility(View.VISIBLE);
                    if(mFpsBtn_25.getVisibility() == View.GONE) mFpsBtn_25.setVisibility(View.VISIBLE);
                }
            }

            // Saves only when fps or resolution changed. Without mbSaveRecSetting the defaults 15
            // and 480 are written, so a restart goes back to 15 fps at 480 lines.
            if (chk_chgFps == true || chk_chgResol == true) {
                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("LAST_FPS", mbSaveRecSetting ? mTransFps : 15 );
                editor.putInt("LAST_RESOL", mbSaveRecSetting ? mEncHeight: 480 );
                editor.commit();
            }

            rootView.invalidate();
        }

    };

    /**
     * Steps through mRecableCh in server order and stops at both ends. Example with {0, 2, 5} and
     * label 3 (index 2, position 1): plus shows 6 and minus shows 1. If the label's channel is not
     * in the list, either direction gives the first entry.
     */
    private void setRecordingCh(boolean add){
        if(mTotalChCnt < 1) return;
        int index = 0;
        int GetCh = 0;
        int nCh = 1;
        int pos = -1;
        String str = mTextRecCh.getText().toString();
        index = str.indexOf(" ");
        str = mTextRecCh.getText().toString().substring(index+1);
        GetCh = Integer.parseInt(str);

        for(index=0; index < mTotalChCnt; index++){
            if(mRecableCh[index]==GetCh-1){
                pos = index;
                break;
            }
        }

        if(add){
            if(pos >= (mTotalChCnt-1))
                nCh = mRecableCh[mTotalChCnt-1];
            else
                nCh = mRecableCh[pos+1];
        }
        else{
            if(pos <= 0)
                nCh = mRecableCh[0];
            else
                nCh = mRecableCh[pos-1];
        }

        // The label shows the one-based number that bt_chok parses back.
        String mGetSel = String.format("%s %d", getResources().getString(R.string.set_chanel), nCh+1);
        mTextRecCh.setText(mGetSel);
    }

    /**
     * With a live source, this asks the server to open mRecCh; the reply comes to
     * recvPortableRecSetup. Without one, it reconnects, and the login and channel list replies
     * lead back here.
     */
    private void openCh() {
        if (mSource != null) {
            mSource.requestPortableRecSetup(mRecCh, true, UUID_Key, "");
            mAppStatus = App_Status.eState_TRY_SET_CH;
        } else
            connect(mDeviceInfo);

    }

    /**
     * start recording
     */
    private void startRecording() {
        if (DEBUG) Log.v(TAG, "startRecording:");
        try {
            textRecStatus.setText(getResources().getString(R.string.scr_rec_status_rec));
            textRecStatus.setTextColor(0xFFFF0000);
            recStatusImg.setBackgroundResource(R.drawable.ic_rec_status_on);

            // Reopened after a reconnect: the running muxer and encoders go on, the start
            // metadata goes to the server again and sending resumes.
            if (mMuxer != null) {
                mRecBtn.setSelected(true);
                if (mSource != null) mSource.requestSendMetadata(mRecCh, UUID_Key, mGPSAddr);
                mbPause = false;
                return;
            }

            mSound.play(MediaActionSound.START_VIDEO_RECORDING);

            // From here a fresh recording starts: chooser hidden, info labels cleared and button
            // selected before the muxer exists.
            showhideCH(false);
            cleanText();
            mRecBtn.setSelected(true);
            mMuxer = new fshMuxer(".mp4");

            // Cleared before the size is chosen, so vWidth and vHeight keep the encode size and
            // the swap below is not taken.
            isPortrate = false;

            int vWidth = mEncWidth;
            int vHeight = mEncHeight;

            mbFirstVideosend = false;
            if (isPortrate) {
                vWidth = mEncHeight;
                vHeight = mEncWidth;
            }
            // The camera view gets the same size the video encoder is built with.
            mCamView.setVideoSize(vWidth, vHeight);

            // The encoders are not kept in fields. They attach to the muxer and report through
            // mfshEncoderListener; onPrepared gives the video encoder to the camera view.
            new  fshVideoEncoder(mMuxer, mfshEncoderListener, vWidth, vHeight);
            Log.v(TAG, "##########Create fshVideoEncoder W:"+mCamView.getVideoWidth()+" H:"+mCamView.getVideoHeight());
            new  fshAudioEncoder(mMuxer, mfshEncoderListener);
            // prepare must come after both encoders are attached and before startRecording.
            mMuxer.prepare();
            mMuxer.startRecording();
            // Clearing mbPause and setting mbRecording lets the encoder callbacks start queueing
            // frames.
            mbPause = false;
            mbRecording = true;
            setWakeLock();
        } catch (IOException e) {
            // On failure the flags go back to idle so that no frames are queued and the screen may
            // turn off again.
            mbPause = true;
            mbRecording = false;
            Log.e(TAG, "startCapture:", e);
            setWakeLock();
        }
    }

    /**
     * request stop recording
     */
    private void stopRecording() {
        // Can run when nothing is recording (from onPause and disConnect); then it only resets the
        // UI and flags.
        if (DEBUG) Log.v(TAG, "stopRecording:mMuxer="+mMuxer);
        textRecStatus.setText(getResources().getString(R.string.scr_rec_status_no_rec));
        textRecStatus.setTextColor(0xFFFFFFFF);
        recStatusImg.setBackgroundResource(R.drawable.ic_rec_status_off);

        if (mMuxer != null) {
            // Stopping the muxer leads to onStopped, which asks the server to unset the channel
            // when a key exists.
            mMuxer.stopRecording();
            mMuxer = null;
        }
        // Set before the notify so that the woken sender thread sees the pause and empties the
        // list instead of sending.
        mbPause = true;

        if (Send_Video_List != null) {
            try {
                synchronized (Send_Video_List) {
                    Send_Video_List.notify();
                    Log.i(TAG, "Send_Info_List.notify(); ");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        mbRecording = false;
        mRecBtn.setSelected(false);
        // Stops the clock task; the Timer itself lives until onDestroy.
        Stop_TimerMethod();
        cleanText();
        setWakeLock();
    }

    /**
     * The address label is not cleared because it follows GPS, not recording.
     */
    private void cleanText(){
        textIp.setText("");
        textCh.setText("");
        textDate.setText("");
        textTime.setText("");
    }


    /* Send thread 중지 */
    private void stopSendThread(){
        // The order matters: clear the flag, wake a waiting sender, interrupt it, then drop the
        // list. The sender checks the flag after every wait and breaks out.
        bRunDataSendThread = false;

        if (Send_Video_List != null) {
            try {
                synchronized (Send_Video_List) {
                    Send_Video_List.notify();
                    Log.i(TAG, "Send_Info_List.notify(); ");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Interrupt also ends a pacing sleep. The reference is dropped only when the thread was
        // still alive.
        if (dataSendThread != null) {
            if (dataSendThread.isAlive()) {
                dataSendThread.interrupt();
                dataSendThread = null;
            }
        }

        if (Send_Video_List != null) {
            Send_Video_List.clear();
            Send_Video_List = null;
        }
    }

    /* Send thread 구동 */
    public boolean startSendThread() {

        // Keeps an existing list, so a restart after stopSendThread makes a new one, while other
        // calls share the current one.
        if (Send_Video_List == null) Send_Video_List = new ArrayList<PortableTransPacket>();
        bRunDataSendThread = true;
        dataSendThread = new Thread(new dataSendThread());
        dataSendThread.start();

        return true;
    }

    /**
     * Sender loop. When not paused, it waits for frames and then, holding the list's lock, sends
     * every queued packet in order and clears the list. The encoder callbacks block on that lock
     * until the pass ends.
     */
    class dataSendThread implements Runnable{
        /**
         * Pacing values in milliseconds. Sleeping happens only when targetFrameInterval minus the
         * send time exceeds frameT.
         */
        private long targetFrameInterval = 33;
        private long frameT = 30;

        /**
         * Sleep helper
         */
        public void _sleep_(int i) {
            // An interrupt here is printed and not rethrown; the loop relies on bRunDataSendThread
            // to stop.
            try {
                Thread.sleep(i);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while(bRunDataSendThread){

                if(Send_Video_List != null){
                    // While paused, each pass just empties the list, so nothing queued before a
                    // pause is sent afterwards.
                    if(mbPause){
                        if(Send_Video_List != null) Send_Video_List.clear();
                    }
                    else{
                        if(!bRunDataSendThread) break;

                        synchronized (Send_Video_List) {
                            // Waits only on an empty list. Producers, stopRecording,
                            // stopSendThread and onConfigurationChanged notify it.
                            if (Send_Video_List.isEmpty()) {
                                try {
                                    Send_Video_List.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(!bRunDataSendThread) break;

                            // The lock is held, so the count cannot change during the pass and the
                            // clear at the end removes exactly what was sent.
                            int count = Send_Video_List.size();
                            if(count > 0){

                                for(int cnt = 0;cnt < count;cnt++){
                                    if(!bRunDataSendThread) break;

                                    PortableTransPacket srcData = Send_Video_List.get(cnt);

                                    if(srcData != null && mSource != null){
                                        // objType 0: video, 1: audio
                                        if(srcData.objType == 0){
                                            VideoPacket pckt = (VideoPacket)srcData.packetObj.get(0);
                                            if(pckt != null){
                                                long t = System.currentTimeMillis();
                                                mSource.requestSendVideoStream(pckt);
                                                mbFirstVideosend = true;
                                                long elapsed = System.currentTimeMillis() - t;
                                                // With target 33 and threshold 30, it sleeps only
                                                // when the send took under 3 ms. For example, 1 ms
                                                // sleeps 32 ms, while 5 ms gives 28 and does not
                                                // sleep.
                                                if(targetFrameInterval - elapsed > frameT)
                                                {
                                                    try {
                                                        Thread.sleep(targetFrameInterval - elapsed);
                                                    }catch (InterruptedException e) {
                                                    }
                                                }

                                                // Only logs the achieved rate; the sending itself
                                                // does not change with it.
                                                checkframe();
                                            }
                                        }
                                        else if(srcData.objType == 1 && mbAudioSend && mbFirstVideosend){
                                            AudioPacket pckt = (AudioPacket)srcData.packetObj.get(0);
                                            if(pckt != null && pckt.data != null) {
                                                mSource.requestSendAudioStream(pckt);
                                                // Puts a 10 ms gap after each audio packet, which
                                                // lengthens the lock-holding pass.
                                                _sleep_(10);
                                            }
                                        }
                                    }
                                }

                            }
                            if(!bRunDataSendThread) break;
                            Send_Video_List.clear();
                        }
                        if(!bRunDataSendThread) break;
                    }
                }

                if(!bRunDataSendThread) break;
            }
        }
    }


    /**
     * Rate-log state used only by the sender thread through checkframe.
     */
    long fpsStartTime = 0;
    int frameCnt = 0;
    double timeElapsed = 0;
    void checkframe(){
        // Seconds since the previous call. The first call measures from 0, so it logs at once and
        // resets.
        float currentFrameTime = (System.currentTimeMillis() - fpsStartTime) * 0.001f;
        frameCnt++;
        timeElapsed += currentFrameTime;
        // Example: 31 calls about 33 ms apart add up to about 1.02 s and log roughly 30 fps.
        if(timeElapsed >= 1){
            Log.d("fps", "fps ======== :  [ " + (float)(frameCnt/timeElapsed) + " ]");
            frameCnt = 0;
            timeElapsed = 0;
        }
        fpsStartTime = System.currentTimeMillis();
    }

    /* Info 표시 */
    protected void drawCurDateTime()
    {
        // Runs every second from the timer but writes only while recording, so the labels stay as
        // cleanText left them otherwise.
        if(!mbRecording) return;

        long lSystemTime = System.currentTimeMillis();
        Date date = new Date(lSystemTime);
        String dateFormat = new SimpleDateFormat("MM/dd/yyyy").format(date);
        String timeFormat = new SimpleDateFormat("hh:mm:ss a").format(date);

        textDate.setText(dateFormat);
        textTime.setText(timeFormat);
    }

    protected int getCurTimeSec()
    {
        // Whole seconds since the epoch, cast to int; getMiliSec gives the 0 to 999 remainder, and
        // together they stamp each packet.
        long lSystemTime = System.currentTimeMillis() / 1000L;
        return (int)lSystemTime;
    }

    protected int getMiliSec(){
        long lSystemTime = System.currentTimeMillis() % 1000L;
        return (int)lSystemTime;
    }

    // MAIN Encoder 설정
    protected void setEncodeWidth(int value) {
        // Plain setters; the new size is used by the next startRecording or camera view update.
        mEncWidth = value;
    }

    protected void setEncodeHeight(int value) {
        mEncHeight = value;
    }

    /* Server 접속 */
    protected void connect(DeviceInfo info) {

        // Any old source is disconnected and dropped first, so only one connection's callbacks
        // reach this fragment.
        if (mSource != null) {
            mSource.disconnect();
            mSource = null;
            System.gc();
        }

        // The progress dialog stays up until recvLogin or recvError dismisses it.
        showProgress();

        mSource = new NetCore();
        mSource.setListener(new SourceCallback());
        // A false return means the attempt failed at once. Otherwise the outcome comes later
        // through recvConnect or recvError.
        mAppStatus = App_Status.eState_TRY_CONN;
        if (!mSource.connect(info)) {
            mSource.disconnect();
            mSource = null;
            if (mbFirstConnect) {
                openSetupPage();
                mbFirstConnect = false;
            }
        }
    }

    /* Server에 연결끊음 */
    protected void disConnect() {
        // Closes the setup page so that it does not stay over a screen that has lost its
        // connection.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
            popupWindow = null;
        }

        // Recording stops before the source goes away, so onStopped can still send its unset
        // request.
        stopRecording();

        if (mSource != null) {
            mSource.disconnect();
            mSource = null;
        }
    }

    protected void reConnect() {
        // disConnect leaves mSource null, so openCh connects again and the login flow asks for the
        // channel list.
        disConnect();
        openCh();
    }


    public void showProgress() {
        // A dialog already showing is kept, so repeated connects do not stack dialogs.
        if (mProgressDlg != null && mProgressDlg.isShowing())
            return;

        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }

        mProgressDlg = new Progress_Dlg(getActivity());
        mProgressDlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mProgressDlg.show();
    }

    public void openSetupPage() {
        // Works as a toggle: a call while the page is showing closes it and does nothing else.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
            popupWindow = null;
            return;
        }
        View paramView = mInflater.inflate(R.layout.site_info, null);
        popupWindow = new PopupWindow(paramView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // Full-screen and focusable so that the text fields get the keyboard; outside touches do
        // not close it.
        popupWindow.showAtLocation(popupWindow.getContentView(), Gravity.CENTER, 0, 0);
        popupWindow.update();

        popupWindow.getContentView().findViewById(R.id.bt_clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(popupWindow != null) popupWindow.dismiss();
            }
        });
        popupWindow.getContentView().findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An existing connection is closed before ClickedOk validates and connects. The
                // page closes even when validation fails and shows a dialog.
                if (mbConnected) disConnect();
                ClickedOk();
                if(popupWindow != null) popupWindow.dismiss();
            }
        });

        // Must run after the popup is created, since it reads the fields from its content view.
        getSiteInfo();
    }

    public void getSiteInfo() {

        // Fills the page from "pref"; empty values leave a field as inflated. It also reloads the
        // auto-record, save-settings and last-channel values into the fields.
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE); // key & value 값이 저장됨
        editIP  = popupWindow.getContentView().findViewById(R.id.editIP);
        editPort = popupWindow.getContentView().findViewById(R.id.editPort);
        editID = popupWindow.getContentView().findViewById(R.id.editUserID);
        editPW = popupWindow.getContentView().findViewById(R.id.editPW);
        checkAutoRec = popupWindow.getContentView().findViewById(R.id.check_autorec);
        checkSaveRecSetting = popupWindow.getContentView().findViewById(R.id.check_rec_set);

        // Asks the keyboard to start in English input mode for these four fields.
        editIP.setPrivateImeOptions("defaultInputmode=english;");
        editPort.setPrivateImeOptions("defaultInputmode=english;");
        editID.setPrivateImeOptions("defaultInputmode=english;");
        editPW.setPrivateImeOptions("defaultInputmode=english;");


        String str = pref.getString("IP", "");
        if (str.length() > 0) {
            editIP.setText(str);
        }
        str = pref.getString("PORT", "");
        if (str.length() > 0) {
            editPort.setText(str);
        }
        str = pref.getString("ID", "");
        if (str.length() > 0) {
            editID.setText(str);
        }
        str = pref.getString("PW", "");
        if (str.length() > 0) {
            editPW.setText(str);

        }

        mbAutoRec = pref.getBoolean("AUTO_REC", false);
        checkAutoRec.setChecked(mbAutoRec);

        mbSaveRecSetting = pref.getBoolean("SAVE_REC_SET", false);
        checkSaveRecSetting.setChecked(mbSaveRecSetting);
        mRecCh = pref.getInt("LASTCH", -1);
    }

    /**
     * Checks, in order: address empty, address over 128 characters, port missing or outside 1 to
     * 65535, then ID empty. Only the first failure is reported. The password may be empty.
     */
    public void ClickedOk() {
        int port = 0;
        String siteip = editIP.getText().toString().trim();
        String str_port = editPort.getText().toString().trim();
        String userid = editID.getText().toString();
        String userpw = editPW.getText().toString();
        boolean isChecked = checkAutoRec.isChecked();
        boolean isSaveSetting = checkSaveRecSetting.isChecked();

        // Non-numeric port text becomes 0 and is then rejected as an invalid port; "8080" passes
        // and "70000" fails.
        if (str_port.length() != 0) {
            try {
                port = (Integer.valueOf(editPort.getText().toString()));
            } catch (Exception e) {
                port = 0;
            }

        }

        if(siteip.length() == 0){
            new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.msg_empty_prop)).setPositiveButton(
                    getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else if (siteip.length() > 128) {
            new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.msg_valid_name)).setPositiveButton(
                    getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else if (port == 0 || port > 65535) {
            new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.msg_valid_port)).setPositiveButton(
                    getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else if (userid.length() == 0) {
            new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.msg_valid_id)).setPositiveButton(
                    getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else {
            SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("IP", siteip);
            editor.putString("PORT", str_port);
            editor.putString("ID", userid);
            editor.putString("PW", userpw);
            // New server details reset the saved channel to -1, so the next channel list reply
            // picks a channel again.
            mRecCh = -1;
            mbAutoRec = isChecked;
            mbSaveRecSetting = isSaveSetting;

            editor.putInt("LASTCH", mRecCh);
            editor.putBoolean("AUTO_REC", mbAutoRec);
            editor.putBoolean("SAVE_REC_SET", mbSaveRecSetting);
            // The same rule as the click handler: the current fps and height are kept only with
            // the save-settings option, otherwise 15 and 480.
            editor.putInt("LAST_FPS", mbSaveRecSetting ? mTransFps : 15 );
            editor.putInt("LAST_RESOL", mbSaveRecSetting ? mEncHeight: 480 );
            editor.commit();

            mDeviceInfo.siteIP = siteip;
            mDeviceInfo.sitePort = Integer.parseInt(str_port);
            mDeviceInfo.userID = userid;
            mDeviceInfo.userPW = userpw;
            // The address, port, ID and password saved above are used for this connection.
            connect(mDeviceInfo);
        }

    }

    /**
     * Toggles on the visibility passed in: GONE fades the panel in over 500 ms, and anything else
     * fades it out and hides it.
     */
    public void slideResolOperate(int visibility) {
        if (visibility == View.GONE){
            mResolLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f  );
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(500);
            mResolLayout.setAnimation(fadeIn);
        }
        else {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(500);
            mResolLayout.setAnimation(fadeOut);
            mResolLayout.setVisibility(View.GONE);
        }
    }

    public void slideFpsOperate(int visibility) {
        if (visibility == View.GONE){
            // The isShown checks make a second open or close call do nothing instead of replaying
            // the animation.
            if(mFpsLayout.isShown()) return;
            mFpsLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f  );
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(500);
            mFpsLayout.setAnimation(fadeIn);
        }
        else {
            if(!mFpsLayout.isShown()) return;
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(500);
            mFpsLayout.setAnimation(fadeOut);
            mFpsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle for the channel chooser; showhideCH is its only caller.
     */
    public void slideSelChOperate(int visibility) {
        if (visibility == View.GONE){
            if(mSelChlLayout.isShown()) return;
            mSelChlLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f  );
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(500);
            mSelChlLayout.setAnimation(fadeIn);
        }
        else {
            if(!mSelChlLayout.isShown()) return;
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(500);
            mSelChlLayout.setAnimation(fadeOut);
            mSelChlLayout.setVisibility(View.GONE);
        }


    }

    private TimerTask mTimer;
    /**
     * Called after the server confirms a channel. Stopping first cancels any earlier task, so the
     * clock never runs twice.
     */
    private void Start_TimerMethod() {
        Stop_TimerMethod();
        mTimer = new TimerTask() {
            @Override
            public void run() {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawCurDateTime(); // Display the current time/date
                    }
                });
            }
        };
        // First run is immediate, then every 1000 ms on the Timer thread. The work is posted to
        // the UI handler because it touches views. Each start cancels the previous task first.
        timer.schedule(mTimer, 0, 1000);
    }

    /**
     * Cancels only the task; mTimer keeps its cancelled task until the next start replaces it.
     */
    private void Stop_TimerMethod() {
        if(mTimer != null)  mTimer.cancel();
    }

    /**
     * Location changes start an address lookup. New addresses update the label, and during
     * recording they are sent to the server.
     */
    private final GPSInfo.GPSListener mGPSListener = new GPSInfo.GPSListener() {

        @Override
        public void onChangedLocation(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mGPSInfo.getAddress(latitude, longitude);
        }

        @Override
        public void onChangedStatus(int status) {
        }

        @Override
        public void onGetAddress(String address) {

            if(address != null && !address.isEmpty()){
                // The metadata is sent only when the address text changes, not on every update.
                if(!address.equals(mGPSAddr)){
                    mGPSAddr = address;
                    if (mSource != null && mbRecording) mSource.requestSendMetadata(mRecCh, UUID_Key, mGPSAddr);
                }
                textAddr.setText(address);
            }
        }
    };

    class CamResetHandler implements Runnable {
        @Override
        public void run() {
            // Ends the one-second lock set by the flip and flash buttons.
            if(mbCamReSetting) mbCamReSetting = false;
        }
    }

    class splashhandler implements Runnable {
        @Override
        public void run() {
            // Ends the one-second lock after a record press, whatever the server has answered
            // meanwhile.
            mRecBtn.setEnabled(true);
            if(mbStarting) mbStarting = false;
            if(mbStoping) mbStoping = false;
        }
    }

    /**
     * callbacks from the encoding threads
     */
    private final fshEncoder.fshEncoderListener mfshEncoderListener
            = new fshEncoder.fshEncoderListener() {
        @Override
        public void onPrepared(fshEncoder encoder) {
            if (DEBUG) Log.v(TAG, "onPrepared:encoder=" + encoder);
            // Only the video encoder is handed to the camera view and triggers the start metadata;
            // audio encoder events are just logged.
            if (encoder instanceof fshVideoEncoder) {
                mCamView.setVideoEncoder((fshVideoEncoder) encoder);

                // start Video Recoding Start Message
                if (mSource != null)
                    mSource.requestSendMetadata(mRecCh, UUID_Key, mGPSAddr);

                textIp.setText(mDeviceInfo.siteIP);
                // Shows the server address and one-based channel while recording; cleanText blanks
                // them at stop.
                textCh.setText(String.format("CH[%d]", mRecCh + 1));

            }
        }

        @Override
        public void onStopped(fshEncoder encoder) {
            if (DEBUG) Log.v(TAG, "onStopped:encoder=" + encoder);
            if (encoder instanceof fshVideoEncoder) {
                // Detaches the encoder so the camera view stops passing it frames.
                mCamView.setVideoEncoder(null);
            }

            // With a key, the server is asked to unset the channel, and the status marks that the
            // onOff 0 reply belongs to this request.
            if (UUID_Key.length() > 0) {
                mSource.requestPortableRecSetup(mRecCh, false, UUID_Key, "");
                mAppStatus = App_Status.eState_TRY_UNSET_CH;
            }

        }

        @Override
        public void onAFrame(AudioPacket aPacket) {

            // With audio off, the frame's data is dropped and nothing is queued.
            if(!mbAudioSend){
                synchronized (aPacket){
                    if(aPacket.data != null) aPacket.data = null;
                    return;
                }
            }

            // Each audio packet gets the current channel and time, so it matches the video
            // packets.
            aPacket.ch = mRecCh;
            aPacket.time = getCurTimeSec();
            aPacket.msec = getMiliSec();

            PortableTransPacket tmp = new PortableTransPacket();
            tmp.objType = 1;

            tmp.packetObj = new Vector<>();
            tmp.packetObj.add(aPacket);

            // Queued only while recording and not paused; the notify wakes the sender when it is
            // waiting on an empty list.
            if (Send_Video_List != null && !mbPause && mbRecording) {
                synchronized (Send_Video_List) {
                    if (aPacket != null) {
                        Send_Video_List.add(tmp);
                        Send_Video_List.notify();
                    }
                }
            }
        }


        @Override
        public void onVFrame(VideoPacket vPacket) {
            // The encoder's type 0x01 becomes 0x03 for the server, and any other value becomes
            // 0x01.
            int iPcktType = (vPacket.frameType == 0x01)? 0x03: 0x01;
            // The rate chosen in the UI is sent with every frame, not a measured rate.
            vPacket.frameRate = mTransFps;
            vPacket.frameType = iPcktType;
            vPacket.ch = mRecCh;
            vPacket.time = getCurTimeSec();
            vPacket.msec = getMiliSec();

            PortableTransPacket tmp = new PortableTransPacket();
            tmp.objType = 0;

            tmp.packetObj = new Vector<>();
            tmp.packetObj.add(vPacket);

            if (Send_Video_List != null && !mbPause && mbRecording) {
                synchronized (Send_Video_List) {
                    if (vPacket != null) {
                        Send_Video_List.add(tmp);
                        Send_Video_List.notify();
                    }
                }
            } else
                vPacket.data = null;

        }


    };


    /**
     * Receives the server's replies. Most handlers post their UI work to mUIHandler and move
     * mAppStatus along: login, channel list, channel setup.
     */
    public class SourceCallback implements PacketSource_Listener {
        /**
         * Per-reply flags: bSamePrevKey for whether the key matched the stored one, and
         * bFinePrevCh for whether the saved channel is still in the new list.
         */
        boolean bSamePrevKey = false;
        boolean bFinePrevCh = false;

        @Override
        public void recvConnect(boolean result) {
            if (DEBUG) Log.v(TAG, "recvConnect:" + result);
            if (result) {
                //Server에 접속 성공
                mSource.requestWitnessLogin(false, MAX_CH);
                mbConnected = true;
            } else {
                //Server탐색 실패
                if (mbFirstConnect) {
                    openSetupPage();
                    mbFirstConnect = false;
                }
            }
            // A new connection result allows one more network toast.
            mbFirstNetErr = true;
            reTrycon = 0;
        }

        @Override
        public boolean recvLogin(DeviceInfo deviceInfo) {
            Log.v(TAG, "#############Request PortableChMsk");
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {

                    bSetupOk = false;
                    if (mSource != null) {
                        // A reconnect during recording that already has a key and channel reopens
                        // the channel directly. Other cases ask for the channel list first.
                        if(mbRecording){
                            if(UUID_Key.isEmpty() || mRecCh < 0){
                                // UUID 가져오기
                                mSource.requestPortableChMsk();
                                mAppStatus = App_Status.eState_TRY_GET_CH;
                            }
                            else{
                                bSetupOk = true;
                                openCh();
                                mAppStatus = App_Status.eState_TRY_SET_CH;
                            }
                        }
                        else{
                            // UUID 가져오기
                            mSource.requestPortableChMsk();
                            mAppStatus = App_Status.eState_TRY_GET_CH;
                        }
                    }
                    // Ends the progress dialog that connect opened.
                    mProgressDlg.dismiss();
                }
            });

            return true;
        }

        @Override
        public void recvError(mFocusError error) {

            switch (error.code) {
                case mFocusError.ERROR_SOCKET_CREATION_FAIL:
                    Log.v(TAG, "################# ERROR_SOCKET_CREATION_FAIL");
                    break;
                case mFocusError.ERROR_STREAM_CREATION_FAIL:
                    Log.v(TAG, "################# ERROR_STREAM_CREATION_FAIL");
                    break;
                case mFocusError.ERROR_SOCKET_CLOSE:
                    Log.v(TAG, "################# ERROR_SOCKET_CLOSE");
                    break;
                case mFocusError.ERROR_LOGIN_FAIL:
                    Log.v(TAG, "################# ERROR_LOGIN_FAIL");
                    break;
                case mFocusError.ERROR_LOGIN_FAIL_UNREGISTERED_USER:
                    Log.v(TAG, "################# ERROR_LOGIN_FAIL_UNREGISTERED_USER");
                    break;
                case mFocusError.ERROR_LOGIN_FAIL_INCORRECT_PW:
                    Log.v(TAG, "################# ERROR_LOGIN_FAIL_INCORRECT_PW");
                    break;
            }

            // The pause and queue clear happen on the calling thread before the UI post, so no
            // more packets are sent over the failed link.
            bSetupOk = false;
            mbPause = true;
            if (Send_Video_List != null && !Send_Video_List.isEmpty()){
                synchronized (Send_Video_List) {
                    Send_Video_List.clear();
                }
            }

            Log.v(TAG, "################# Ans RECV_NETWORK_ERR #################");
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRecBtn.setSelected(false);
                    mRecBtn.setEnabled(false);
                    mProgressDlg.dismiss();

                    // Recording state survives the error. The reconnect's recvLogin reopens the
                    // channel, and startRecording then reuses the running muxer.
                    if (mbRecording){

                        int tv = checkWifiConnected();
                        if( tv < 1 && mbFirstNetErr){
                            //여기서 메세지 처리
                            View mToastlayout = mInflater.inflate(R.layout.toast_style, null);
                            TextView msg = mToastlayout.findViewById(R.id.msg);
                            Toast mToast = new  Toast(rootView.getContext().getApplicationContext());

                            if(tv > -1) msg.setText(getResources().getString(R.string.msg_net_no_wifi));
                            else msg.setText(getResources().getString(R.string.msg_net_no_internet));

                            mToast.setGravity(Gravity.BOTTOM, 0, 0);
                            mToast.setDuration(Toast.LENGTH_LONG);


                            mToast.setView(mToastlayout);
                            mToast.show();

                            mbFirstNetErr = false;
                        }
                        // Retries two seconds later through ReconHandler, and again after every
                        // later error while still recording.
                        new Handler().postDelayed(new ReconHandler(), 2000);
                    }
                    else{
                        // Outside recording, an error returns to idle and asks for server details
                        // again.
                        mAppStatus = App_Status.eState_IDLE;
                        openSetupPage();
                    }
                }

            });

        }

        @Override
        public void recvPortableChMsk(int Count, int[] msk, int mRecableMaxCh, String mReqUUID_Key) {

            bFinePrevCh = false;
            bSamePrevKey = false;

            // Count == 0 이면 먼가 잘못된거다. 즉 성공적으로 받은게 아니라는 이야기다.
            if (UUID_Key == mReqUUID_Key){
                bSamePrevKey = true;
            }
            else UUID_Key = mReqUUID_Key;

            // The old array is dropped; with Count 0 it stays null and mTotalChCnt 0 makes
            // setRecordingCh do nothing.
            if(mRecableCh != null) mRecableCh = null;

            mTotalChCnt = Count;
            if (Count > 0) {
                mRecableCh = new int[Count];
                Arrays.fill(mRecableCh, -1);

                // Reads only the first Count mask entries, and negative ones stay -1. Example:
                // mask {0, 1, -1, 3} with mRecCh 5 finds no match, so mRecCh becomes
                // mRecableMaxCh.
                for (int i=0; i < Count; i++) {
                    if(msk[i] > -1) {
                        mRecableCh[i] = msk[i];
                        if (mRecCh == mRecableCh[i]) bFinePrevCh = true;
                    }
                }

                bSetupOk = true;
                if(!bFinePrevCh) mRecCh = mRecableMaxCh;
            }
            else bSetupOk = false;

            Log.v(TAG, "######## Ans PortableChMsk: CHMSK:" + Count + "  CH :"+ mRecableMaxCh + " REQ_CH :" + mRecCh + "  key :" + mReqUUID_Key);
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(bSetupOk){
                        // The key and chosen channel are saved so that a restart reuses them.
                        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("UUID", UUID_Key);
                        editor.putInt("LASTCH", mRecCh);
                        editor.commit();
                        mRecBtn.setEnabled(true);

                        // During recording or with auto-record, the channel opens at once;
                        // otherwise the user confirms with the record button.
                        if(mbRecording){
                            openCh();
                        }
                        else if(mbAutoRec){
                            openCh();
                        }
                        else{

                            // The chooser opens only when the saved channel was missing from the
                            // list, and it starts at the channel picked above.
                            if(!bFinePrevCh) {
                                showhideCH(true);
                            }

                            if(mRecCh > -1){
                                String mGetSel = String.format("%s %d", getResources().getString(R.string.set_chanel), mRecCh+1);
                                mTextRecCh.setText(mGetSel);
                            }
                        }
                    }
                    else{
                        // An empty list means no channel is available: after the dialog's OK, the
                        // connection is dropped.
                        if(mTotalChCnt == 0){
                            new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.msg_unavailable_ch)).setPositiveButton(
                                    getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            disConnect();
                                            mAppStatus = App_Status.eState_DISCONNECTED;
                                        }
                                    }
                            ).show();
                        }
                    }
                }
            });

        }

        @Override
        public void recvPortableRecSetup(byte ch, byte onOff) {
            Log.v(TAG, "################# Ans PortableRecSetup: CH:" + ch + "  ON_OFF :"+ onOff);
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 1 confirms the channel: recording and the clock start, and mRecSetupOk marks
                    // the channel as held.
                    if (onOff == 1) {
                        mRecBtn.setEnabled(true);
                        startRecording();
                        Start_TimerMethod();
                        mRecSetupOk = true;
                    }
                    else if(onOff == 2) {
                        mRecSetupOk = false;
                        mRecBtn.setEnabled(false);
                        mAppStatus = App_Status.eState_DISCONNECTED;
                        openSetupPage();
                    }
                    else if(onOff == 0){
                        // 0 is interpreted by stage. After an unset request, the first reply
                        // clears mRecSetupOk and a further one returns to idle. While idle or
                        // waiting for the list without a channel, it reconnects.
                        if(mAppStatus == App_Status.eState_TRY_UNSET_CH && mRecSetupOk){
                            mRecSetupOk = false;
                        }
                        else if(mAppStatus == App_Status.eState_TRY_UNSET_CH && !mRecSetupOk){
                            mAppStatus = App_Status.eState_IDLE;
                        }
                        else if((mAppStatus == App_Status.eState_TRY_GET_CH || mAppStatus == App_Status.eState_IDLE) && !mRecSetupOk){
                            reConnect();
                        }
                    }

                }
            });
        }

        /**
         * The remaining listener methods are required by PacketSource_Listener and do nothing on
         * this screen.
         */
        @Override
        public void recvRespRelaySet(boolean onOff) {
        }

        @Override
        public void recvRespRelayInfo(byte ch, byte[] onOff) {

        }

        @Override
        public void recvRespOpenCH(int path, boolean isOpen) {
        }

        /**
         * called when received close channel
         */
        @Override
        public void recvRespCloseCH(int path) {
        }

        @Override
        public void recvRespPlayNormal(int path) {

        }

        @Override
        public void recvRespPlayFast(int path) {

        }

        @Override
        public void recvLastRecDateTime(int signal, int leassignal) {

        }

        @Override
        public void recvRecDate(boolean[] arrays) {

        }

        @Override
        public void recvRecTime(int path, boolean bsignal) {

        }

        @Override
        public void recvRespRandomSearch(int delayTime) {

        }

        @Override
        public void recvVODTransCtrl(int cmd) {

        }

        @Override
        public void recvRespDeviceAttach(boolean isSuccess) {

        }

        @Override
        public void recvRespDeviceDetach(boolean isSuccess) {
        }

        @Override
        public void recvRespDeviceRegCheck(boolean isSuccess) {

        }

        @Override
        public void recvAPacket(AudioPacket aPacket) {

        }

        @Override
        public void recvVPacket(VideoPacket vPacket) {

        }

        @Override
        public void recvEventLog(byte[] szLog, int sigCount) {

        }

        @Override
        public void recvEventLog_Ex(ArrayList<EventItem_Ex> items, long ver) {

        }

        @Override
        public void recvPOSPacket(POSPacket pPacket) {

        }

        @Override
        public void recvDeviceInfo(int nRes) {

        }
    }

    /**
     * Posted by recvError two seconds after a failure while recording; it reconnects with the
     * current mDeviceInfo.
     */
    class ReconHandler implements Runnable {

        @Override
        public void run() {
            connect(mDeviceInfo);
        }
    }

}
