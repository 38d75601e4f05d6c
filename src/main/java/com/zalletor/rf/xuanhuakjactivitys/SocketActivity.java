/*
 * Shows the sockets (device type 4) of the chosen room in a two-row grid, lets the user switch
 * rooms from a popup list, and sends on/off commands through MinaService. onCreate picks the room,
 * stored in the static Constat.ROOMNO, and onResume builds the grid. ctrlSocket shows a progress
 * popup, then on a worker thread builds the command, queues one resend and one timeout message on
 * handler, and sends it. Replies come back as broadcasts to SocketCtrlReceiver, which reports the
 * result only while the timeout message is still pending; otherwise the timeout branch reports
 * failure. imageView, isOn and ctrlCmd are shared by the click, the handler and the receiver.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.adapter.SelectRoomAdapter;
import com.zalletor.rf.adapter.SocketsAdapter;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.util.List;

/**
 * 插座控制页面
 */
public class SocketActivity extends Activity {
    private final static String TAG = "SocketActivity";
    private LayoutInflater inflater;                //布局填充器
    private PopupWindow popupWindow;                //PopupWindow
    /**
     * Icon of the socket last clicked; ctrlSocket highlights it, and the timeout branch and the
     * receiver reset it to the normal drawable.
     */
    private ImageView imageView;                    //指向临时控制用的ImageView
    private TextView room_tv;                       //房间名称
    private List<Room> rooms_list;                  //房间集合
    private Room room;                              //选中这个房间
    private List<DeviceInfo> sockets_list;           //插座集合
    private Context context;                        //上下文
    /**
     * Written by the worker thread in ctrlSocket and read again by the resend thread in handler.
     */
    private static byte[] ctrlCmd;                     //插座控制命令码
    private SocketCtrlReceiver socketCtrlReceiver;    //接收控制插座广播
    private DeviceInfoDao deviceInfoDao;            //设备表操作类
    private SocketsAdapter socketsAdapter;            //插座集合适配器
    /**
     * Gates ctrlSocket; onCreate sets it from whether a room was found, and setSocketsView
     * overwrites it from the real socket count.
     */
    private static boolean isHashSockets = false;    //判断是否有插座
    /**
     * Set on the worker thread before the timers are queued, then read by the handler and the
     * receiver to pick the on or off toast text.
     */
    private boolean isOn;                              //false为关，true为开

    //接收到消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the main thread, because the Handler is created while the activity is
        // constructed there.
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;
            if (msgWhat == What.CTRL_RESENT_WHAT) { //重新发送控制插座命令
                Log.w(TAG, "重新发送控制指令");
                // The resend goes to its own thread; a nonzero return from send counts as failure
                // and gets exactly one immediate retry.
                new Thread() {
                    public void run() {
                        int sentRet = MinaService.send(ctrlCmd);
                        if (sentRet != 0) {
                            MinaService.send(ctrlCmd);
                        }
                    }
                }.start();
            } else if (msgWhat == What.CTRL_TIMEOUT_WHAT) {    //插座控制超时
                Log.e(TAG, "控制超时");
                // Clears any resend still queued, so nothing more is sent after failure is shown.
                handler.removeMessages(What.CTRL_RESENT_WHAT);
                handler.removeMessages(What.CTRL_TIMEOUT_WHAT);

                PopupWindowUtil.disPopup(popupWindow);
                ToastUtil.showToast(context, isOn ? R.string.socket_on_fail : R.string.socket_off_fail);
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.socket_ctrl_n));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.socket);

        this.context = SocketActivity.this;

        //Socket控制广播接收
        this.socketCtrlReceiver = new SocketCtrlReceiver();
        // The receiver stays registered until onDestroy unregisters it.
        BroadcastUtil.recBroadcast(this.socketCtrlReceiver, this.context, Constat.SOCKET_ACTION);

        inflater = LayoutInflater.from(SocketActivity.this);
        deviceInfoDao = new DeviceInfoDao(this.context);
        room_tv = (TextView) findViewById(R.id.room_tv);

        rooms_list = new RoomDao(context).selAllRoom();
        // With no room chosen yet (-1), the first room becomes the default and is stored in
        // Constat.ROOMNO. Otherwise the loop looks for the stored number; if no room matches, room
        // stays null.
        if (Constat.ROOMNO == -1 && rooms_list.size() > 0) { //房间选择默认为第一个
            room = rooms_list.get(0);
            Constat.ROOMNO = rooms_list.get(0).getRoomNo();
        } else {
            for (Room r : rooms_list) {
                if (r.getRoomNo() == Constat.ROOMNO) {
                    room = r;
                    break;
                }
            }
        }

        //默认显示
        if (room != null) {
            // Only provisional, since onResume calls setSocketsView, which resets it from the
            // socket count.
            isHashSockets = true;
            room_tv.setText(room.getName());
        } else {
            isHashSockets = false;
        }
    }

    protected void onResume() {
        super.onResume();
        // Records this screen in the application-wide flag before the grid is rebuilt.
        ZalletorApplication.getInstance().setActivityFlag(Constat.SOCKETACTIVITY);
        // The grid is rebuilt on every resume, so it matches the current device table.
        setSocketsView();
    }

    /**
     * 切换房间
     */
    public void selectRoom(View v) {
        if (rooms_list == null || rooms_list.size() == 0) {
            ToastUtil.showToast(context, R.string.noRoom);
            Log.e(TAG, "没有房间");
            return;
        }

        View view = inflater.inflate(R.layout.select_room_popup, null);
        ListView selectRoom_lv = (ListView) view.findViewById(R.id.selectRoom_lv);
        SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(SocketActivity.this.context, rooms_list);
        selectRoom_lv.setAdapter(selectRoomAdapter);

        // Scales a 960x640 reference layout to the screen, multiplying before dividing to keep
        // integer precision; on a 1920-wide screen x = 1920*692/960 = 1384 and width =
        // 1920*254/960 = 508.
        int x = ScreenPixel.SCREEN_WIDTH * 692 / 960,
                y = ScreenPixel.SCREEN_HEIGHT * 66 / 640,
                width = ScreenPixel.SCREEN_WIDTH * 254 / 960,
                height = ScreenPixel.SCREEN_HEIGHT * 241 / 640;

        popupWindow = null;
        popupWindow = new PopupWindow(view, width, height);
        PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.popup_bg));
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 选择了一个房间
     */
    public void selRoom(View v) {
        // The clicked row's tag must be an Integer index into rooms_list.
        int position = (Integer) v.getTag();
        room = rooms_list.get(position);
        // Storing the number in Constat.ROOMNO makes setSocketsView query this room.
        Constat.ROOMNO = room.getRoomNo();
        room_tv.setText(room.getName());
        setSocketsView();
        PopupWindowUtil.disPopup(popupWindow);
    }

    /**
     * 点击开关，切换插座的开关状态
     */
    public void ctrlSocket(View v) {
        // A return of -1 from checkNet is treated as no network.
        if (NetUtil.checkNet(context) == -1) {
            ToastUtil.showToast(context, R.string.net_error);
            Log.e(TAG, "无网络");
            return;
        }

        if (!isHashSockets) {
            ToastUtil.showToast(context, R.string.noDevice);
            return;
        }

        // Drops timers left from an earlier command, so its timeout cannot fire against this one.
        handler.removeMessages(What.CTRL_RESENT_WHAT);
        handler.removeMessages(What.CTRL_TIMEOUT_WHAT);

        // The progress popup replaces any popup still showing.
        PopupWindowUtil.disPopup(popupWindow);
        popupWindow = null;
        popupWindow = PopupWindowUtil.showProgressPopup(context, popupWindow);

        // Resets the icon of the previously controlled socket.
        if (imageView != null) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.socket_ctrl_n));
        }

        final int vId = v.getId();
        // The view's tag holds the ImageView to highlight. Its content description holds the
        // socket's index in sockets_list as a decimal string.
        imageView = (ImageView) v.getTag();
        // Throws if the content description is not a decimal string, or if the index is outside
        // the list rebuilt by setSocketsView.
        final int pos = Integer.valueOf((String) v.getContentDescription()); //获取该插座在集合中的位置
        final DeviceInfo socket = sockets_list.get(pos);
        Log.d(TAG, "控制的灯光：" + socket);

        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.socket_ctrl_p));

        new Thread() {
            public void run() {
                //根据不同的id执行不同逻辑
                if (vId == R.id.socketOn_tv) { //点击插座开按钮
                    // The socketOn_tv id selects 1 (on); any other id selects 0 (off).
                    isOn = true;
                    ctrlCmd = CmdManage.getCtrlCmd(1, socket.getDeviceInfoNo());
                } else { //点击插座关按钮
                    isOn = false;
                    ctrlCmd = CmdManage.getCtrlCmd(0, socket.getDeviceInfoNo());
                }

                // Over UDP it resends after 1000 ms and gives up after 2000 ms; otherwise it waits
                // 3000 ms and 5000 ms. Only one resend is ever queued per command.
                int repeatTime = MinaService.getSocketType() == SocketType.UDP ? 1000 : 3000, timeout = MinaService.getSocketType() == SocketType.UDP ? 2000 : 5000;
                // Posted from the worker thread, but handled on the main thread through handler's
                // looper.
                handler.sendEmptyMessageDelayed(What.CTRL_RESENT_WHAT, repeatTime);
                handler.sendEmptyMessageDelayed(What.CTRL_TIMEOUT_WHAT, timeout);

                // A nonzero return counts as failure and is retried once straight away.
                int sentRet = MinaService.send(ctrlCmd);
                if (sentRet != 0) { //发送失败
                    MinaService.send(ctrlCmd);
                }
            }
        }.start();
    }

    /**
     * 返回
     */
    public void back(View v) {
        SocketActivity.this.onDestroy();
        SocketActivity.this.finish();
    }

    /**
     * 设置插座，两列排版：排列布局是行排列
     */
    private void setSocketsView() {
        // The old list is cleared before it is replaced by a fresh query.
        if (sockets_list != null) {
            sockets_list.clear();
            sockets_list = null;
        }
        // Type 4 in the current Constat.ROOMNO.
        sockets_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(4, Constat.ROOMNO);
        Log.d(TAG, Constat.ROOMNO + "房间下的插座\n" + sockets_list);

        int socketsCount = sockets_list.size();
        // An empty room shows a toast and blocks ctrlSocket through isHashSockets.
        if (socketsCount == 0) {
            ToastUtil.showToast(context, R.string.noDevice);
            isHashSockets = false;
        } else {
            isHashSockets = true;
        }

        // Columns are half the count, rounded up, so items fill two rows; 5 sockets give 5/2 = 2,
        // plus 1 for the odd one, so 3 columns.
        int count = socketsCount / 2;
        if (socketsCount % 2 != 0) { //不能整除，多出的一列显示的时候为半列，需要额外增加一列的位置
            count += 1;
        }

        // Each column takes 302/960 of the screen width; 3 columns on a 960-wide screen give 906
        // px, and the height is 554/640 of the screen height.
        int allWidth = ScreenPixel.SCREEN_WIDTH * 302 * count / 960,
                height = ScreenPixel.SCREEN_HEIGHT * 554 / 640;

        Log.d(TAG, "socketsCount=" + socketsCount + ",count=" + count + ",allWidth=" + allWidth + ",height=" + height);

        socketsAdapter = null;
        socketsAdapter = new SocketsAdapter(context, sockets_list);
        GridView sockets_gv = (GridView) findViewById(R.id.sockets_gv);
        // LinearLayout params, so the grid's parent must be a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, height);
        sockets_gv.setNumColumns(count);
        sockets_gv.setLayoutParams(params);
        sockets_gv.setAdapter(socketsAdapter);
    }

    /**
     * Matches broadcasts to the command now pending, using handler's timeout message as the "still
     * waiting" marker.
     */
    private final class SocketCtrlReceiver extends BroadcastReceiver {
        private byte[] buf;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive()-接收到广播");
            int flag = intent.getIntExtra("flag", -1);
            buf = intent.getByteArrayExtra("receData");

            // Only flag 255 with a payload is parsed; the buffer must hold at least 8 bytes, since
            // bytes 4, 5 and 7 are read.
            if (flag == 255 && buf != null) {
                char ch1 = (char) (buf[4] & 0xFF), ch2 = (char) (buf[5] & 0xFF);
                // The characters 'd' and 'c' at bytes 4 and 5 mark a socket control reply; any
                // other reply is ignored.
                if (ch1 == 'd' && ch2 == 'c') { //解析表示插座控制指令返回
                    // Once the timeout has fired, a late reply is only logged, because the failure
                    // toast has already been shown.
                    if (handler.hasMessages(What.CTRL_TIMEOUT_WHAT)) { //没过控制超时时间
                        handler.removeMessages(What.CTRL_RESENT_WHAT);
                        handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
                        PopupWindowUtil.disPopup(popupWindow);

                        int toastId;
                        // A zero at byte 7 means success; any other value means failure.
                        if ((buf[7] & 0xFF) == 0) {
                            toastId = isOn ? R.string.socket_on_success : R.string.socket_off_success;
                        } else {
                            toastId = isOn ? R.string.socket_on_fail : R.string.socket_off_fail;
                        }

                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.socket_ctrl_n));
                        ToastUtil.showToast(context, toastId);
                    } else {
                        Log.e(TAG, "过了控制超时时间");
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending resend and timeout messages, so they cannot touch views after the screen
        // is gone.
        handler.removeMessages(What.CTRL_RESENT_WHAT);
        handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
        PopupWindowUtil.disPopup(popupWindow);
        BroadcastUtil.unregisterBroadcast(socketCtrlReceiver, context);
    }
}
