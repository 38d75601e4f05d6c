/*
 * Shows the curtain devices of one room as a horizontally scrolled grid and sends open, stop or
 * close commands for the selected one. The room comes from Constat.ROOMNO and can be changed in a
 * popup list, after which setCurtainView reloads the grid. The selected index curtainPos is moved
 * by the arrow buttons and by snapping the scroll offset after a drag, and the command always
 * targets the curtain at that index. A command arms a resend and a timeout message on the handler,
 * and CurtainReceiver cancels both when a matching status reply arrives, so the reply's arrival
 * decides between a success or failure toast and the timeout toast.
 */
package com.zalletor.rf.xuanhuakjactivitys;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalletor.rf.adapter.CurtainsAdapter;
import com.zalletor.rf.adapter.SelectRoomAdapter;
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

public class CurtainActivity extends Activity {
    private static final String TAG = "CurtainActivity";
    private Context context;
    private GridView curtain_gridview;
    private DeviceInfo curtain;
    private List<DeviceInfo> curtains_list;
    private CurtainsAdapter curtainsAdapter;
    private CurtainReceiver curtainReceiver;
    private TextView curtainName_tv;
    private PopupWindow popupWindow;
    /**
     * Index into curtains_list of the selected curtain; static, so it outlives this activity
     * instance and is reset to 0 in onCreate and on room change.
     */
    private static int curtainPos = 0;
    /**
     * True only while the current room has at least one curtain; ctrlCurtain and showHideCurtain
     * check it before acting.
     */
    private static boolean isHasCurtains = false;
    private HorizontalScrollView curtains_hs;
    /**
     * Last requested action code: 1 for the open button, 6 for stop, 0 for close; the reply and
     * timeout paths pick their messages from it.
     */
    private static int curtainAction;
    private DeviceInfoDao deviceInfoDao;
    private Room room;
    private List<Room> rooms_list;
    /**
     * Command bytes shared by the first send and the handler's resend, so a resend repeats exactly
     * the last command built.
     */
    private static byte ctrlCmd[];
    /**
     * Width of one grid column in pixels, scaled from 473 out of a 960-wide reference; e.g. a
     * 1920-wide screen gives 946.
     */
    private static int curtainWidth;

    /**
     * Sets up views, registers the status receiver and picks the initial room; the grid itself is
     * filled later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curtain);

        context = this;
        // 当房间改变时从第一个开始显示
        curtainPos = 0;

        // 注册广播
        curtainReceiver = new CurtainReceiver();
        BroadcastUtil.recBroadcast(curtainReceiver, context,
                Constat.CURTAIN_ACTION);

        deviceInfoDao = new DeviceInfoDao(context);
        curtainName_tv = (TextView) findViewById(R.id.curtainName_tv);

        rooms_list = new RoomDao(context).selAllRoom();
        Log.d(TAG, "rooms_list=" + rooms_list + ",Constat.ROOMNO="
                + Constat.ROOMNO);

        // 初始显示值为上次关闭时所显示的房间窗帘，若无，则默认为房间表中所有房间的第一个房间
        if (Constat.ROOMNO == -1 && rooms_list.size() > 0) {
            room = rooms_list.get(0);
            Constat.ROOMNO = rooms_list.get(0).getRoomNo();
        } else {
            for (Room room : rooms_list) {
                if (room.getRoomNo() == Constat.ROOMNO) {
                    this.room = room;
                    break;
                }
            }
        }

        // Provisional only: setCurtainView in onResume overwrites this from the actual number of
        // curtains found.
        if (Constat.ROOMNO == -1) {
            isHasCurtains = false;
        } else {
            isHasCurtains = true;
        }

        // Computed before any scroll or snap uses it, since both multiply or divide by it.
        curtainWidth = ScreenPixel.SCREEN_WIDTH * 473 / 960;
        // 窗帘列表滚动
        curtains_hs = (HorizontalScrollView) findViewById(R.id.curtains_hs);
        // The touch listener snaps the scroll to a whole column after a drag; the view stays
        // hidden until setCurtainView finds curtains.
        curtains_hs.setOnTouchListener(new SelectCurtainListener());
        curtains_hs.setVisibility(View.GONE);
    }

    /**
     * Reloads from the database on every resume so curtains added elsewhere appear when returning
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ZalletorApplication.getInstance().setActivityFlag(Constat.CURTAINACTIVITY);
        // 在onResume中查数据库，更新出现新的窗帘
        setCurtainView();
    }

    /**
     * 点击按钮开、停或关窗帘
     *
     * @param v
     */
    public void ctrlCurtain(final View v) {
        // A result of -1 means no network, and nothing is sent or armed.
        int netLinkType = NetUtil.checkNet(context);
        if (netLinkType == -1) {
            ToastUtil.showToast(context, R.string.net_error);
            Log.e(TAG, "无网络");
            return;
        }

        if (curtain != null) {
            if (!isHasCurtains) {
                ToastUtil.showToast(context, R.string.noCurtain);
            } else {
                // Pending resend and timeout messages from an earlier command are cleared first,
                // so only the newest command can time out or be resent.
                handler.removeMessages(What.CTRL_RESENT_WHAT);
                handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
                PopupWindowUtil.disPopup(popupWindow);
                popupWindow = null;
                popupWindow = PopupWindowUtil.showProgressPopup(context,
                        popupWindow);
                // The action code and command are built off the main thread; the delayed messages
                // still land on the main looper because handler was created with it.
                new Thread() {
                    public void run() {
                        // A button id outside these three leaves curtainAction at its previous
                        // value.
                        switch (v.getId()) {
                            case R.id.curtainOn_btn:
                                curtainAction = 1;
                                break;
                            case R.id.curtainStop_btn:
                                curtainAction = 6;
                                break;
                            case R.id.curtainOff_btn:
                                curtainAction = 0;
                                break;
                        }

                        Log.d(TAG, "ctrlCurtain()-curtain=" + curtain
                                + ",curtainAction=" + curtainAction);
                        ctrlCmd = CmdManage.getCtrlCmd(curtainAction,
                                curtain.getDeviceInfoNo());
                        // Resend fires once, after 1000 ms over UDP or 3000 ms otherwise, unless a
                        // reply cancels it first.
                        handler.sendEmptyMessageDelayed(
                                What.CTRL_RESENT_WHAT, MinaService
                                        .getSocketType() == SocketType.UDP ? 1000
                                        : 3000);
                        // Timeout fires after 2000 ms over UDP or 5000 ms otherwise; its presence
                        // is what CurtainReceiver checks to decide whether a reply is still
                        // expected.
                        handler.sendEmptyMessageDelayed(
                                What.CTRL_TIMEOUT_WHAT, MinaService
                                        .getSocketType() == SocketType.UDP ? 2000
                                        : 5000);
                        // A non-zero send state triggers one immediate second send of the same
                        // bytes.
                        int sendState = MinaService.send(ctrlCmd);
                        if (sendState != 0) {
                            MinaService.send(ctrlCmd);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 上一个或下一个窗帘
     *
     * @param v
     */
    public void showHideCurtain(final View v) {
        // Moves one step left or right within 0..size-1 and ignores the press at either end; the
        // scroll is delayed 70 ms and scrolls to curtainPos * curtainWidth, e.g. position 2 with
        // width 473 scrolls to x 946.
        if (isHasCurtains) {
            if (v.getId() == R.id.previouCurtain_iv) {// 上一个
                if (curtainPos > 0) {
                    curtainPos--;
                    curtain = curtains_list.get(curtainPos);
                    curtainName_tv.setText(curtain.getDeviceName());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            curtains_hs.smoothScrollTo(curtainPos
                                    * curtainWidth, 0);
                        }
                    }, 70L);
                }
            } else {// 下一个
                int curtainSize = curtains_list.size();
                // Example: with 3 curtains and curtainPos 2, 2 + 1 < 3 is false, so the last
                // curtain stays selected.
                if (curtainSize > 0 && curtainPos + 1 < curtainSize) {
                    curtainPos++;
                    curtain = curtains_list.get(curtainPos);
                    curtainName_tv.setText(curtain.getDeviceName());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            curtains_hs.smoothScrollTo(curtainPos
                                    * curtainWidth, 0);
                        }
                    }, 70L);
                }
            }
        } else {
            ToastUtil.showToast(context, R.string.noCurtain);
        }
    }

    /**
     * 弹出选择房间窗口
     *
     * @param v
     */
    public void selectRoom(final View v) {
        // Without rooms no popup is built and a toast is shown instead.
        if (rooms_list == null || rooms_list.size() == 0) {
            ToastUtil.showToast(context, R.string.noRoom);
            Log.e(TAG, "没有房间");
            return;
        }

        View view = LayoutInflater.from(context).inflate(
                R.layout.select_room_popup, null);
        ListView selectRoom_lv = (ListView) view.findViewById(R.id.selectRoom_lv);
        SelectRoomAdapter selectRoomAdapter = new SelectRoomAdapter(context,
                rooms_list);
        selectRoom_lv.setAdapter(selectRoomAdapter);

        // Position and size are scaled from a 960 x 640 reference; on a 1920 x 1280 screen the
        // popup is 508 x 482 pixels at x 1384, y 132.
        int x = ScreenPixel.SCREEN_WIDTH * 692 / 960;
        int y = ScreenPixel.SCREEN_HEIGHT * 66 / 640;
        int w = ScreenPixel.SCREEN_WIDTH * 254 / 960;
        int h = ScreenPixel.SCREEN_HEIGHT * 241 / 640;
        popupWindow = null;
        popupWindow = new PopupWindow(view, w, h);
        PopupWindowUtil.initPopup(
                popupWindow,
                context.getResources().getDrawable(R.drawable.popup_bg));
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 选择房间
     *
     * @param v
     */
    public void selRoom(final View v) {
        // Expects the tapped row's tag to hold an Integer index into rooms_list; the chosen room
        // is remembered in Constat.ROOMNO and the grid restarts at the first curtain.
        int position = (Integer) v.getTag();
        room = rooms_list.get(position);
        Constat.ROOMNO = room.getRoomNo();
        curtainPos = 0;
        // 更新出现新的房间
        setCurtainView();
        PopupWindowUtil.disPopup(popupWindow);
    }

    /**
     * 返回
     *
     * @param v
     */
    public void back(final View v) {
        // Calls onDestroy directly to cancel pending messages, dismiss the popup and unregister
        // the receiver before finishing.
        onDestroy();
        finish();
    }

    /**
     * 设置房间窗帘显示界面
     */
    private void setCurtainView() {
        // Loads devices of type 8 in the current room; an empty result hides the grid and marks
        // the room as having no curtains, leaving the previous curtain value in place.
        curtains_list = deviceInfoDao.queryDeviceInfoByDeviceTypeAndRoomNo(
                8, Constat.ROOMNO);
        Log.d(TAG, "setCurtainView()-curtains_list=" + curtains_list);
        int curtains = curtains_list.size();

        if (curtains == 0) {
            curtainName_tv.setText("");
            curtains_hs.setVisibility(View.GONE);
            ToastUtil.showToast(context, R.string.noCurtain);
            isHasCurtains = false;
        } else {
            isHasCurtains = true;
            // A position past the end of a shrunk list starts again at 0. Callers reset it to 0
            // before a room change.
            if (curtainPos >= curtains) {
                curtainPos = 0;
            }
            curtain = curtains_list.get(curtainPos);
            curtainName_tv.setText(curtain.getDeviceName());

            // The grid is made exactly one column per curtain wide, e.g. 3 curtains on a 960-wide
            // screen give 1419 pixels, so the scroll offset maps directly to a column.
            int allWidth = ScreenPixel.SCREEN_WIDTH * 473 * curtains
                    / 960;
            int height = ScreenPixel.SCREEN_HEIGHT * 370
                    / 640;
            Log.d(TAG, "curtainsCount=" + curtains + ",allWidth=" + allWidth
                    + ",curtainPos=" + curtainPos + ",curtainWidth="
                    + curtainWidth);

            curtainsAdapter = null;
            curtainsAdapter = new CurtainsAdapter(context, curtains_list);
            curtain_gridview = (GridView) findViewById(R.id.curtains_gv);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    allWidth, height);
            // One column per curtain keeps all curtains in a single row inside the horizontal
            // scroll view.
            curtain_gridview.setNumColumns(curtains);

            curtain_gridview.setLayoutParams(params);
            curtain_gridview.setAdapter(curtainsAdapter);

            // The scroll to the selected column runs 70 ms later on the handler, after the new
            // grid has been set.
            handler.postDelayed(new Runnable() {
                public void run() {
                    curtains_hs.smoothScrollTo(curtainPos * curtainWidth, 0);
                }
            }, 70L);

            curtains_hs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both pending command messages so neither the resend nor the timeout toast runs
        // after the activity is gone.
        handler.removeMessages(What.CTRL_RESENT_WHAT);
        handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
        PopupWindowUtil.disPopup(popupWindow);
        // Unregisters the receiver registered in onCreate for Constat.CURTAIN_ACTION.
        BroadcastUtil.unregisterBroadcast(curtainReceiver, context);
    }

    /**
     * Runs on the main thread; it carries the resend and timeout messages armed by ctrlCurtain as
     * well as the delayed scroll runnables.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case What.CTRL_RESENT_WHAT:// 重发指令
                    Log.w(TAG, "重新发送控制指令");
                    // Resends the stored ctrlCmd on a background thread, again with one immediate
                    // retry if the send state is non-zero.
                    new Thread() {
                        public void run() {
                            int sendState = MinaService.send(ctrlCmd);
                            if (sendState != 0) {
                                MinaService.send(ctrlCmd);
                            }
                        }
                    }.start();
                    break;
                case What.CTRL_TIMEOUT_WHAT:// 控制超时
                    Log.e(TAG, "控制超时");
                    // The timeout ends the command: both messages are dropped, so a later reply
                    // only reaches the timeout-elapsed log in the receiver.
                    handler.removeMessages(What.CTRL_RESENT_WHAT);
                    handler.removeMessages(What.CTRL_TIMEOUT_WHAT);

                    PopupWindowUtil.disPopup(popupWindow);
                    int res = 0;
                    // Chooses the failure text from the last action: 0 close, 1 open, any other
                    // value stop.
                    if (curtainAction == 0) {
                        res = R.string.curtain_off_fail;
                    } else if (curtainAction == 1) {
                        res = R.string.curtain_on_fail;
                    } else {
                        res = R.string.curtain_stop_fail;
                    }
                    ToastUtil.showToast(context, res);
                    break;
            }
        }
    };

    /**
     * Handles status replies broadcast for curtains and completes the command started by
     * ctrlCurtain.
     */
    private final class CurtainReceiver extends BroadcastReceiver {
        private byte buf[] = null;

        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive()-接收到广播");

            // Only broadcasts whose flag extra is 255 and that carry data are examined; a missing
            // flag reads as -1 and is ignored.
            int channel = intent.getIntExtra("flag", -1);
            buf = intent.getByteArrayExtra("receData");
            if (channel == 255) {
                if (buf != null) {
                    // Bytes 4 and 5 are read as the reply's command characters and byte 7 as its
                    // result, so buf must hold at least eight bytes.
                    char cmd1 = (char) (buf[4] & 0xff);// 指令第一个字节
                    char cmd2 = (char) (buf[5] & 0xff);// 指令第二个字节
                    if (cmd1 == 'd' && cmd2 == 'c') {// 模块返回执行状态
                        // A reply counts only while the timeout message is still pending, i.e.
                        // within the timeout window of the latest command.
                        if (handler
                                .hasMessages(What.CTRL_TIMEOUT_WHAT)) {
                            handler.removeMessages(What.CTRL_RESENT_WHAT);
                            handler.removeMessages(What.CTRL_TIMEOUT_WHAT);
                            PopupWindowUtil.disPopup(popupWindow);

                            // A result of 0 is success; any other value shows the failure toast
                            // for the last action.
                            int exeResult = buf[7] & 0xff;// 执行结果
                            int res = 0;
                            if (exeResult == 0) {// 成功
                                // On success the status icon of the grid child at curtainPos is
                                // switched to the closed, open or stopped image to match
                                // curtainAction.
                                if (curtainPos < curtains_list.size()) {
                                    View view = curtain_gridview.getChildAt(curtainPos);
                                    ImageView curtainStatus_iv = (ImageView) view
                                            .findViewById(R.id.curtainStatus_iv);
                                    if (curtainAction == 0) {
                                        curtainStatus_iv.setImageDrawable(context
                                                .getResources().getDrawable(
                                                        R.drawable.curtain_off));
                                    } else if (curtainAction == 1) {
                                        curtainStatus_iv.setImageDrawable(context
                                                .getResources().getDrawable(
                                                        R.drawable.curtain_on));
                                    } else {
                                        curtainStatus_iv.setImageDrawable(context
                                                .getResources().getDrawable(
                                                        R.drawable.curtain_stop));
                                    }
                                }

                                // Same action-to-message mapping as the timeout path: 0 close, 1
                                // open, any other value stop.
                                if (curtainAction == 0) {
                                    res = R.string.curtain_off_success;
                                } else if (curtainAction == 1) {
                                    res = R.string.curtain_on_success;
                                } else {
                                    res = R.string.curtain_stop_success;
                                }
                            } else {// 失败
                                if (curtainAction == 0) {
                                    res = R.string.curtain_off_fail;
                                } else if (curtainAction == 1) {
                                    res = R.string.curtain_on_fail;
                                } else {
                                    res = R.string.curtain_stop_fail;
                                }
                            }
                            ToastUtil.showToast(context, res);
                        } else {
                            Log.e(TAG, "过了控制超时时间");
                        }
                    }
                }
            }
        }
    }

    /**
     * Snaps the selection to the nearest column after the finger lifts, reading the scroll offset
     * 70 ms later.
     */
    private class SelectCurtainListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            if (curtains_list.size() != 0) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int scrollX = view.getScrollX();
                            // Example with width 473: scrollX 1000 gives num 2 and remainder 54,
                            // not above 236, so position 2; scrollX 1300 gives remainder 354, so
                            // position 3.
                            int num = scrollX / curtainWidth;
                            int temp = scrollX % curtainWidth;

                            if (temp == 0) {
                                curtainPos = num;
                            } else {
                                if (temp > (curtainWidth / 2)) {
                                    curtainPos = num + 1;
                                } else {
                                    curtainPos = num;
                                }
                            }
                            Log.d(TAG, "onTouch()-scrollX=" + scrollX
                                    + ",curtainWidth=" + curtainWidth
                                    + ",curtainPos=" + curtainPos
                                    + ",curtains_list.size()="
                                    + curtains_list.size());

                            // A rounded-up index past the last curtain is not applied, leaving the
                            // previous selection and offset as they were.
                            if (curtainPos < curtains_list.size()) {
                                curtain = curtains_list.get(curtainPos);
                                curtainName_tv.setText(curtain.getDeviceName());

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        curtains_hs.smoothScrollTo(curtainPos
                                                * curtainWidth, 0);
                                    }
                                }, 70L);
                            }
                        }
                    }, 70L);
                }
            }
            // Returning false lets the scroll view handle the touch itself, so dragging still
            // scrolls normally.
            return false;
        }

    }

}
