/*
 * Shows live video from the single camera of the chosen room and lets the user pan it, save
 * snapshots and switch rooms. onCreate picks the room's camera, connects through the shared
 * MainActivity.m_objCam and registers this activity for SDK callbacks. onMsg starts video once the
 * connection reports status 11, and onStream queues raw packets in m_fifoVideo. A ThreadPlayVideo
 * worker drains that queue, decodes MJPEG or H264 into bitmaps and posts them to mHandler, which
 * paints them on the main thread into one reusable bitmap shown by jpgImageView. Boolean flags
 * shared by the worker, the handler and the lifecycle methods gate drawing, saving and
 * reconnection, and resourceReleaseBack tears down the worker, timer, connection and callbacks
 * before the activity goes away.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.samplesep2p_appsdk.CallbackService;
import com.example.samplesep2p_appsdk.FIFO;
import com.p2p.MSG_CONNECT_STATUS;
import com.p2p.MSG_SET_CAMERA_PARAM_REQ;
import com.p2p.SEP2P_AppSDK;
import com.p2p.STREAM_HEAD;
import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.VibratorUtil;
import com.utility.Convert;
import com.utility.SE_VideoCodec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 摄像头监视类
 */
public class CameraActivity extends Activity implements CallbackService.IMsg, CallbackService.IStream {
    /**
     * Message type sent with the camera parameter request built in setViewWidthAndHeight.
     */
    private static final int SEP2P_MSG_SET_CAMERA_PARAM_REQ = 290;
    /**
     * These are static, so every instance of this activity shares them; STR_DID_V is taken from
     * the camera's URL before each connect and is also the target of the parameter request.
     */
    private static String STR_USER;
    private static String STR_PWD;
    private static String STR_DID_V;
    private final String TAG = "CameraActivity";
    /**
     * Handler ids for decoded frames: 51 carries H264 frames under the key "image", 52 carries
     * MJPEG frames under "limage".
     */
    private static final int WHAT_updateVFrame = 51; // 消息类型：视频
    private static final int WHAT_updateLVFrame = 52;


    private List<Button> buttons = new ArrayList<Button>();
    protected static int viewId = 0; // 摄像头组索引

    protected RelativeLayout rl;

    /**
     * Created in onCreate before cameraInit and selCameraFromRoom, which post to it; the decode
     * thread and the timer also post through it instead of touching views.
     */
    protected Handler mHandler;// 主线程消息传送对象



    private ZalletorApplication application; // 全局变量

    private List<Room> rooms_list;
    private PopupWindow popupWindow;
    private List<Map<String, Object>> mData;

    private CameraDao cameraDao;
    private Camera camera;
    private TextView cameraName_tv;

    private CameraReceiver receiver;
    private Context context;
    private Timer myTimer;

    /**
     * Display surface: the handler allocates bitmapLiu at the size of the first frame, wraps it in
     * canvas and hands it to jpgImageView once, then draws later frames onto it in place.
     */
    Bitmap bitmapLiu;
    /**
     * Placeholder decoded from R.drawable.camera and shown by handler message 1 whenever video
     * stops.
     */
    Bitmap VideoBit = null;
    private ImageView jpgImageView;
    /**
     * True only while video is live and visible; while it is false the handler drops frames, the
     * pan buttons send nothing and snapshots are not offered.
     */
    private boolean isrung = false;

    /**
     * Held true by the handler while it paints a frame; saveSnapPicture waits for it to clear
     * before reading mLastFrame.
     */
    private boolean waitViewImageSetBit = false;
    /**
     * Set by saveSnapPicture during the write so the handler neither replaces mLastFrame nor
     * draws.
     */
    private boolean stopViewImageSetBit = false;
    /**
     * True from connectCamera until disconnectCamera, so connectDev is not called twice for one
     * session.
     */
    private boolean connectSetOnBit = false;
    /**
     * Set when the connection reaches status 11; onResume needs it together with connectSetOnBit
     * to turn isrung back on after a pause.
     */
    private boolean recoverViewShowBit = false;
    /**
     * Limits the timer cancel and disconnect in resourceReleaseBack to one run, because both quit
     * and onDestroy call it.
     */
    private boolean backReleaseDoBit = false;
    /**
     * The back key is swallowed until timer message 31 sets this.
     */
    private boolean backoutKeyFunOpenBit = false;

    /**
     * When true, the next frame makes the handler allocate a new bitmapLiu and canvas; set at
     * creation, after onPause, by disconnectCamera and when a decode thread starts.
     */
    private boolean restartShowViewSetBit = true;
    /**
     * Delay in ms before the timer's first message 31; selCameraFromRoom raises it to 3000 when it
     * finds a camera, and that happens before the timer is scheduled.
     */
    private long delayToSetBackCnt = 1000;
    Canvas canvas;

    /**
     * Latest frame handed to the handler; snapshots compress this bitmap.
     */
    private Bitmap mLastFrame;
    /**
     * Carries packets from onStream to ThreadPlayVideo.
     */
    private FIFO m_fifoVideo = new FIFO();
    /**
     * Non-null while a decode thread runs; startVideoView and stopVideoView use it to keep at most
     * one.
     */
    private ThreadPlayVideo m_threadPlayVideo = null;


    /**
     * 摄像头初始化
     */
    private void cameraInit() {
        // Routes SDK messages to onMsg and packets to onStream; resourceReleaseBack unregisters
        // both and clears msgCameraCallBackSetOn.
        CallbackService.setMyMessageInterface(this);
        CallbackService.setStreamInterface(this);
        CallbackService.msgCameraCallBackSetOn = true;
    }


    private void connectCamera() {
        // Guarded so that repeated presses do not start a second connection. STR_DID_V and camera
        // must already hold the current camera, whose stored user and password log in.
        if(!connectSetOnBit) {
            STR_USER = camera.getUser();
            STR_PWD = camera.getPassword();
            MainActivity.m_objCam.setInfo(STR_DID_V, STR_USER, STR_PWD, "", "");
            // The connection result arrives later through onMsg, where status 11 starts the video.
            MainActivity.m_objCam.connectDev(true);

            connectSetOnBit = true;
        }
    }

    private void disconnectCamera() {
        // Cleared first so onResume cannot revive isrung from here on, even when no connection was
        // open.
        recoverViewShowBit = false;
        if(connectSetOnBit) {
            connectSetOnBit = false;

            // Teardown order: the decode thread is stopped and joined first, then the device
            // stream is stopped, then the link is closed, with 50 ms pauses between the steps.
            stopVideoView();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            MainActivity.m_objCam.stopVideo();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            MainActivity.m_objCam.disconnectDev();

        }

        // These run even without an open connection, so the view stops accepting frames and the
        // next session reallocates the drawing bitmap.
        isrung = false;
        restartShowViewSetBit = true;
    }

    /**
     * 设置保存图片显示对话框
     */
    private void savePhotoDialogShow() {
        // On OK the listener checks isrung and mLastFrame again, since video may have stopped
        // while the dialog was open, and then saves on the main thread.
        Resources resource = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resource.getString(R.string.save_photo_tip));
        builder.setMessage(resource.getString(R.string.save_photo_mess));
        builder.setPositiveButton(
                resource.getString(R.string.save_photo_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 确定保存图片
                        if (isrung &&  mLastFrame!= null) {
                            saveSnapPicture();
                        }
                    }
                });
        builder.setNegativeButton(
                resource.getString(R.string.save_photo_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 取消保存
                        dialog.cancel();
                    }
                });
        // 设置对话框显示
        builder.create().show();
    }

    /**
     * 创建摄像头活动窗口
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);

        Log.d(TAG, "CameraActivity onCreate");
        cameraDao = new CameraDao(this);
        application = ZalletorApplication.getInstance();
        // Records which activity is in front; onResume sets it again on return.
        application.setActivityFlag(Constat.CAMERAACTIVITY);
        receiver = new CameraReceiver();
        BroadcastUtil.recBroadcast(receiver, this, Constat.CAMERA_ACTION);

        context = this;
        // Drawing state is cleared so the first frame allocates a fresh bitmap and canvas.
        canvas = null;
        bitmapLiu = null;
        restartShowViewSetBit = true;

        mLastFrame = null;
        backReleaseDoBit = false;
        backoutKeyFunOpenBit = false;

        jpgImageView = (ImageView)this.findViewById(R.id.jpgview);
        VideoBit = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.camera) ;

        Button cameraback_ib = (Button)findViewById(R.id.cameraback_ib);
        // The back button stays disabled until the timer posts message 31.
        cameraback_ib.setEnabled(false);

        Button connect_ib  = (Button)findViewById(R.id.connect_ib);
        connect_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);

                // Checks the current room again: more than one camera posts message 2, none posts
                // 255, exactly one posts 5 and connects; connectCamera uses the camera chosen
                // earlier by selCameraFromRoom or selRoom, not this list.
                List<Camera> cameraList = cameraDao.selCameraFromRoomNo(Constat.ROOMNO);
                if (cameraList.size() > 1) {
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }else if (cameraList.size() == 0) {
                    Message msg = new Message();
                    msg.what = 255;
                    mHandler.sendMessage(msg);
                }else {
                    Message msg = new Message();
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                    connectCamera();
                }
            }
        });

        Button disconnect_ib = (Button)findViewById(R.id.disconnect_ib);
        disconnect_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);

                // Cleared before the disconnect so frames still queued in the handler are dropped,
                // and message 1 brings back the placeholder.
                isrung = false;

                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);

                disconnectCamera();
            }
        });

        // 设置截图按钮监听事件
        ImageButton save_photo = (ImageButton) findViewById(R.id.photo_ib);
        save_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 添加震动
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);
                // A snapshot is offered only while video is live and at least one frame has
                // reached the handler.
                if (isrung && mLastFrame!= null) {
                    savePhotoDialogShow();
                }
            }
        });


        // 设置上移按钮监听事件
        ImageButton up_ib = (ImageButton) findViewById(R.id.up_ib);
        up_ib.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View v) {
                // 添加震动
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);
                try {
                    // Pan commands run on a new thread so PTZCtrol does not block the UI; up sends
                    // 1, down 2, left 3 and right 4, and isrung is read inside the thread when it
                    // runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 摄像头在线时才转动
                            if (isrung) {
                                MainActivity.m_objCam.PTZCtrol(1);
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 设置下移按钮监听事件
        ImageButton down_ib = (ImageButton) findViewById(R.id.down_ib);
        down_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 添加震动
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 摄像头在线时才转动
                            if (isrung) {
                                MainActivity.m_objCam.PTZCtrol(2);
                            }
                        }
                    }).start();

                    ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 设置左移按钮监听事件
        ImageButton left_ib = (ImageButton) findViewById(R.id.left_ib);
        left_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 添加震动
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);

                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 摄像头在线时才转动
                            if (isrung) {
                                MainActivity.m_objCam.PTZCtrol(3);
                            }
                        }
                    }).start();

                    ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 设置右移按钮监听事件
        ImageButton right_ib = (ImageButton) findViewById(R.id.right_ib);
        right_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 添加震动
                VibratorUtil vibrator = new VibratorUtil();
                vibrator.setVirbrator(CameraActivity.this);

                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 摄像头在线时才转动
                            if (isrung) {
                                MainActivity.m_objCam.PTZCtrol(4);
                            }
                        }
                    }).start();

                    ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // 主线程Handler，用于响应多个从线程的消息
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Every UI change goes through here: frame messages 51 and 52, placeholder 1,
                // toasts 2 to 8, 28 to 30 and 255, and 31, which unlocks the back button and back
                // key.
                switch (msg.what) {
                    case WHAT_updateVFrame:

                        // Frames are ignored unless isrung; waitViewImageSetBit stays true while
                        // painting so a pending snapshot waits.
                        Bitmap bmp = msg.getData().getParcelable("image");
                        if(isrung) {
                            waitViewImageSetBit = true;
                            if(bmp != null && !stopViewImageSetBit) {
                                try {
                                    mLastFrame = bmp;

                                    // The surface is allocated only on the first frame or after a
                                    // restart and copies the frame's width, height and config,
                                    // e.g. a 640x352 RGB_565 frame gives a 640x352 RGB_565 surface
                                    // that later frames overwrite.
                                    if((canvas == null) || (bitmapLiu == null) || (restartShowViewSetBit)) {
                                        bitmapLiu = null;
                                        canvas = null;
                                        restartShowViewSetBit = false;
                                        bitmapLiu = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                                        canvas = new Canvas(bitmapLiu);
                                        jpgImageView.setImageBitmap(bitmapLiu);
                                    }

                                    if((canvas != null) && (bitmapLiu != null) ) {
                                        // Drawn at 0,0 without scaling; invalidate makes the
                                        // ImageView redraw the shared bitmap.
                                        canvas.drawBitmap(bmp, 0, 0, new Paint());
                                        jpgImageView.invalidate();
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    // The flag is cleared before break so a waiting snapshot does
                                    // not wait forever.
                                    waitViewImageSetBit = false;
                                    break;
                                }

                            }
                            waitViewImageSetBit = false;
                        }
                        break;
                    case 1:
                        if (VideoBit != null) {
                            try {
                                // Swaps the ImageView back to the placeholder; a later frame needs
                                // restartShowViewSetBit to put bitmapLiu back.
                                jpgImageView.setImageBitmap(VideoBit);
                            }catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            jpgImageView.postInvalidate();
                        }
                        break;
                    case 2:
                        Toast.makeText(CameraActivity.this,
                                R.string.room_have_cameras_error,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(CameraActivity.this,
                                R.string.room_not_have_camera,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(CameraActivity.this,
                                R.string.camera_has_set,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(CameraActivity.this,
                                R.string.camera_connecting,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        Toast.makeText(CameraActivity.this,
                                R.string.camera_not_connected,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        ToastUtil.showToast(CameraActivity.this, R.string.fail);
                        break;
                    case 8:
                        ToastUtil.showToast(CameraActivity.this, R.string.connecting_camera_start);
                        break;
                    case 28:
                        ToastUtil.showToast(CameraActivity.this,
                                R.string.save_picsnap_sucessful);
                        break;
                    case 29:
                        ToastUtil.showToast(CameraActivity.this,
                                R.string.save_picsnap_fail);
                        break;
                    case 30:
                        ToastUtil.showToast(CameraActivity.this,
                                R.string.save_picsnap_sdfail);
                        break;
                    case 31:
                        // The timer posts this first after delayToSetBackCnt ms and then every
                        // 6000 ms; only the first one changes anything, the later ones repeat the
                        // same unlock.
                        Button cameraback_ib = (Button)findViewById(R.id.cameraback_ib);
                        cameraback_ib.setEnabled(true);
                        backoutKeyFunOpenBit = true;
                        break;
                    case 255:
                        ToastUtil.showToast(CameraActivity.this, R.string.room_not_have_camera);
                        break;
                    case WHAT_updateLVFrame:
                        // MJPEG frames follow the same painting steps as message 51, read under
                        // the key "limage".
                        Bitmap lbmp = msg.getData().getParcelable("limage");
                        if(isrung) {
                            waitViewImageSetBit = true;
                            if(lbmp != null && !stopViewImageSetBit) {
                                try{
                                    mLastFrame = lbmp;

                                    if((canvas == null) || (bitmapLiu == null) || (restartShowViewSetBit)) {
                                        bitmapLiu = null;
                                        canvas = null;
                                        restartShowViewSetBit = false;

                                        bitmapLiu = Bitmap.createBitmap(lbmp.getWidth(), lbmp.getHeight(), lbmp.getConfig());
                                        canvas = new Canvas(bitmapLiu);
                                        jpgImageView.setImageBitmap(bitmapLiu);
                                    }

                                    if((canvas != null) && (bitmapLiu != null) ) {
                                        canvas.drawBitmap(lbmp, 0, 0, new Paint());
                                        jpgImageView.invalidate();
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    waitViewImageSetBit = false;
                                    break;
                                }

                            }

                            waitViewImageSetBit = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // 初始化摄像头
        cameraInit();

        // Loaded once; selectRoom shows this list and selRoom indexes into it.
        rooms_list = new RoomDao(context).selAllRoom();
        cameraName_tv = (TextView) findViewById(R.id.cameraName_tv);
        // 第一次进入摄像头
        if (Constat.ROOMNO == -1) {
            // Constat.ROOMNO is static and survives between visits; -1 means no room chosen yet,
            // so the first room is taken, and with no rooms selCameraFromRoom still runs with -1.
            if (rooms_list.size() > 0) {
                Constat.ROOMNO = rooms_list.get(0).getRoomNo();
            }
        }

        // Reset here and raised to 3000 by selCameraFromRoom when a camera is found, so with one
        // camera the back button unlocks after 3 s, otherwise after 1 s.
        delayToSetBackCnt = 1000;
        selCameraFromRoom();


        myTimer = new Timer();
        // Posts message 31 after the delay and then every 6000 ms until resourceReleaseBack
        // cancels the timer.
        myTimer.schedule(new MyTimerTask(), delayToSetBackCnt, 6000);

    }

    @Override
    public void onResume() {
        super.onResume();
        application.setActivityFlag(Constat.CAMERAACTIVITY);

        // The display comes back only if the connection is still open and had reached status 11;
        // disconnectCamera clears recoverViewShowBit.
        if (connectSetOnBit && recoverViewShowBit) {
            isrung = true;
        }
    }

    private boolean saveImage(String fileName, android.graphics.Bitmap frame) {
        // Writes frame as PNG to fileName and returns true; a null or empty name, or any
        // exception, returns false, closing the stream if it was opened.
        FileOutputStream fos = null;
        boolean bErr = false;
        if(fileName != null && fileName.length()>0) {
            try {
                fos = new FileOutputStream(fileName);
                frame.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                bErr = true;
                System.out.println("saveImage(.): " + e.getMessage());
            } finally {
                if(bErr) {
                    if(fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static String getFileNameWithTime() {
        // Builds "M", year, month, day, "_", hour, minute, second, padding any part below 10 with
        // a leading zero (month 3 becomes "03"), so names sort by time; two saves in the same
        // second get the same name.
        final Calendar c = Calendar.getInstance();
        final int mYear = c.get(Calendar.YEAR); //获取当前年份
        final int mMonth = c.get(Calendar.MONTH) + 1;//获取当前月份
        final int mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码
        final int mHour = c.get(Calendar.HOUR_OF_DAY);
        final int mMinute = c.get(Calendar.MINUTE);

        final int mSec = c.get(Calendar.SECOND);
        c.get(Calendar.MILLISECOND);

        StringBuffer dataBuff = new StringBuffer();

        dataBuff.append('M');
        dataBuff.append(mYear);
        if(mMonth<10) dataBuff.append('0');
        dataBuff.append(mMonth);
        if(mDay<10) dataBuff.append('0');
        dataBuff.append(mDay);
        dataBuff.append('_');
        if(mHour<10) dataBuff.append('0');
        dataBuff.append(mHour);
        if(mMinute<10) dataBuff.append('0');
        dataBuff.append(mMinute);
        if(mSec<10) dataBuff.append('0');
        dataBuff.append(mSec);

        return dataBuff.toString();
    }


    private static boolean isSDCardValid() {
        // True only when external storage reports MEDIA_MOUNTED.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 拍照保存
     */

    public void saveSnapPicture() {
        // The folder is the external storage root plus "/SmartHome/" plus the trimmed camera URL,
        // so each camera has its own folder; camera must be non-null here, and missing folders are
        // created.
        if (isSDCardValid()) {

            // Freezes mLastFrame for the save; cleared again at the end whether the write worked
            // or not.
            stopViewImageSetBit = true;

            // 获取文件路径
            String strSavePath = Environment
                    .getExternalStorageDirectory().getPath()
                    + "/"
                    + "SmartHome"
                    + "/"
                    + camera.getUrl().trim() + "/";
            System.out.println("strSavePath:"+ strSavePath);

            File file = new File(strSavePath);
            if (!file.exists())
            {
                file.mkdirs();
            }

            // 等待当前帧显示完成
            while(waitViewImageSetBit) {

            }

            // The outcome goes through the handler: 28 on success, 29 on a file or I/O error, and
            // 30 when storage is not mounted.
            if (mLastFrame!= null){

                File lastFile = new File(strSavePath + getFileNameWithTime()
                        + ".png");
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(
                            new FileOutputStream(lastFile));

                    mLastFrame.compress(Bitmap.CompressFormat.PNG, 80, bos);
                    bos.flush();
                    bos.close();

                    Message msg = new Message();
                    msg.what = 28;
                    mHandler.sendMessage(msg);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 29;
                    mHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 29;
                    mHandler.sendMessage(msg);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            stopViewImageSetBit = false;

        } else {
            Message msg = new Message();
            msg.what = 30;
            mHandler.sendMessage(msg);
        }

    }


    @Override
    public void onPause() {
        // isrung is cleared first so frames arriving during the pause are dropped, message 1
        // restores the placeholder, and after a 500 ms sleep restartShowViewSetBit makes the first
        // frame after resume reallocate the surface.
        isrung = false;

        Message msg = new Message();
        msg.what = 1;
        mHandler.sendMessage(msg);

        try {
            Thread.sleep(500);
        }   catch (Exception e) {
        }

        restartShowViewSetBit = true;
        super.onPause();
    }

    /**
     * 选择房间
     *
     * @param v
     */
    public void selectRoom(View v) {
        // With no rooms a toast is shown and no popup opens.
        if (rooms_list == null || rooms_list.size() == 0) {
            ToastUtil.showToast(context, R.string.noRoom);
            Log.e(TAG, "没有房间");
            return;
        }

        LayoutInflater cameraInflater = LayoutInflater.from(context);
        View view = cameraInflater.inflate(R.layout.select_room_popup,
                null);
        ListView selectRoom_lv = (ListView) view
                .findViewById(R.id.selectRoom_lv);

        SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(
                context, rooms_list);
        selectRoom_lv.setAdapter(selectRoomAdapter);

        // 设置窗口位置及大小
        int x = ScreenPixel.SCREEN_WIDTH * 692 / 960;
        int y = ScreenPixel.SCREEN_HEIGHT * 66 / 640;
        int width = ScreenPixel.SCREEN_WIDTH * 254 / 960;
        int height = ScreenPixel.SCREEN_HEIGHT * 241 / 640;

        // Each call builds a new popup; selRoom dismisses the most recent one.
        popupWindow = null;
        popupWindow = new PopupWindow(view, width, height);
        PopupWindowUtil.initPopup(popupWindow,
                context.getResources().getDrawable(R.drawable.popup_bg));
        popupWindow.showAtLocation(view, 0, x, y);
    }

    /**
     * 选择房间后开始连接相应摄像头
     *
     * @param v
     */
    public void selRoom(View v) {
        Log.d(TAG, "start selRoom");
        // The tapped row's tag must hold an Integer index into rooms_list.
        int roomIndex = (Integer) v.getTag();
        Room room = rooms_list.get(roomIndex);
        PopupWindowUtil.disPopup(popupWindow);
        // 只有选择了其他房间时才重新连接
        if (Constat.ROOMNO != room.getRoomNo()) {
            Constat.ROOMNO = room.getRoomNo();

            // The name is cleared, the display stopped and the old camera disconnected before the
            // new room's cameras are read; camera ends up null unless exactly one is found.
            cameraName_tv.setText("");

            isrung = false;

            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);

            disconnectCamera();

            List<Camera> cameraList = cameraDao
                    .selCameraFromRoomNo(Constat.ROOMNO);
            if (cameraList.size() > 1) {
                camera = null;// 格式化当前摄像头
                Log.d(TAG, "数据异常，当前房间的摄像头数量大于1");

                Message msg1 = new Message();
                msg1.what = 2;
                mHandler.sendMessage(msg1);

            } else if (cameraList.size() == 0) {
                camera = null;// 格式化当前摄像头
                Log.d(TAG, "此房间没有摄像头");

                Message msg1 = new Message();
                msg1.what = 255;
                mHandler.sendMessage(msg1);

            } else {
                try {
                    // One-second pause on the main thread between the disconnect and the new
                    // connect.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg1 = new Message();
                msg1.what = 5;
                mHandler.sendMessage(msg1);

                camera = cameraList.get(0);

                cameraName_tv.setText(camera.getName());
                // The device id comes from the camera URL; connectCamera reads the user and
                // password from camera.
                STR_DID_V = camera.getUrl();
                connectCamera();

                Log.d(TAG, camera.toString());
            }
            Log.d(TAG, "end" + " " + "selCameraFromRoom");
        }

    }

    public void quit() {

        // Resources are released before finish; onDestroy calls resourceReleaseBack again, and
        // backReleaseDoBit skips the second disconnect.
        resourceReleaseBack();

        finish();
    }

    public void back(View v) {
        quit();
    }

    private void selCameraFromRoom() {
        Log.d(TAG, "start" + " " + "selCameraFromRoom");
        // Same three-way choice as selRoom but with no disconnect or pause, since it runs at
        // creation; finding a camera also lengthens the back-key delay to 3000 ms.
        List<Camera> cameraList = cameraDao
                .selCameraFromRoomNo(Constat.ROOMNO);
        if (cameraList.size() > 1) {
            camera = null;// 格式化当前摄像头
            Log.d(TAG, "数据异常，当前房间的摄像头数量大于1");

            Message msg1 = new Message();
            msg1.what = 2;
            mHandler.sendMessage(msg1);

        } else if (cameraList.size() == 0) {
            camera = null;// 格式化当前摄像头
            Log.d(TAG, "此房间没有摄像头");

            Message msg1 = new Message();
            msg1.what = 255;
            mHandler.sendMessage(msg1);

        } else {
            Message msg1 = new Message();
            msg1.what = 5;
            mHandler.sendMessage(msg1);
            camera = cameraList.get(0);

            cameraName_tv.setText(camera.getName());
            STR_DID_V = camera.getUrl();
            connectCamera();
            delayToSetBackCnt = 3000;

            Log.d(TAG, camera.toString());
        }
        Log.d(TAG, "end" + " " + "selCameraFromRoom");
    }

    /**
     * 广播接收者，不处理任何广播
     */
    private class CameraReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onMsg(String did, int type, byte[] param, int len, int pValue) {
        // 256：连接状态消息
        if(type == 256 ) {

            // Only status 11 acts: it starts device video and the decode thread and marks the
            // display live and recoverable; every other status is only logged.
            MSG_CONNECT_STATUS stConnectStatus = new MSG_CONNECT_STATUS(param);
            System.out.println("MainActivity] CONNECT_STATUS_CONNECTING, getConnectStatus=" + stConnectStatus.getConnectStatus());
            switch (stConnectStatus.getConnectStatus()) {
                case 0:
                    System.out.println("MainActivity] CONNECT_STATUS_CONNECTING");
                    break;

                case 2:
                    System.out.println("MainActivity] CONNECT_STATUS_ONLINE");
                    break;

                case 11:
                    System.out.println("MainActivity] CONNECT_STATUS_CONNECTED");
                    MainActivity.m_objCam.startVideo();
                    startVideoView();
                    isrung = true;
                    recoverViewShowBit = true;
                    break;
                case 4:
                    System.out.println("MainActivity] CONNECT_STATUS_DISCONNECT");
                    break;
                case 6:
                    System.out.println("MainActivity] CONNECT_STATUS_DEVICE_NOT_ONLINE");
                    break;
                case 7:
                    System.out.println("MainActivity] CONNECT_STATUS_CONNECT_TIMEOUT");
                    break;
                case 5:
                    System.out.println("MainActivity] CONNECT_STATUS_INVALID_ID");
                    break;
                case 8:
                    System.out.println("MainActivity] CONNECT_STATUS_WRONG_USER_PWD");
                    break;
                case 10:
                    System.out.println("MainActivity] CONNECT_STATUS_EXCEED_MAX_USER");
                    break;
            }
        }

    }

    synchronized public Bitmap getLastFrame() {
        return mLastFrame;
    }

    private void setViewWidthAndHeight(){
        // Builds the request from fixed arguments and sends it to STR_DID_V with type 290; the
        // send result is not checked.
        MSG_SET_CAMERA_PARAM_REQ myCameraParamSetOb = new MSG_SET_CAMERA_PARAM_REQ();
        byte bytSetCamParaReq[] = myCameraParamSetOb.getBytes(2, 0, 0, 0, 0, 0, 0,
                0, 1);
        SEP2P_AppSDK.SEP2P_SendMsg(STR_DID_V,
                SEP2P_MSG_SET_CAMERA_PARAM_REQ,
                bytSetCamParaReq, bytSetCamParaReq.length);
    }

    public void startVideoView() {
        // The request goes out before the thread check and, when a new thread starts, once more
        // after it; if a thread already exists nothing else happens, so there is never a second
        // decoder.
        setViewWidthAndHeight();
        if(m_threadPlayVideo == null) {
            CallbackService.setStreamInterface(this);

            m_threadPlayVideo = new ThreadPlayVideo();
            m_threadPlayVideo.start();

            setViewWidthAndHeight();

        }
    }

    public void stopVideoView() {
        // stopPlay blocks until the thread ends and drains the queue; resetting to null lets
        // startVideoView create a fresh thread.
        if(m_threadPlayVideo != null) {
            m_threadPlayVideo.stopPlay();
            m_threadPlayVideo = null;
        }
    }

    protected void updateVFrame(Bitmap bmp, int videoNo) {
        // Called from the decode thread; the bitmap travels to the main thread inside the
        // message's Bundle.
        Message message = new Message();
        message.what = WHAT_updateVFrame;

        Bundle data = new Bundle();
        data.putParcelable("image", bmp);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    protected void updateLVFrame(Bitmap bmp, int videoNo) {
        Message message = new Message();
        message.what = WHAT_updateLVFrame;

        Bundle data = new Bundle();
        data.putParcelable("limage", bmp);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    class ThreadPlayVideo  extends Thread {
        /**
         * 640*480*2 = 614400 bytes, room for one 640x480 RGB_565 frame at 2 bytes per pixel; the
         * decoder is given this capacity on each call.
         */
        public static final int MAX_FRAMEBUF  	    = 640*480*2;

        volatile boolean bPlaying = true;

        long mTick1 = 0;
        STREAM_HEAD stStreamHead = new STREAM_HEAD();
        boolean bFirstFrame_video = true;
        int nWidth[] = new int[1];
        int nHeigh[] = new int[1];
        byte out_bmp565[] = new byte[MAX_FRAMEBUF];
        int ppHandleH264[] = new int[1];
        int in_outLen[] = new int[1];

        /**
         * Default surface is 640x352 RGB_565, so 640*352*2 = 450560 bytes; it is replaced when the
         * decoder reports another size.
         */
        int bmpWidth = 640;
        int bmpHeight = 352;
        Bitmap bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
        ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
        int bmpSizeInBytes =  bmpWidth * bmpHeight * 2;


        /**
         * Pair of baselines, first device timestamp and local time, used to pace playback.
         */
        long m_nFirstTickLocal_video = 0;
        long m_nTick2_video = 0;
        long m_nFirstTimestampDevice_video = 0;

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadPlayVideo going...");

            // Forces the handler to reallocate the display bitmap for this stream.
            restartShowViewSetBit = true;

            // -1 means no decoder; the handle is used and destroyed only when above -1.
            ppHandleH264[0] = -1;
            SE_VideoCodec.SEVideo_Create((short)1, ppHandleH264);
            // Drops packets queued before this thread started.
            m_fifoVideo.removeAll();
            bytBuffer.clear();

            while (bPlaying) {
                // Polls every 4 ms while the queue is empty; an interrupt only retries, and the
                // loop ends only when bPlaying is false.
                if(m_fifoVideo.isEmpty()) try {
                    Thread.sleep(4);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                if(mTick1 == 0) {
                    mTick1 = System.currentTimeMillis();
                }
                byte[] videoData = m_fifoVideo.removeHead();
                if(videoData != null ) {
                    myDoVideoData(videoData);
                }
            }
            // The decoder is destroyed on this thread after the loop, so it is never destroyed
            // during a decode.
            if(ppHandleH264[0] > -1) {
                SE_VideoCodec.SEVideo_Destroy(ppHandleH264);
                ppHandleH264[0] = -1;
            }

            System.out.println("===ThreadPlayVideo exit.");
        }

        public void stopPlay() {
            // bPlaying is volatile so the loop sees the change; join waits until the decoder is
            // destroyed, then leftover packets are removed so a restart begins with an empty
            // queue.
            bPlaying = false;
            if(isAlive()) try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (!m_fifoVideo.isEmpty())
                m_fifoVideo.removeHead();
        }

        private void myDoVideoData(byte[] pAVData) {
            int nFrameSize;
            // The header is parsed from the packet and the payload after the first 24 bytes is
            // shifted to the start of the same array.
            stStreamHead.setData(pAVData);
            switch (stStreamHead.getCodecID()) {
                case 1: // MJPEG
                    nFrameSize = stStreamHead.getStreamDataLen();
                    // MJPEG decodes the whole remainder rather than getStreamDataLen bytes; a null
                    // result is still posted and the handler ignores it.
                    System.arraycopy(pAVData, 24, pAVData, 0, pAVData.length-24);

                    Bitmap bmp = BitmapFactory.decodeByteArray(pAVData, 0, pAVData.length-24);
                    bmpLast = bmp;
                    updateLVFrame(bmpLast, 0);
                    if(bmp != null) {
                        System.out.println("mjpeg执行这里－－－");
                    }
                    break;

                case 2: // H264
                    if(ppHandleH264[0] > -1 ) {
                        // H264 packets are skipped until the first one whose header parameter is
                        // 0; after that every packet is decoded.
                        if(!bFirstFrame_video || stStreamHead.getParameter() == 0) {
                            bFirstFrame_video = false;
                            nFrameSize = stStreamHead.getStreamDataLen();
                            // Drops packets shorter than the 24-byte header or claiming more
                            // payload than they hold, e.g. a 1000-byte packet may claim at most
                            // 976.
                            if(pAVData.length < 24 || nFrameSize > pAVData.length - 24)
                                break;
                            System.arraycopy(pAVData, 24, pAVData, 0, pAVData.length-24);
                            // The body runs at most once: nFrameSize is set to 0 at the end, and a
                            // decode error or a stop request breaks out earlier.
                            while(nFrameSize > 0) {
                                // Reset before each decode because the call writes the produced
                                // length back into it.
                                in_outLen[0] = MAX_FRAMEBUF;
                                if(SE_VideoCodec.SEVideo_Decode2RGB565(ppHandleH264[0], pAVData, nFrameSize, out_bmp565, in_outLen, nWidth, nHeigh) < 0)
                                    break;

                                if(!bPlaying)
                                    break;
                                if(nWidth[0] > 0 && nHeigh[0] > 0) {
                                    // A new size rebuilds the bitmap and byte count, e.g. 320x240
                                    // gives 320*240*2 = 153600 bytes.
                                    if(nWidth[0] != bmpWidth || nHeigh[0] != bmpHeight) {
                                        bmpWidth = nWidth[0];
                                        bmpHeight = nHeigh[0];
                                        bmpSizeInBytes =  bmpWidth * bmpHeight * 2;
                                        bmpLast = null;
                                        bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
                                    }
                                }

                                long nCurDevTimeStamp = stStreamHead.getTimestamp();
                                m_nTick2_video = System.currentTimeMillis();

                                if(m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video == 0) {
                                    m_nFirstTimestampDevice_video = nCurDevTimeStamp;
                                    m_nFirstTickLocal_video = m_nTick2_video;
                                }

                                // If either clock runs backwards the baselines restart from the
                                // current frame.
                                if(m_nTick2_video < m_nFirstTickLocal_video ||
                                        nCurDevTimeStamp < m_nFirstTimestampDevice_video) {
                                    m_nFirstTimestampDevice_video = nCurDevTimeStamp;
                                    m_nFirstTickLocal_video = m_nTick2_video;
                                }

                                // Device time elapsed minus local time elapsed: if the device is
                                // 2000 ms past its baseline and local time 1900 ms, the thread
                                // sleeps 100 ms; gaps of 10 ms or less, or 500 ms or more, cause
                                // no sleep.
                                long nDiffTimeStamp = (nCurDevTimeStamp-m_nFirstTimestampDevice_video) - (m_nTick2_video-m_nFirstTickLocal_video);
                                // 按设备时间戳控制播放速度
                                {
                                    if(nDiffTimeStamp > 10 && nDiffTimeStamp < 500) {
                                        try {
                                            Thread.sleep(nDiffTimeStamp);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }


                                // Only the bytes for the current size are wrapped, so
                                // copyPixelsFromBuffer reads exactly one frame.
                                bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
                                bmpLast.copyPixelsFromBuffer(bytBuffer);
                                // A copy of bmpLast is posted for every frame. The handler keeps
                                // that copy as mLastFrame.
                                updateVFrame(bmpLast.copy(Bitmap.Config.RGB_565, false), 0);
                                nFrameSize = 0;
                            }

                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onStream(String did, byte[] param, int len, int type){
        // Packets whose first four bytes, read little-endian, give 256 or more are dropped; the
        // rest go to the decode queue with their length.
        if(Convert.byteArrayToInt_Little(param, 0) < 256) {
            System.out.println("TouchedView::onStream, video nDataSize=" + len);
            m_fifoVideo.addLast(param, len);
        }

    }

    public static String byteArrayToString(byte[] data) {
        // Null gives an empty string; otherwise the bytes are decoded with the platform default
        // charset.
        if(data == null) return "";
        else
            return new String(data);
    }

    public class MyTimerTask extends TimerTask {
        @Override
        public void run () {
            // Runs on the Timer thread, so it posts message 31 instead of touching the back
            // button.
            Message msg = new Message();
            msg.what = 31;
            mHandler.sendMessage(msg);
        }
    }

    private void resourceReleaseBack() {

        // The display and decode thread are stopped on every call; the timer cancel and disconnect
        // happen only on the first call.
        isrung = false;

        stopVideoView();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        CallbackService.msgCameraCallBackSetOn = false;
        if(!backReleaseDoBit) {
            backReleaseDoBit = true;

            if(myTimer!= null) {
                myTimer.cancel();
                myTimer = null;
            }
            disconnectCamera();
        }

        // Unregistering both callbacks stops the SDK from calling into this activity after it is
        // gone.
        CallbackService.setMyMessageInterface(null);
        CallbackService.setStreamInterface(null);

        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Before message 31 the key is consumed and nothing happens; afterwards resources
                // are released and default handling finishes the activity.
                if(backoutKeyFunOpenBit) {
                    quit();
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy()");

        // Runs the release again in case the activity ends without quit; the broadcast receiver is
        // unregistered afterwards.
        resourceReleaseBack();

        BroadcastUtil.unregisterBroadcast(receiver, CameraActivity.this);
        super.onDestroy();
    }
}
