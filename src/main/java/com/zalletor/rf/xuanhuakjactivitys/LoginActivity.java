/*
 * Runs the login screen of an Android client that signs in to a home gateway over UDP on local
 * Wi-Fi, using a list of discovered gateways, or over TCP with a user name and password. onCreate
 * registers LoginReceiver, starts MinaService and picks the mode from the network type. Worker
 * threads send commands through MinaService, and replies come back as broadcasts that
 * LoginReceiver handles itself ('qa', 'qg') or passes to processReceData. A successful 'cl' login
 * reply leads to a read of version table 1, then to per-table packet tracking in tables_map; once
 * no table is pending, readTableSuccessMsg saves the login and opens MainActivity. Timeouts,
 * retries and UI changes go through the handler's delayed messages, and state such as gateway,
 * switchStr and isLoginSuccess is shared by the UI thread, the receiver and those worker threads.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.application.UserStorage;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.core.ReadTableManage;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.dao.VersionDao;
import com.zalletor.rf.mina.MinaClientHandler;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.DealResultUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PhoneUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The widgets, the current gateway, the packet-tracking maps and the handler are instance fields,
 * most of them declared near the end of the class. The UI thread, LoginReceiver and the anonymous
 * worker threads started below all read and write them.
 */
public class LoginActivity extends Activity {
    public Context context;
    /**
     * Gateway IDs seen in 'qa' replies and in successful 'qg' replies. contains is checked first,
     * so an ID is stored once however many replies name it.
     */
    private List<String> gateWayIdList = new ArrayList<String>();
    /**
     * Set in onCreate when the "event" extra is -3. switchLogin passes it to udpToTcp, so a saved
     * auto-login record does not start a login right after an account switch.
     */
    private Boolean isAccountSwitching = false;

    /**
     * Steps run in this order: register the receiver, start the service, build the views, then
     * send the first query. Replies to that query therefore arrive at a registered LoginReceiver
     * and find the widgets and the DAO already built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        System.gc();
        setContentView(R.layout.login);

        BroadcastUtil.recBroadcast(receiver, this, Constat.LOGIN_ACTION);
        application = ZalletorApplication.getInstance();
        // Resets the application-wide flags. The activity flag is set to LOGINACTIVITY again
        // before each command sent below, and only readTableSuccessMsg changes it to MAINACTIVITY.
        application.setLoginFlag(false);
        application.setExit(false);
        application.setActivityFlag(Constat.LOGINACTIVITY);

        Log.d(TAG, "ooooooooooooo");
        // 启动服务
        startService(new Intent(this, MinaService.class));
        Log.d(TAG, "ppppppppppppp");

        versionDao = new VersionDao(this);

        // 获取手机屏幕分辨率
        int[] temp = PhoneUtil.getScreenPixels(this);
        // Stores the screen size in static ScreenPixel fields, where other classes can read it
        // without a Context.
        ScreenPixel.SCREEN_WIDTH = temp[0];
        ScreenPixel.SCREEN_HEIGHT = temp[1];
        Log.d(TAG, "设备分辨率：" + ScreenPixel.SCREEN_WIDTH + " x "
                + ScreenPixel.SCREEN_HEIGHT);

        // initObj must come first. It creates btnListener, which initLoginView attaches to the
        // buttons, and gatewayDao, which the Wi-Fi branch below queries.
        initObj();
        initLoginView();
        initUdpLoginView();

        // 判断网络连接类型
        int netState = NetUtil.judgeNetConnect(this);
        // judgeNetConnect results as used here: -1 means no network, 1 means Wi-Fi (UDP login),
        // and any other value takes the TCP branch.
        if (netState == -1) { // 无网络
            ToastUtil.showToast(this, R.string.net_error);
            Log.e(TAG, "onCreate()-网络错误");
            tcp_ll.setVisibility(View.VISIBLE);
            udp_ll.setVisibility(View.GONE);
        } else {
            Intent intent = getIntent();
            int fromFlag = intent.getIntExtra("event", -1);
            Log.d(TAG, "fromFlag=" + fromFlag);

            // An "event" extra of -3 marks an arrival through an account switch. When the extra is
            // missing, getIntExtra returns the -1 default, so the flag stays false.
            if (fromFlag == -3) {
                isAccountSwitching = true;
            }

            // On Wi-Fi the UDP layout is shown and the gateways saved in the database are loaded
            // and logged, so the list can appear before any gateway answers the broadcast.
            if (netState == 1) { // wifi
                MinaService.setSocketType(SocketType.UDP, this);
                tcp_ll.setVisibility(View.GONE);
                udp_ll.setVisibility(View.VISIBLE);

                udpGateways_list = gatewayDao.selAllUser();
                Log.d(TAG, "数据库所有的网关信息：");
                for (Gateway gateway : udpGateways_list) {
                    Log.d(TAG, " " + gateway);
                }

                int size = udpGateways_list.size();
                // && binds tighter than ||, so this reads as (account switch) or (no saved
                // gateways). Example: with size 0, no adapter is set here; message 262 creates it
                // later, once a 'qa' reply names a gateway stored in the database.
                if (intent != null && fromFlag == -3 || size <= 0) {
                    if (size > 0) {
                        if (gatewayAdapter == null) {
                            gatewayAdapter = new GatewayAdapter(udpGateways_list);
                            gatewayId_lv.setAdapter(gatewayAdapter);
                        } else {
                            gatewayAdapter.setData(udpGateways_list);
                            gatewayAdapter.notifyDataSetChanged();
                        }
                    }
                    queryAllGateway();
                } else {
                    // Otherwise the saved list is shown and the last-login record is tried. If it
                    // has both an ID and a local password, the progress dialog opens and that
                    // gateway is queried directly, and a successful 'qg' reply in LoginReceiver
                    // goes on to udpLogin. If either is missing, the code falls back to a
                    // query-all broadcast.
                    gatewayAdapter = null;
                    gatewayAdapter = new GatewayAdapter(
                            udpGateways_list);
                    gatewayId_lv.setAdapter(gatewayAdapter);

                    gateway = gatewayDao.selLastLoginUser();
                    Log.d(TAG, "上一次登录的用户：" + gateway);
                    if (gateway == null || gateway.getGatewayId() == null
                            || gateway.getLocalPassword() == null) {
                        if (gateway != null) {
                            Log.e(TAG,
                                    "查询到上一次登录的用户，但网关ID或密码为null。将查询所有主机网关");
                        } else {
                            Log.e(TAG,
                                    "没有查到上一次登录的用户！将查询所有主机网关");
                        }
                        queryAllGateway();
                    } else {
                        showLoginDialog();
                        queryAssignGateway();
                    }
                }
            } else {
                // Connected, but not on Wi-Fi: udpToTcp shows the TCP form and loads the
                // last-login user. isFromSwitch keeps getUser from starting an auto-login after an
                // account switch.
                boolean isFromSwitch = false;
                Log.d(TAG, "fromFlag = "+fromFlag);
                if (fromFlag == -3) {
                    isFromSwitch = true;
                }
                udpToTcp(isFromSwitch);
                Log.i(TAG, "startLogin()-使用TCP协议登录");
            }
        }
        Log.d(TAG, "onCreate()");
    }

    /**
     * Creates the helpers that the other methods use. tableVersion_map is already built at its
     * declaration. nullTable_map starts empty and is filled from initNullTableMap when a
     * version-table reply arrives.
     */
    private void initObj() {
        gatewayDao = new GatewayDao(this);
        tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
        dealResultUtil = new DealResultUtil();
        inflater = LayoutInflater.from(this);
        btnListener = new ButtonClickListener();
        tcpGateways_list = new ArrayList<Gateway>();
        selected_img = getResources().getDrawable(
                R.drawable.tcp_login_select_p);
        unSelect_img = getResources().getDrawable(
                R.drawable.tcp_login_select_n);
        nullTable_map = new HashMap<Integer, Integer>();
    }

    /**
     * Wires the UDP gateway list. A tap logs in to the chosen gateway, or first queries it, and a
     * long press offers to delete it from the database.
     */
    private void initUdpLoginView() {
        // 可用网关列表view
        gatewayId_lv = (ListView) findViewById(R.id.login_gatewayId_lv);
        gatewayId_lv
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Picking a gateway ends the query-all phase. With the interrupt flag set,
                        // later 'qa' replies no longer dismiss the login dialog. Removing the
                        // pending findHost5Msg and dismissLoginDialogMsg keeps the "no gateway
                        // found" prompt from covering this login.
                        isInterruptQueryAllGateway = true;
                        handler.removeMessages(findHost5Msg);
                        handler.removeMessages(dismissLoginDialogMsg);
                        gateway = udpGateways_list.get(position);
                        application.setCurrentGateway(gateway);
                        Log.d(TAG,
                                "onItemClick()- 选择登录的网关gateway = "
                                        + String.valueOf(gateway));
                        // The target address is set from the chosen record before either path
                        // below sends a command to it.
                        MinaService.udpHost = gateway.getUdpIp();
                        MinaService.udpPort = gateway.getUdpPort();
                        // A queryAllGatewayFlag of 0 together with a known ID sends a query for
                        // that one gateway first; the 'qg' success branch in LoginReceiver then
                        // calls udpLogin. Otherwise isReLogin is cleared, so the UDP no-reply
                        // timer resends the login once before it shows the prompt.
                        int queryAllGatewayFlag = gateway
                                .getQueryAllGatewayFlag();
                        if (queryAllGatewayFlag == 0) {
                            Log.d(TAG, "需要发送查询指定网关ID的指令");
                            if (gateway.getGatewayId() != null) {
                                showLoginDialog();
                                queryAssignGateway();
                                return;
                            }
                        }
                        isReLogin = false;
                        udpLogin();
                    }
                });
        // The deletion runs only after the user confirms. It removes the database row by gateway
        // ID and the list entry at the pressed position, then points the adapter at the same list
        // and refreshes it.
        gatewayId_lv
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, final int position, long id) {
                        final Resources resources = getResources();
                        final Gateway gateway = udpGateways_list
                                .get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                LoginActivity.this);
                        builder.setTitle(resources
                                .getString(R.string.delete_gateway_tip));
                        builder.setMessage(resources
                                .getString(R.string.delete_gateway_mess));
                        builder.setPositiveButton(resources
                                .getString(R.string.delete_gateway_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Log.d("delete gateway", "删除指定选中的网关");
                                        GatewayDao gatewayDao = new GatewayDao(
                                                LoginActivity.this);
                                        gatewayDao.delUdpGateWay(gateway.getGatewayId());
                                        udpGateways_list.remove(position);
                                        gatewayAdapter
                                                .setData(udpGateways_list);
                                        gatewayAdapter
                                                .notifyDataSetChanged();
                                    }
                                });
                        builder.setNegativeButton(resources
                                .getString(R.string.delete_gateway_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                        // Consumed, so the release does not also tap (log in to) this gateway.
                        return true;
                    }
                });
    }

    /**
     * Builds the TCP form. The two text watchers keep the int flags remember and autoLogin in step
     * with the checkboxes. ButtonClickListener toggles from those ints rather than from the
     * checkbox state, so the two must agree.
     */
    private void initLoginView() {
        tcp_ll = (RelativeLayout) findViewById(R.id.tcpLogin_rl);
        udp_ll = (RelativeLayout) findViewById(R.id.udpLogin_rl);

        userName_et = (EditText) findViewById(R.id.login_userName_edittext);
        ImageView user_drop_iv = (ImageView) findViewById(R.id.login_user_drop_iv);
        password_et = (EditText) findViewById(R.id.login_pwd_et);
        userName_et.setText("");
        password_et.setText("");

        Button login_btn = (Button) findViewById(R.id.tcpLogin_btn);
        rememberPwd_cb = (CheckBox) findViewById(R.id.rememberPwd_cb);
        autoLogin_cb = (CheckBox) findViewById(R.id.autoLogin_cb);

        user_drop_iv.setOnClickListener(btnListener);
        login_btn.setOnClickListener(btnListener);
        rememberPwd_cb.setOnClickListener(btnListener);
        autoLogin_cb.setOnClickListener(btnListener);
        userName_et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a name made only of spaces counts as empty. Clearing the
                // name also clears the password and turns off both options.
                String name = userName_et.getText().toString().trim();
                if (name == null || name.equals("")) {
                    password_et.setText("");
                    rememberPwd_cb.setChecked(false);
                    autoLogin_cb.setChecked(false);
                    remember = 0;
                    autoLogin = 0;
                }
            }
        });
        password_et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied password cannot be remembered or used for auto-login, so both options
                // are turned off while the user name is kept.
                String name = password_et.getText().toString().trim();
                if (name == null || name.equals("")) {
                    rememberPwd_cb.setChecked(false);
                    autoLogin_cb.setChecked(false);
                    remember = 0;
                    autoLogin = 0;
                }
            }
        });
    }
    
    /**
     * Fills the map with table numbers 2 to 7, each mapped to itself; the loop skips 8 and 9.
     * Result: {2=2, 3=3, 4=4, 5=5, 6=6, 7=7}. dealTableVersion receives this map, and
     * clearNullTable deletes the data of whatever table numbers are still in it once every table
     * has been read.
     */
    private void initNullTableMap() {
        for (int i = 2; i <= 9; i++) {
            if (i == 8 || i == 9) {
                continue; // 跳过表8（网关信息表）和表9
            }
            nullTable_map.put(i, i);
        }
    }

    /**
     * Styles a popup. The background drawable is set before setOutsideTouchable, which PopupWindow
     * needs before touches outside it can close it. An alpha of 240 out of 255 leaves the
     * background slightly see-through.
     */
    private void initPopup(PopupWindow popupWindow) {
        popupWindow
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.getBackground().setAlpha(240);
        popupWindow.setAnimationStyle(R.style.set_dialog_anim);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
    }

    /**
     * Does nothing when the popup is null or hidden, so callers can use it without checking state
     * first.
     */
    private void disPopup(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Null-tolerant dismiss. Callers use it from many paths that may have closed the dialog
     * already, and a second call has no effect.
     */
    private void disDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * UDP查询指定的网关失败，提示是否重新查询
     */
    private void showQueryAssignGatewayFailDialog() {
        // Shown when querying one specific gateway fails, and not in TCP mode. It offers three
        // buttons that SwitchListener handles: query all gateways again, switch to TCP, or retry
        // that gateway. An empty switchStr falls back to the generic "query assign failed" text.
        if (MinaService.getSocketType() != SocketType.TCP) {
            View switch_view = inflater.inflate(R.layout.login_switchtoast_dialog2,null);
            TextView about_tv = (TextView) switch_view.findViewById(R.id.about_tv);
            if (switchStr.equals("")) {
                switchStr = getResources().getString(R.string.query_assign_fail);
            }
            about_tv.setText(switchStr);

            Button query_btn = (Button) switch_view.findViewById(R.id.sendBroad_btn);
            Button tcp_btn = (Button) switch_view.findViewById(R.id.tcp_btn);
            Button reTry_btn = (Button) switch_view.findViewById(R.id.reTry_btn);
            SwitchListener switchListener = new SwitchListener(); // 监听按钮点击事件
            query_btn.setOnClickListener(switchListener);
            tcp_btn.setOnClickListener(switchListener);
            reTry_btn.setOnClickListener(switchListener);

            // Any previous prompt is dismissed and dropped, so at most one switch prompt is kept
            // in the field.
            if (switchToast_dialog != null) {
                if (switchToast_dialog.isShowing()) {
                    switchToast_dialog.dismiss();
                }
                switchToast_dialog = null;
            }

            switchToast_dialog = new Dialog(LoginActivity.this,
                    R.style.theme_dialog_alert);
            switchToast_dialog.setContentView(switch_view);
            switchToast_dialog.setCancelable(true); // false不能通过back键关闭对话框

            final Window dialogWindow = switchToast_dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP); // 以左上角为定位基准

            int[] temp = Constat.getScreenPixels(this); //获取手机分辨率
            // The size scales from a 480x800 reference. The multiplication comes before the
            // division, so integer arithmetic does not truncate to zero. On 1080x1920: w =
            // 1080*324/480 = 729, x = (1080-729)/2 = 175, y = 1920*216/800 = 518, height =
            // 1920*300/800 = 720.
            int w = temp[0]*324/480;
            lp.x = (temp[0] - w) / 2;
            lp.y = temp[1]*216/800;
            lp.width = w;
            lp.height = temp[1]*300/800;
            dialogWindow.setAttributes(lp);
            switchToast_dialog.show();
        }
    }

    /**
     * Fills the TCP form from a saved gateway record. A flag of 0 reloads the last-login record
     * first; any other flag (1 from TcpItemClickListener) uses the gateway already in the field.
     * The form is reset before filling, so a record without saved options leaves the password and
     * both boxes empty. Exceptions are caught and only logged.
     */
    private void getUser(int flag, boolean isFromSwitch) {
        try {
            if (flag == 0) { // UDP
                gateway = gatewayDao.selLastLoginUser();
                Log.d(TAG, "getUser(" + flag + ")"
                        + "-所有网关 = " + gatewayDao.selAllGateways());
            }
            Log.d(TAG, "getUser(" + flag + ")"
                    + "-gateway = " + gateway);
            // 登录界面用户名显示为上次成功登录的用户名
            rememberPwd_cb.setChecked(false);
            autoLogin_cb.setChecked(false);
            userName_et.setText("");
            password_et.setText("");
            remember = 0;
            autoLogin = 0;

            // With no saved record, the form stays blank and nothing else happens.
            if (gateway == null) {
                return;
            }

            userName = gateway.getUserName();
            password = gateway.getPassword();
            remember = gateway.getiRemember();
            autoLogin = gateway.getiAutoLogin();

            if (userName != null && userName.trim().length() > 0) {
                Log.d(TAG, "getUser()-userName = " + userName
                        + ", password = ***"
                        + ", remember = " + remember
                        + ", autoLogin = " + autoLogin);
                userName_et.setText(userName + "");
                // Moves the cursor to the end of the restored name.
                userName_et.setSelection(userName.length());
            }
            if (remember == 1) {
                Log.d(TAG, "设置了记住密码");
                remember = 1;
                password_et.setText(password + "");
                password_et.setSelection(password.length());
                rememberPwd_cb.setChecked(true);
            }
            // Auto-login implies remember, so both boxes are checked. Unless the screen was
            // reached through an account switch, the TCP login starts at once using the values
            // just placed in the form.
            if (autoLogin == 1) {
                Log.d(TAG, userName + "用户设置了自动登录");
                autoLogin = 1;
                remember = 1;
                password_et.setText(password + "");
                password_et.setSelection(password.length());
                rememberPwd_cb.setChecked(true);
                autoLogin_cb.setChecked(true);
                
                if (!isFromSwitch) {
                    Log.d(TAG, "*************************************"+isFromSwitch);
                    showLoginDialog();
                    Log.d(TAG, "设备连接");
                    MinaService.setSocketType(SocketType.TCP, this);
                    isLoginSuccess = false;
                    tcpLogin();// 自动登录
                } else {
                    Log.d(TAG, "用户切换帐号，虽然设置了自动登录但不能进行自动登录！");
                }
            }
            Log.d(TAG, "getUser()-" + gateway);
        } catch (Exception e) {
            Log.e(TAG, "保存用户登录记录失败");
            e.printStackTrace();
        }
    }

    /**
     * Copies the form values and the current option flags into the last-login record and marks it
     * as last login. It writes nothing to the database itself; readTableSuccessMsg passes the
     * updated fields to updTcpLastLoginFlag right after calling it. The gateway field now points
     * to that record.
     */
    private void saveUser() {
        userName = userName_et.getText().toString().trim();
        password = password_et.getText().toString().trim();
        Log.d(TAG, "userName=" + userName + ",password=***"
                + ",remember=" + remember + ",autoLogin=" + autoLogin);
        gateway = gatewayDao.selLastLoginUser();
        gateway.setUserName(userName);
        gateway.setPassword(password);
        gateway.setiRemember(remember);
        gateway.setiAutoLogin(autoLogin);
        gateway.setLastLoginFlag(1);
    }

    /**
     * TCP登录
     */
    private void tcpLogin() {
        // Clearing loginSuccessOnBit lets processReceData act on the next 'cl' reply. The checks
        // match checkUserAndPassWord: neither field may be empty, and each may take at most 12
        // bytes in GBK, where a CJK character takes two. Example: "admin" is 5 bytes and passes,
        // while a 7-character Chinese name is 14 bytes and is refused.
        loginSuccessOnBit = false;
        userName = userName_et.getText().toString().trim();
        password = password_et.getText().toString().trim();
        if (userName.length() == 0) {
            ToastUtil.showToast(this, R.string.userName_null_error);
            Log.e(TAG, "startLogin()-用户名为空");
            disDialog(login_dialog);
        } else if (password.length() == 0) {
            ToastUtil.showToast(this, R.string.password_null_error);
            Log.e(TAG, "startLogin()-密码为空");
            disDialog(login_dialog);
        } else {
            int len;
            try {
                // If the GBK charset is unavailable, the platform default encoding measures the
                // length instead.
                len = userName.getBytes("GBK").length;
            } catch (Exception e) {
                len = userName.getBytes().length;
            }
            if (len > 12) {
                ToastUtil.showToast(this, R.string.userName_tooLong_error);
                Log.e(TAG, "tcpLogin()-用户名过长");
            } else {
                try {
                    len = password.getBytes("GBK").length;
                } catch (Exception e) {
                    len = password.getBytes().length;
                }
                if (len > 12) {
                    ToastUtil.showToast(this, R.string.password_tooLong_error);
                    Log.e(TAG, "tcpLogin()-密码过长");
                } else {
                    Log.i(TAG, "startLogin()-userName=" + userName
                            + ",password=***");
                    application.setLoginFlag(false);
                    // 使用TCP登录
                    Log.i(TAG, "startLogin()-使用TCP协议登录");
                    // 判断网络连接类型
                    if (NetUtil.judgeNetConnect(this) == -1) {
                        ToastUtil.showToast(this, R.string.net_error);
                        disDialog(login_dialog);
                        Log.e(TAG, "网络错误");
                    } else {
                        // Reuses the stored record for this user name, or builds a new one. The
                        // checkbox states are copied into it, and it becomes the application's
                        // current gateway, the object processReceData later updates with the
                        // gateway model.
                        gateway = gatewayDao.selGatewayByUserName(userName);
                        if (gateway == null) {
                            gateway = new Gateway();
                            gateway.setUserName(userName);
                            gateway.setPassword(password);
                        }
                        gateway.setiAutoLogin(autoLogin_cb.isChecked() ? 1 : 0);
                        gateway.setiRemember(rememberPwd_cb.isChecked() ? 1 : 0);
                        application.setCurrentGateway(gateway);
                        application.setActivityFlag(Constat.LOGINACTIVITY);
                        // 子线程中发送登陆请求给Service
                        new Thread() {
                            @Override
                            public void run() {
                                Log.d(TAG, "socket 类型：" + MinaService.getSocketType());
                                int send_ret = MinaService.send(CmdManage.getLoginCmd(
                                        userName, password));
                                if (send_ret != 0) {
                                    Log.e(TAG, "发送远程登录请求失败");

                                    MinaService.setSocketType(SocketType.TCP,LoginActivity.this);
                                    if (MinaService.send(CmdManage.getLoginCmd(userName, 
                                            password)) != 0) {
                                        // The second failure also ends in a dismissal through the
                                        // handler, whose case calls dealError with arg1 0 and then
                                        // closes the dialog.
                                        handler.sendEmptyMessage(dismissLoginDialogMsg);
                                        // A toast needs the UI thread's looper.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                ToastUtil.showToast(LoginActivity.this, R.string.net_error);
                                            }
                                        });
                                        Log.e(TAG, "发送数据失败");
                                        disDialog(login_dialog);
                                    } else {
                                        handler.removeMessages(5);
                                        handler.sendEmptyMessageDelayed(5, 20000); // 20s
                                    }
                                } else {
                                    handler.removeMessages(5);
                                    handler.sendEmptyMessageDelayed(5, 20000); // 20s
                                }
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Starts a UDP login with the current gateway. When this gateway is not the last one logged in
     * to, its local data is cleared first. The loop runs from 1 to 9: table 1 gets
     * updAllTableVersion, table 8 is skipped, and tables 2 to 7 and 9 are deleted. Data from
     * another gateway is therefore removed before this gateway's tables are read.
     */
    private void udpLogin() {
        loginSuccessOnBit = false;
        showLoginDialog();
        String ip = gateway.getUdpIp();
        int port = gateway.getUdpPort();
        MinaService.udpHost = ip;
        MinaService.udpPort = port;

        int lastLoginFlag = (gateway == null) ? 0 : gateway.getLastLoginFlag();
        if (lastLoginFlag != 1) { // 不是上一次登录的用户，则清空表数据
            Log.d(TAG, "不是上一次登录的用户，则需要将表数据都清空");
            for (int i = 1; i <= 9; i++) { // 表8不删除，表1只更新版本
                if (i == 8) {
                    Log.d(TAG, "网关信息表，不用删除");
                } else if (i > 1) {
                    versionDao.delTableAllDataByTableName(i);
                    System.out.print("删除的表编号为"+i+",");
                } else if (i == 1) {
                    Log.d(TAG, "更新版本表");
                    versionDao.updAllTableVersion();
                }
            }
        }else{
            Log.d(TAG, "是上一次登录的用户，不用将表数据都清空");
        }
        
        // On a worker thread, the target host is taken from MinaClientHandler.gatewayIdToIpMap for
        // this gateway ID, and for a gateway that is not the last login, delAllData runs on the
        // version DAO as well. The login command carries the gateway ID and its local password and
        // is tried up to twice.
        new Thread() {
            @Override
            public void run() {
                handler.removeMessages(5);
                String ip = MinaClientHandler.gatewayIdToIpMap.get(gateway.getGatewayId());
                MinaService.udpHost = ip;
                // 检测是不是当前登录用户
                if (gateway.getLastLoginFlag() != 1) { // 不是上一次登录的用户
                    // 需要清空表数据
                    Log.d(TAG, "不是上一次登录的用户，则需要将表数据都清空");
                    versionDao.delAllData();
                }else{
                    Log.d(TAG, "是上一次登录的用户，不用将表数据都清空");
                }
                
                Log.e(TAG,"udpLogin()-使用UDP登录-gateway=" + String.valueOf(gateway)+",host = "+MinaService.udpHost);
                String gatewayId = gateway.getGatewayId();
                String password = gateway.getLocalPassword();
                application.setActivityFlag(Constat.LOGINACTIVITY);
                int sendRet = MinaService.send(CmdManage.getLoginCmd(gatewayId, password));
                if (sendRet != 0) {
                    sendRet = MinaService.send(CmdManage.getLoginCmd(gatewayId, password));
                }
                // If both sends fail, the login dialog closes and the switch prompt shows the
                // "send failed" text set in switchStr just before.
                if (sendRet != 0) {
                    switchStr = getResources().getString(R.string.send_login_cmd_fail);
                    handler.removeMessages(dismissLoginDialogMsg);
                    handler.sendEmptyMessage(dismissLoginDialogMsg);
                    handler.removeMessages(switchToastMsg);
                    handler.sendEmptyMessage(switchToastMsg);
                } else {
                    // After a successful send, switchStr is preset to the login-failed text for
                    // any later prompt. Two timers start. udpLogin5NoReturnMsg fires after
                    // relay5Sec (10 s) and resends once; loginMaxMsg fires after relay20Sec (20 s)
                    // and reports a timeout. A 'cl' reply removes the first of them.
                    switchStr = getResources().getString(R.string.login_fail);
                    MinaService.udpHost = ip;
                    handler.removeMessages(udpLogin5NoReturnMsg);
                    handler.removeMessages(loginMaxMsg);
                    handler.sendEmptyMessageDelayed(udpLogin5NoReturnMsg,
                            relay5Sec); // 10s无返回则重新请求登录
                    isLoginSuccess = false;
                    handler.sendEmptyMessageDelayed(loginMaxMsg,
                            relay20Sec); // 20s无返回则失败
                    Log.i(TAG, "onItemClick()-使用UDP登录-发送登录请求成功");
                }
            }
        }.start();
    }

    /** UDP登录切换为TCP登录 */
    private void udpToTcp(boolean isFromSwitch) {
        // Moves from UDP to TCP. The interrupt flag and the removed timers keep late query-all
        // replies and pending UDP prompts from acting on the TCP screen. getUser(0, …) then loads
        // the last-login user and may start an auto-login.
        isInterruptQueryAllGateway = true;
        handler.removeMessages(dismissLoginDialogMsg);

        // 显示TCP登录界面
        if (udp_ll != null) {
            udp_ll.setVisibility(View.GONE);
        }
        if (tcp_ll != null) {
            tcp_ll.setVisibility(View.VISIBLE);
        }

        handler.removeMessages(loginFailMsg);
        handler.removeMessages(checkPacketLoseMsg);
        handler.removeMessages(findHost5Msg);
        getUser(0, isFromSwitch);
    }

    /** TCP登录切换为UDP登录 */
    private void tcpToUdp() {
        // Switches to UDP on Wi-Fi and reloads the saved gateways. Only when no adapter exists yet
        // is each saved gateway ID queried one by one. A query-all broadcast follows in both
        // cases, so gateways missing from the database can answer too.
        MinaService.setSocketType(SocketType.UDP, this);
        tcp_ll.setVisibility(View.GONE);
        udp_ll.setVisibility(View.VISIBLE);
        
        udpGateways_list = gatewayDao.selAllUser();
        if (udpGateways_list.size() > 0) {
            if (gatewayAdapter == null) {
                gatewayAdapter = new GatewayAdapter(udpGateways_list);
                gatewayId_lv.setAdapter(gatewayAdapter);
                for (int i = 0; i < udpGateways_list.size(); i++) {
                    queryAssignGatewayId(udpGateways_list.get(i).getGatewayId());
                }
            } else {
                gatewayAdapter.setData(udpGateways_list);
                gatewayAdapter.notifyDataSetChanged();
            }
        }
        queryAllGateway();
    }

    /** 发送同步请求 */
    private void sendRead1TableCmd() {
        // Asks the gateway for version table 1, passing the version stored locally. tables_map is
        // cleared first, so packet tracking from an earlier attempt does not carry over.
        Log.d(TAG, "用户验证成功，开始数据同步...");
        if (NetUtil.judgeNetConnect(this) == -1) { // 无网络
            ToastUtil.showToast(this, R.string.net_error);
            Log.e(TAG, "handleMessage()-网络连接异常");
        } else { // 有网络
            tables_map.clear();
            new Thread() {
                @Override
                public void run() {
                    try {
                        byte[] udpData = CmdManage.getReadTableCmd(0, 1,
                                versionDao.selVersionByTableNo(1).getTableVersion(), 0, 0);
                        application.setActivityFlag(Constat.LOGINACTIVITY);
                        int send_ret = MinaService.send(udpData);
                        if (send_ret != 0) {
                            Log.e(TAG, "handleMessage()-发送数据同步请求失败");
                            handler.sendEmptyMessage(dismissLoginDialogMsg);
                        } else {
                            Log.i(TAG, "handleMessage()-发送数据同步请求成功");
                            // Message 2 calls this method again after 5 s, so the request repeats
                            // until processReceData gets a table-1 reply and removes message 2, or
                            // until the Back key on the login dialog removes it.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 5000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "查询表编号为1的版本表时出现异常");
                        handler.sendEmptyMessage(dismissLoginDialogMsg);
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * 查询所有主机设备
     */
    private void queryAllGateway() {
        // Broadcasts a query for every gateway on the local network, trying twice. The login
        // dialog is reopened only if it was created before and is now hidden.
        if (login_dialog != null && !login_dialog.isShowing()) {
            login_dialog.show();
        }
        Log.d(TAG, "查询所有主机");
        new Thread() {
            public void run() {
                final byte[] qaCmd = CmdManage.getQueryAllGatewayCmd();
                int send_flag = MinaService.sendBroadcast(qaCmd);
                if (send_flag != 0) {
                    send_flag = MinaService.sendBroadcast(qaCmd);
                }
                // If both broadcasts fail, the switch prompt appears with the send-failure text.
                // On success, findHost5Msg fires after 10 s unless a 'qa' reply removes it.
                // switchStr is preset to the "no gateway found" text that the prompt will then
                // show.
                if (send_flag != 0) {
                    switchStr = getResources().getString(R.string.send_query_cmd_fail);
                    Log.e(TAG, "发送查询主机网关请求失败！");
                    handler.removeMessages(switchToastMsg);
                    handler.sendEmptyMessage(switchToastMsg);
                } else {
                    Log.i(TAG, "tcpToUdp()-UDP广播发送成功");
                    handler.removeMessages(findHost5Msg);
                    handler.sendEmptyMessageDelayed(findHost5Msg, 10000); // 10s
                    switchStr = getResources().getString(R.string.query_null_error);
                }
            };
        }.start();
    }

    /**
     * Queries one gateway by its ID on a worker thread. A saved UDP address, if not empty, becomes
     * the target. The broadcast is tried first, with a direct send as the fallback. The 'qg' reply
     * is handled in LoginReceiver.
     */
    private void queryAssignGateway() {
        new Thread() {
            @Override
            public void run() {
                String ip = gateway.getUdpIp();
                if (ip != null && ip.length() != 0) { // 已保存过UDP地址
                    MinaService.udpHost = gateway.getUdpIp();
                    MinaService.udpPort = gateway.getUdpPort();
                }
                String gatewayId = gateway.getGatewayId();
                application.setGatewayId(gatewayId);
                byte[] buf = CmdManage.getQueryAssignGatewayCmd(gatewayId);
                Log.d(TAG, "查询指定的网关：gateway = " + String.valueOf(gateway));
                Log.d(TAG, "查询网关指令：" + buf.toString());
                application.setActivityFlag(Constat.LOGINACTIVITY);
                boolean isSendSuccess = false;
                if (MinaService.sendBroadcast(buf) == 0) {
                    isSendSuccess = true;
                }else{
                    if (MinaService.send(buf) == 0) {
                        isSendSuccess = true;
                        isLoginSuccess = false;
                    }
                }
                // On success the prompt text names the gateway by its own name, or by its ID when
                // the name is blank. udpAutoLoginMsg is scheduled for 10 s and is cancelled by a
                // 'qg' reply. On failure it is posted at once, and it shows the retry dialog while
                // the login dialog is open.
                if (isSendSuccess) { // 发送成功
                    Log.d(TAG, "发送查询指定网关指令成功");
                    String myName = gateway.getMyName().trim();
                    String about;
                    if (myName != null && myName.length() > 0) {
                        about = myName;
                    } else {
                        about = gatewayId;
                    }
                    switchStr = String.format(getResources().getString(
                            R.string.query_msg), about);
                    isLoginSuccess = false;
                    handler.sendEmptyMessageDelayed(udpAutoLoginMsg, 10000); // 10s
                    MinaService.udpHost = gateway.getUdpIp();
                    MinaService.udpPort = gateway.getUdpPort();
                } else { // 发送失败
                    Log.e(TAG, "发送查询指定网关指令失败");
                    switchStr = getResources().getString(R.string.query_assign_fail);
                    handler.sendEmptyMessage(udpAutoLoginMsg);
                }
            }
        }.start();
    }
    
    /**
     * Runs on the caller's thread, which is the UI thread when tcpToUdp calls it. A broadcast is
     * tried first and a direct send only if that fails. No timeout is scheduled here; a reply
     * reaches LoginReceiver's 'qg' branch.
     */
    public void queryAssignGatewayId(String id) {
        byte[] buf = CmdManage.getQueryAssignGatewayCmd(id);
        Log.d(TAG, "queryAssignGatewayId()-查询指定的网关：gateway = " + gateway);
        application.setActivityFlag(Constat.LOGINACTIVITY);
        if (MinaService.sendBroadcast(buf) != 0) {
            if (MinaService.send(buf) == 0) {
                isLoginSuccess = false;
            }
        }
    }

    /** 删除客户端的脏数据 */
    private void clearNullTable() {
        // Deletes every row of each table number still listed in nullTable_map. processReceData
        // calls it once all tables are read, and only when that map is not empty.
        Iterator<Map.Entry<Integer, Integer>> iter = nullTable_map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Integer> entry = iter.next();
            int tableNo = entry.getValue(); // 表号
            versionDao.delTableAllDataByTableName(tableNo);
        }
        Log.e(TAG, "删除完所有脏数据！");
    }

    /** 切换UDP/TCP登录方式 */
    public void switchLogin(View v) {
        // udp_switch_rl moves to TCP and passes isAccountSwitching, so an account switch still
        // suppresses auto-login. tcp_switch_rl moves to UDP only when judgeNetConnect reports
        // Wi-Fi (1); otherwise a toast explains why.
        int id = v.getId();
        if (id == R.id.udp_switch_rl) {
            udpToTcp(isAccountSwitching);
        } else if (id == R.id.tcp_switch_rl) {
            if (NetUtil.judgeNetConnect(this) != 1) {
                ToastUtil.showToast(this, R.string.not_local_error);
                Log.e(TAG, "tcp->udp，当前网络状态不是WIFI，不能切换");
            } else {
                if (udpGateways_list == null) {
                    udpGateways_list = new ArrayList<Gateway>();
                } else {
                    udpGateways_list.clear();
                }
                tcpToUdp();
            }
        }
    }

    /**
     * Reply frames as read here: byte 2 onward holds the length, bytes 4 and 5 are two ASCII
     * command letters, and byte 6 is a result code. Only intents with flag 255 and more than six
     * bytes are parsed, which keeps buf[6] in range. 'qa' and 'qg' are handled here, and
     * everything else goes to processReceData.
     */
    private class LoginReceiver extends BroadcastReceiver {
        private byte[] buf = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive()-接收到广播");
            int flag = intent.getIntExtra("flag", -1);
            buf = intent.getByteArrayExtra("receData");
            if (flag == 255 && buf != null && buf.length > 6) {
                char first = (char) (buf[4] & 0xFF);
                char second = (char) (buf[5] & 0xFF);
                if (first == 'q' && second == 'a') { // 查询所有网关返回数据
                    try {
                        int ret = buf[6] & 0xFF;
                        // Once the user has picked a gateway, pressed Back or switched to TCP,
                        // 'qa' replies stop cancelling the timers and no longer close the login
                        // dialog, which may belong to a login in progress.
                        if (!isInterruptQueryAllGateway) {
                            handler.removeMessages(findHost5Msg);
                            handler.removeMessages(dismissLoginDialogMsg);
                            disDialog(login_dialog);
                        }
                        Log.i(TAG, "onReceive()-返回查询网关数据");
                        if (ret == 0) { // 网关信息
                            // The ID is the hex text that bytesToHexString builds from buf
                            // starting at offset 7. Only gateways already in the database are
                            // shown: message 262 rebinds the list. An unknown ID brings up the
                            // switch prompt only when the list is still empty.
                            String gatewayId = StringUtil.bytesToHexString(buf, 7,12).trim();
                            if (!gateWayIdList.contains(gatewayId)) {
                                gateWayIdList.add(gatewayId);
                            }
                            Gateway replied = gatewayDao.selGatewayByGatewayId(gatewayId);
                            if (replied != null) {
                                udpGateways_list = gatewayDao.selAllUser();
                                handler.sendEmptyMessage(262);
                                Log.d(TAG, "接收到网关信息：" + String.valueOf(replied));
                            } else {
                                Log.e(TAG, "查询不到网关ID,gatewayId = "+gatewayId);
                                if (udpGateways_list.size() <= 0) {
                                    handler.removeMessages(switchToastMsg);
                                    handler.sendEmptyMessage(switchToastMsg);
                                }
                            }
                        } else { // 查询失败
                            Log.e(TAG, "onReceive()-查询所有网关失败");
                            handler.removeMessages(switchToastMsg);
                            handler.sendEmptyMessage(switchToastMsg);
                        }
                    } catch (Exception e) {
                    }
                } else if (first == 'q' && second == 'g') { // 查询指定网关返回结果
                    // Result 0: the query timeout and any retry dialog are cleared, and the record
                    // is reloaded by ID so that an updated UDP address becomes the target before
                    // udpLogin. Result 1: the code falls back to a query-all broadcast and posts
                    // udpAutoLoginMsg at once, which shows the retry dialog while the login dialog
                    // is open. Other values are only logged.
                    application.setCurrentGateway(gateway);
                    Log.d(TAG, "查询指定网关返回结果");
                    if (buf[6] == 0) { // 查询指定网关成功
                        disDialog(switchToast_dialog);
                        handler.removeMessages(udpAutoLoginMsg);
                        Log.i(TAG, "查询指定网关成功");
                        isReLogin = false;
                        if (gateway == null) {
                            ToastUtil.showToast(LoginActivity.this, R.string.login_fail);
                        } else {
                            String gatewayId = gateway.getGatewayId();
                            if (!gateWayIdList.contains(gatewayId)) {
                                gateWayIdList.add(gatewayId);
                            }
                            if (gatewayId != null && gatewayId.length() > 0) {
                                gateway = gatewayDao.selGatewayByGatewayId(gatewayId);
                                if(gateway != null && gateway.getUdpIp() != null){
                                    MinaService.udpHost = gateway.getUdpIp();
                                    MinaService.udpPort = gateway.getUdpPort();
                                }
                            }
                            application.setCurrentGateway(gateway);
                            Log.d(TAG, "当前网关： " + String.valueOf(gateway));
                            udpLogin();
                        }
                    } else if (buf[6] == 1) {// 失败
                        disDialog(switchToast_dialog);
                        handler.removeMessages(udpAutoLoginMsg);
                        Log.e(TAG, "查询指定网关失败，将查询所有主机网关" + buf[6]);
                        queryAllGateway();
                        switchStr = getResources().getString(R.string.query_assign_fail);
                        handler.removeMessages(loginMaxMsg);
                        handler.removeMessages(switchToastMsg);
                        handler.sendEmptyMessage(udpAutoLoginMsg);
                    } else {
                        Log.e(TAG, "可能是自己发送的广播");
                    }
                } else {
                    processReceData(buf);
                }
            } else {
                Log.e(TAG, "LoginActivity-onReceive()-flag=" + flag);
            }
        }
    }

    /**
     * The remember and autoLogin ints drive the checkbox toggles, and each branch sets both boxes
     * explicitly, replacing the toggle the CheckBox made on the tap. The rule kept is that
     * auto-login implies remember. Example: with remember 1 and autoLogin 1, tapping remember sets
     * both to 0 and unchecks both boxes.
     */
    private class ButtonClickListener implements View.OnClickListener {
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.tcpLogin_btn:
                // The form is checked here before the dialog opens; tcpLogin checks it again using
                // the same rules.
                if (checkUserAndPassWord() == 0) {
                    showLoginDialog();
                    isLoginSuccess = false;
                    MinaService.setSocketType(SocketType.TCP, LoginActivity.this);
                    tcpLogin();
                    Log.i(TAG, "LoginActivity发送登录广播给Service");
                }
                break;
            case R.id.autoLogin_cb:
                if (autoLogin == 1) { // 选中变为非选中状态（取消了自动登录）
                    autoLogin = 0;
                    if (gateway != null) {
                        gateway.setiAutoLogin(0);
                    }
                    autoLogin_cb.setChecked(false);

                } else if (autoLogin == 0) { // 非选中变为选中状态
                    autoLogin = 1;
                    remember = 1; // 设置了自动登陆就一定记住了密码
                    if (gateway != null) {
                        gateway.setiAutoLogin(1);
                        gateway.setiRemember(1);
                    }
                    rememberPwd_cb.setChecked(true);
                    autoLogin_cb.setChecked(true);
                }
                break;
            case R.id.rememberPwd_cb:
                if (remember == 1) { // 选中变为非选中状态
                    remember = 0;
                    autoLogin = 0; // 不记住密码就不能自动登录
                    if (gateway != null) {
                        gateway.setiAutoLogin(0);
                        gateway.setiRemember(0);
                    }
                    rememberPwd_cb.setChecked(false);
                    autoLogin_cb.setChecked(false);
                } else if (remember == 0) {// 非选中变为选中状态
                    remember = 1;
                    if (gateway != null) {
                        gateway.setiRemember(1);
                    }
                    rememberPwd_cb.setChecked(true);
                }
                break;
            case R.id.login_user_drop_iv:
                tcpGateways_list.clear();
                // The list of saved TCP users is reloaded on each open, and nothing is shown when
                // it is empty.
                tcpGateways_list = gatewayDao.selAllTcpUser();
                int size = tcpGateways_list.size();
                if (size <= 0) {
                    Log.e(TAG, "没有登录过的TCP用户");
                    return;
                }
                Log.d(TAG, "所有使用TCP登录过的用户："
                        + String.valueOf(tcpGateways_list));

                View loginedUser_view = inflater.inflate(
                        R.layout.login_user_select_popu, null);
                if (tcpLoginedUserAdapter == null) {
                    tcpLoginedUserAdapter = new TcpLoginedUserAdapter(
                            tcpGateways_list);
                } else {
                    tcpLoginedUserAdapter.setData(tcpGateways_list);
                }
                ListView loginedUser_lv = (ListView) loginedUser_view
                        .findViewById(R.id.listView);
                loginedUser_lv.setOnItemClickListener(new TcpItemClickListener());
                loginedUser_lv.setAdapter(tcpLoginedUserAdapter);
                if (loginedUser_popup != null) {
                    if (loginedUser_popup.isShowing()) {
                        loginedUser_popup.dismiss();
                    }
                    loginedUser_popup = null;
                }
                
                // The popup is laid out on a 960x640 reference, except for its height, which is a
                // fixed 220 px. On 1920x1080: width = 497*1920/960 = 994, x = 235*1920/960 = 470,
                // y = 215*1080/640 = 362.
                int[] temp = Constat.getScreenPixels(LoginActivity.this);
                loginedUser_popup = new PopupWindow(loginedUser_view, 497 * temp[0] / 960, 220);
                initPopup(loginedUser_popup);
                // 设置显示菜单的位置
                loginedUser_popup.showAtLocation(loginedUser_view,
                        Gravity.NO_GRAVITY, 235 * temp[0] / 960, 215 * temp[1] / 640);
                Log.d(TAG, temp[0] + "|" + temp[1] + "|" + 235 * temp[0] / 800
                        + "|" + 127 * temp[1] / 480);
                loginedUser_view.destroyDrawingCache();
                loginedUser_lv.destroyDrawingCache();
                break;
            case R.id.login_user_delete_iv:
                // The tag holds the row position that TcpLoginedUserAdapter.getView stored on the
                // delete icon. The row is deleted from the database by gateway ID and from the
                // list, the form is cleared, and the popup closes once no user is left.
                int pos = (Integer) v.getTag();
                Gateway delUser = tcpGateways_list.get(pos);
                Log.d(TAG, "onClick()-删除用户,pos=" + pos + ",delUser = "
                        + delUser);
                gatewayDao.delUdpGateWay(delUser.getGatewayId());
                tcpGateways_list.remove(pos);
                tcpLoginedUserAdapter.setData(tcpGateways_list);
                tcpLoginedUserAdapter.notifyDataSetChanged();
                userName_et.setText("");
                password_et.setText("");
                if (tcpGateways_list.size() == 0) {
                    disPopup(loginedUser_popup);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * synchronized on the activity, so two replies are never parsed at once. The length field is
     * read from offset 2 and the command letters from bytes 4 and 5. 'cl' is the login result,
     * 'rt' a read-table packet, and 'gi' is ignored without a log. A length of 6 means there is no
     * result byte to act on.
     */
    private synchronized void processReceData(byte[] receData) {
        Log.i(TAG, "进入到processReceData()方法，开始处理数据-当前线程名："
                + Thread.currentThread().getName());
        if (receData == null || receData.length < 7) {
            Log.e(TAG, "processReceData()-数据长度不足");
            return;
        }
        int len = StringUtil.byte2Int(receData, 2); // 数据长度
        char first = (char) (receData[4] & 0xFF);
        char second = (char) (receData[5] & 0xFF);
        if (len == 6 && first == 'q' && second == 'a') {
            Log.e(TAG, "processReceData()-客户端自己发送的广播，不用处理");
        } else if (len == 6) {
            Log.e(TAG, "processReceData()-返回的数据长度为6");
        } else {
            int ret = (receData[6] & 0xFF);
            // Only the first 'cl' reply after tcpLogin or udpLogin resets loginSuccessOnBit is acted
            // on. Later copies, such as the answer to a resend, fall through to the unknown-data log
            // at the end. Any reply also stops the UDP resend timer.
            if (first == 'c' && second == 'l' && !loginSuccessOnBit) {
                loginSuccessOnBit = true;
                handler.removeMessages(udpLogin5NoReturnMsg);
                Log.d(TAG, "handler.removeMessages(udpLogin5NoReturnMsg)");
                if (ret == 0) { // 登录成功
                    Log.i(TAG, "用户验证正确，发送message=0进行发送数据同步请求操作");
                    // 设置网关model
                    if (receData.length == 7
                            && MinaService.getSocketType() == SocketType.TCP) {
                        String model = "ViH004";
                        application.getCurrentGateway().setModel(model);
                    } else if (receData.length >= 13) { // 数据中带有model
                        String model = new String(receData, 7, 6);
                        application.getCurrentGateway().setModel(model);
                    }
                    handler.sendEmptyMessage(loginSuccessMsg); //登录成功
                } else {
                    Log.e(TAG, "用户登录，处理失败");
                    handler.sendEmptyMessage(loginFailMsg); //登录失败
                }
            } else if (first == 'r' && second == 't') { // 读表返回数据
                // Over TCP, a length of 8 is the failed-read case. The packet-loss, version-resend
                // and login-max timers stop, and a flag byte of 2 at offset 7 shows the offline
                // toast and closes the dialog. A successful packet needs at least 13 bytes: the
                // table number at 8, the packet number at 10 and the end flag at 12, where 0 marks
                // the last packet.
                int packageLen = StringUtil.byte2Int(receData, 2); // 数据长度
                if (packageLen == 8 && MinaService.getSocketType() == SocketType.TCP) { // 不存在主机或不在线
                    handler.removeMessages(checkPacketLoseMsg); // 校检丢包
                    handler.removeMessages(2);
                    handler.removeMessages(loginMaxMsg);
                    Log.e(TAG, "读表-主机返回读表失败");
                    int flag = (receData.length > 7) ? (receData[7] & 0xFF) : -1;
                    if (flag == 2) { // 网关ID不在线
                        switchStr = getResources().getString(R.string.host_off_line);
                        ToastUtil.showToast(this, switchStr);
                        Log.e(TAG, "查询的主机不在线");
                        disDialog(login_dialog);
                    }
                } else if (receData.length < 13) {
                    Log.e(TAG, "读表-返回数据长度不足");
                } else { // 读表成功
                    application.getCurrentGateway().getModel();
                    int tableNo = StringUtil.byte2Int2(receData, 8); // 表号
                    int packetNum = StringUtil.byte2Int2(receData, 10); // 包序号
                    int endFlag = receData[12] & 0xFF; // 帧结束标志

                    Log.i(TAG, "processReceData()-packageLen=" + packageLen
                            + ",tableNo=" + tableNo + ",packetNum=" + packetNum
                            + ",endFlag=" + endFlag);
                    // A packet number already recorded for its table is dropped before the table
                    // handler runs, so resent packets are not stored twice. Table 1 is not tracked
                    // this way; its reply stops the version-table resend instead.
                    if (tableNo != 1) { // 不是版本表
                        HashMap<Integer, Integer> map = tables_map.get(tableNo);
                        if (map != null) {
                            if (map.containsKey(packetNum)) {
                                Log.e(TAG,tableNo+"表的第"+packetNum+"个包已经读取过！");
                                return;
                            }
                        }
                    } else {
                        handler.removeMessages(2);
                    }
                    handler.removeMessages(checkPacketLoseMsg); // 校检丢包

                    switch (tableNo) {
                    // Table 1 lists the tables to fetch. The query timeout and resend timers are
                    // cleared, and the version and null-table maps are reset, the latter to tables
                    // 2 to 7. dealTableVersion then runs on a worker thread and returns the new
                    // tables_map. A result of size 0 means the local data is current, and the
                    // login finishes at once.
                    case 1: // 版本表
                        if (handler.hasMessages(findHost5Msg)) {
                            handler.removeMessages(findHost5Msg);
                        }
                        handler.removeMessages(2);
                        tableVersion_map.clear();
                        nullTable_map.clear();
                        initNullTableMap();
                        new Thread() {
                            public void run() {
                                tables_map = ReadTableManage
                                        .dealTableVersion(receData, packageLen,
                                                LoginActivity.this, tables_map,
                                                nullTable_map, tableVersion_map,
                                                handler);
                                tableCount = tables_map.size();
                                if (tableCount <= 0) {
                                    Log.d(TAG,"客户端数据为最新数据包，不用进行更新操作！");
                                    isLoginSuccess = true;
                                    disDialog(login_dialog);
                                    Log.d(TAG, gatewayDao.selAllGateways().toString());
                                    Log.d(TAG, "成功登录了网关:" + gateway.toString());
                                    // readTableSuccessMsg saves the options as the last login and
                                    // leaves for MainActivity.
                                    handler.sendEmptyMessage(readTableSuccessMsg);
                                } else {
                                    Log.e(TAG, "processReceData()-需要处理" 
                                            + tableCount + "个表tables_map=" + tables_map);
                                }
                            }
                        }.start();
                        break;
                    // Cases 2 to 8 pass the packet to the matching ReadTableManage parser, and
                    // table 8 also gets the current gateway. Table 9 reaches default and is stored
                    // by no parser, but it is still tracked below.
                    case 2:
                        ReadTableManage.dealDeviceInfo(receData, packageLen,
                                this);
                        break;

                    case 3:
                        ReadTableManage.dealRoom(receData, packageLen, this);
                        break;

                    case 4:
                        ReadTableManage.dealScene(receData, packageLen, this);
                        break;

                    case 5:
                        ReadTableManage.dealDeviceInfrared(receData,packageLen, this);
                        break;

                    case 6:
                        ReadTableManage.dealCrontab(receData, packageLen, this);
                        break;

                    case 7:
                        ReadTableManage.dealCamera(receData, packageLen,this);
                        break;

                    case 8:
                        ReadTableManage.dealGatewayInfo(receData, packageLen,
                                this, gateway);
                        break;

                    default:
                        break;
                    }
                    Log.e(TAG, "处理完第" + packetNum + "个数据包,endFlag="
                            + endFlag + ",tableNo=" + tableNo);
                    // Only tables 2 to 9 are tracked per packet. Each one normally has an entry in
                    // tables_map from the version-table step; a late repeat of a table already
                    // completed has none and is not tracked.
                    if (tableNo != 1
                            && tableNo <= 9) {
                        // The per-table map holds each received packet number as both key and
                        // value, plus a key -1 holding the number of the last packet once a packet
                        // with end flag 0 arrives.
                        HashMap<Integer, Integer> packets_map = tables_map
                                .get(tableNo);
                        try {
                            packets_map.put(packetNum, packetNum);
                            if (endFlag == 0) { // 最后一个包
                                packets_map.put(-1, packetNum);
                            }
                            tables_map.put(tableNo, packets_map);
                        } catch (Exception e2) {
                            Log.i(TAG, "processReceData()-packets_map="
                                    + packets_map + ",tableNo=" + tableNo
                                    + ",tables_map.size()=" + tables_map.size());
                            e2.printStackTrace();
                        }

                        handler.removeMessages(checkPacketLoseMsg); // 校检丢包
                        if (packets_map != null && packets_map.containsKey(-1)) {
                            // Completion test: map size minus 2 must equal the stored last number.
                            // Example: keys 0, 1, 2, 3 and -1 with a last packet of 3 give 5 - 2 =
                            // 3, so the table is done, leaves tables_map and gets the version
                            // stored in tableVersion_map.
                            int packetsCount = packets_map.size() - 2; // 数据包总数量
                            if (packetsCount == packets_map.get(-1)) { // 某表所有数据包处理完成
                                tables_map.remove(tableNo);
                                Log.i(TAG, "读取完["
                                        + Table.getTableNameByTableNo(tableNo)
                                        + "]");
                                // 更新表版本号
                                int newVersion = tableVersion_map.get(tableNo);
                                versionDao.updTableVersion(tableNo, newVersion);

                                // When the last pending table completes, the login is marked
                                // successful. Leftover tables listed in nullTable_map are cleared,
                                // a UDP gateway is flagged as last login in the database, the
                                // dialog closes, and readTableSuccessMsg finishes the login.
                                if (tables_map.size() == 0) { // 所有表处理完毕
                                    Log.e(TAG,"***************所有表数据包都处理完***************");
                                    isLoginSuccess = true;
                                    removeAllMsg(); // 去除所有消息
                                    
                                    if (nullTable_map.size() > 0) { // 存在脏数据
                                        Log.e(TAG, "开始清理客户端脏数据，可能是修复了主机,nullTable_map="+nullTable_map);
                                        clearNullTable(); // 处理脏数据
                                    } else {
                                        Log.i(TAG, "客户端无脏数据存在");
                                    }
                                    
                                    Log.d(TAG, "成功登录了网关:" + gateway.toString());
                                    // 更新设置当前网关信息
                                    if (MinaService.getSocketType() == SocketType.UDP) {
                                        gatewayDao.updLastLoginFlag(
                                                gateway.getGatewayId(),
                                                1); // 修改为上次登录用户
                                    }
                                    disDialog(login_dialog);
                                    // Late packets are no longer received; readTableSuccessMsg
                                    // saves the login and leaves for MainActivity.
                                    BroadcastUtil.unregisterBroadcast(receiver, this);
                                    handler.sendEmptyMessage(readTableSuccessMsg);
                                    return;
                                }
                            }
                        }
                        // Every tracked packet that does not finish the login pushes the
                        // packet-loss check back by 2 s over UDP or 3 s over TCP. The check
                        // therefore fires only after a gap in the stream, and the handler then
                        // asks for the packets still missing.
                        handler.removeMessages(checkPacketLoseMsg);
                        handler.sendEmptyMessageDelayed(checkPacketLoseMsg,
                                (MinaService.getSocketType() == SocketType.UDP)? 2000 : 3000);
                    }
                }
            } else if (first != 'g' || second != 'i') { // gi（网关信息）不处理
                Log.e(TAG, "LoginActivity-未知数据");
            }
        }
    }

    /**
     * Removes the message codes 1 to 4 and 7 to 13. Of these, handleMessage acts on 1
     * (switchToastMsg) and 2 (version-table resend).
     */
    private void removeAllMsg() {
        handler.removeMessages(10);
        handler.removeMessages(8);
        handler.removeMessages(7);
        handler.removeMessages(9);
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(13);
        handler.removeMessages(12);
        handler.removeMessages(11);
    }

    /** 判断是否接收完所有表的数据包 */
    private int judgePagketProcess() {
        // Counts the tables in tables_map whose packet map has a value, read as an int[], with
        // arr[1] == 0 and arr[2] == 1 and with arr[0] equal to the map size minus one. It returns
        // 1 when that count equals the number of tables and 0 otherwise. An empty tables_map gives
        // 0 == 0, so it returns 1.
        int hasProcessTablesCount = 0;
        Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> iter = tables_map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, HashMap<Integer, Integer>> entry = iter
                    .next();
            int tableNo = entry.getKey(); // 表号
            HashMap<Integer, Integer> table_map = entry.getValue(); // 某个表的所有数据包列表
            if (table_map.size() > 0) {
                Iterator iterator = table_map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) iterator.next();
                    ((Integer) entry2.getKey()).intValue(); // 包序号
                    int[] arr = (int[]) entry2.getValue();
                    if (arr[1] == 0 && (arr[2] == 1)) { // 某个表的所有包的处理都已完成
                        if ((table_map.size() - 1) == arr[0]) { // 数据包总数量
                            hasProcessTablesCount++;
                            Log.w(TAG, "judgePagketProcess()-读取完" + tableNo
                                    + "表的全部数据包");
                            if (tableNo != 1) { // 不是版本表
                                int newVersion = tableVersion_map.get(tableNo); // 更新表版本号
                                versionDao.updTableVersion(tableNo, newVersion);
                            }
                            break;
                        }
                    }
                }
            } else {
                Log.e(TAG, "judgePagketProcess()-" + tableNo + "表的全部数据包都没有接收到");
            }
        }
        Log.w(TAG, "---已经处理了" + hasProcessTablesCount +  "个表，"
                + "共" + tables_map.size() + "个表");
        return (hasProcessTablesCount == tables_map.size()) ? 1 : 0;
    }

    /**
     * Reuses the dialog when it is already showing, so repeated calls from several paths do not
     * stack dialogs. Otherwise a new dialog replaces the field.
     */
    private void showLoginDialog() {
        if (login_dialog != null && login_dialog.isShowing()) {
            Log.d(TAG, "1111111111-登录对话框正在显示 ");
        } else {
            login_dialog = new Dialog(LoginActivity.this,
                    R.style.theme_dialog_alert);
            login_dialog.setContentView(R.layout.login_dialog);
            login_dialog.setCancelable(true);
            login_dialog.setOnKeyListener(new Dialog.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // onKey returns true for every key, so the dialog consumes all keys. Back
                    // closes it and stops the TCP timeout (5), the version resend (2) and the
                    // packet-loss check. The packet-loss handler also requires the dialog to be
                    // showing.
                    if (keyCode == KeyEvent.KEYCODE_BACK) { //keyCode  返回键
                        disDialog(login_dialog);
                        handler.removeMessages(5);
                        handler.removeMessages(2);
                        handler.removeMessages(checkPacketLoseMsg);
                    }
                    return true;
                }
                
            });
            Log.d(TAG, "22222222-login_dialog.isShowing() = "+ login_dialog.isShowing());
            // Dialog.show throws when the activity's window is no longer valid; the exception is
            // logged instead of ending the app.
            try {
                login_dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "showLoginDialog()-exception:" + e.getMessage());
            }
        }
    }

    /*
     * 检查用户名和密码合法性
     */
    int checkUserAndPassWord() {
        // Returns 0 when the form is valid and 1 otherwise, showing a toast for the first rule
        // broken. It uses the same empty-field and 12-byte GBK limits as tcpLogin and also stores
        // the trimmed values in userName and password.
        int isError = 0;
        userName = userName_et.getText().toString().trim();
        password = password_et.getText().toString().trim();

        if (userName.length() == 0) {
            ToastUtil.showToast(this, R.string.userName_null_error);
            Log.e(TAG, "startLogin()-用户名为空");
            disDialog(login_dialog);
            isError = 1;
        } else if (password.length() == 0) {
            ToastUtil.showToast(this, R.string.password_null_error);
            Log.e(TAG, "startLogin()-密码为空");
            disDialog(login_dialog);
            isError = 1;
        } else {
            int len;
            try {
                len = userName.getBytes("GBK").length;
            } catch (Exception e) {
                len = userName.getBytes().length;
            }
            if (len > 12) {
                ToastUtil.showToast(this, R.string.userName_tooLong_error);
                Log.e(TAG, "tcpLogin()-用户名过长");
                isError = 1;
            } else {
                try {
                    len = password.getBytes("GBK").length;
                } catch (Exception e) {
                    len = password.getBytes().length;
                }
                if (len > 12) {
                    ToastUtil.showToast(this, R.string.password_tooLong_error);
                    Log.e(TAG, "tcpLogin()-密码过长");
                    isError = 1;
                }
            }
        }
        return isError;
    }

    /** 登录广播接收器 */
    private LoginReceiver receiver = new LoginReceiver();
    /**
     * Static, so the count of tables left to read after the version-table reply is shared by every
     * instance of this activity.
     */
    private static int tableCount = 0;

    /**
     * Caches the label view of a gateway row, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView gatewayIdTv;
    }

    /**
     * Caches the name text and delete icon of a saved-TCP-user row.
     */
    private static class LoginedViewHolder {
        private TextView textView;
        private ImageView imageView;
    }
    
    /**
     * Picking a saved TCP user fills the form through getUser(1, false). If that record has
     * auto-login set, the TCP login starts immediately, and the popup closes.
     */
    private class TcpItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gateway = tcpGateways_list.get(position);
            getUser(1, false);
            disPopup(loginedUser_popup);
            Log.d(TAG, "onItemClick()-gateway = " + String.valueOf(gateway));
        }
    }

    /**
     * Back on this screen ends the process. The receiver is unregistered, resources are released,
     * the app is terminated and System.exit runs, so the true return is only reached if exit does
     * not stop the thread. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onKeyDown()-KEYCODE_BACK");
            isInterruptQueryAllGateway = true;
            if (handler != null) {
                handler.removeMessages(findHost5Msg);
                handler.removeMessages(dismissLoginDialogMsg);
            }
            if (application != null) {
                BroadcastUtil.unregisterBroadcast(receiver, this);
                releaseReource();
                super.onDestroy();
                finish();
                application.onTerminate();
            }
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * readTableSuccessMsg sets the activity flag to MAINACTIVITY, so each resume sets
     * LOGINACTIVITY again and unlocks the UDP host.
     */
    protected void onResume() {
        super.onResume();
        BroadcastUtil.sendBroadcast(this, 1, Constat.MINASERVICE_ACTION);
        application.setActivityFlag(Constat.LOGINACTIVITY);
        application.setLockUdpHost(false);
        Log.d(TAG, "onResume()");
    }
    
    
    /**
     * Unregisters the receiver before releasing resources, because releaseReource sets receiver to
     * null.
     */
    protected void onDestroy() {
        BroadcastUtil.unregisterBroadcast(receiver, this);
        releaseReource();
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        if (login_dialog != null && login_dialog.isShowing()) {
            login_dialog.dismiss();
        }
        finish();
    }

    /**
     * Removes the pending handler messages and then sets handler to null, so the null check at the
     * top of handleMessage drops anything still queued. Views, drawables, adapters and maps are
     * dropped as well. Methods that use these fields would then fail, which is why only onDestroy
     * and onKeyDown call this method.
     */
    private void releaseReource() {
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(5);
            handler.removeMessages(loginSuccessMsg);
            handler.removeMessages(loginFailMsg);
            handler.removeMessages(checkPacketLoseMsg);
            handler.removeMessages(findHost5Msg);
            handler.removeMessages(loginMaxMsg);
            handler.removeMessages(262);
            handler.removeMessages(dismissLoginDialogMsg);
            handler = null;
        }
        if (tcp_ll != null) {
            tcp_ll.setBackgroundDrawable(null);
            tcp_ll.destroyDrawingCache();
            tcp_ll = null;
        }
        if (udp_ll != null) {
            udp_ll.setBackgroundDrawable(null);
            udp_ll.destroyDrawingCache();
            udp_ll = null;
        }
        if (password_et != null) {
            password_et.setBackgroundDrawable(null);
            password_et.destroyDrawingCache();
            password_et = null;
        }
        if (userName_et != null) {
            userName_et.setBackgroundDrawable(null);
            userName_et.destroyDrawingCache();
            userName_et = null;
        }
        if (unSelect_img != null) {
            unSelect_img.setCallback(null);
            unSelect_img = null;
        }
        if (selected_img != null) {
            selected_img.setCallback(null);
            selected_img = null;
        }
        if (rememberPwd_cb != null) {
            rememberPwd_cb = null;
        }
        if (autoLogin_cb != null) {
            autoLogin_cb = null;
        }
        if (gatewayId_lv != null) {
            gatewayId_lv.setBackgroundDrawable(null);
            gatewayId_lv.destroyDrawingCache();
            gatewayId_lv = null;
        }
        if (loginedUser_popup != null) {
            loginedUser_popup.setBackgroundDrawable(null);
            loginedUser_popup = null;
        }
        btnListener = null;
        inflater = null;
        tcpLoginedUserAdapter = null;
        gatewayAdapter = null;
        receiver = null;
        dealResultUtil = null;
        if (tcpGateways_list != null) {
            tcpGateways_list.clear();
            tcpGateways_list = null;
        }
        if (udpGateways_list != null) {
            udpGateways_list.clear();
            udpGateways_list = null;
        }
        versionDao = null;
        if (tables_map != null) {
            tables_map.clear();
            tables_map = null;
        }
        if (tableVersion_map != null) {
            tableVersion_map.clear();
            tableVersion_map = null;
        }
        System.gc();
        System.runFinalization();
    }

    /** 切换提示对话框按钮监听 */
    private class SwitchListener implements View.OnClickListener {
        /**
         * Every button first starts its action and then closes the prompt. sendBroad_btn queries
         * all gateways again, tcp_btn moves to TCP with auto-login allowed, and reTry_btn, present
         * only in the assign-failure layout, queries the chosen gateway again.
         */
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.sendBroad_btn) {
                showLoginDialog();
                Log.d(TAG, "重新查询主机");
                queryAllGateway();
            } else if (id == R.id.tcp_btn) {
                Log.d(TAG, "使用远程登录");
                udpToTcp(false);
            } else if (id == R.id.reTry_btn) {
                Log.d(TAG, "重新查询指定网关ID");
                showLoginDialog();
                queryAssignGateway();
            }
            disDialog(switchToast_dialog);
        }
    }

    /** TCP登录过的用户列表适配器 */
    private class TcpLoginedUserAdapter extends BaseAdapter {
        /**
         * Keeps a reference to the list it is given, and the click handler removes rows from that
         * same list before calling setData and notifyDataSetChanged.
         */
        private List<Gateway> tcpGateways_list;
        private LayoutInflater inflater;

        public TcpLoginedUserAdapter(List<Gateway> tcpGateways_list) {
            this.tcpGateways_list = tcpGateways_list;
            this.inflater = LayoutInflater.from(LoginActivity.this);
        }

        @Override
        public int getCount() {
            return this.tcpGateways_list.size();
        }

        private void setData(List<Gateway> tcpGateways_list) {
            this.tcpGateways_list = tcpGateways_list;
        }

        @Override
        public Object getItem(int position) {
            return this.tcpGateways_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            LoginedViewHolder holder;
            if (convertView == null) {
                holder = new LoginedViewHolder();
                convertView = inflater.inflate(
                        R.layout.login_user_select_popu_item, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.login_user_name_tv);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.login_user_delete_iv);
                convertView.setTag(holder);
            } else {
                holder = (LoginedViewHolder) convertView.getTag();
            }

            Gateway gateway = tcpGateways_list.get(position);
            holder.textView.setText(gateway.getUserName());
            // The row position stored as the tag is what ButtonClickListener reads to find the
            // user to delete. All delete icons share btnListener.
            holder.imageView.setTag(position);
            holder.imageView.setOnClickListener(btnListener);
            return convertView;
        }
    }

    /** Gateway适配器 */
    private class GatewayAdapter extends BaseAdapter {
        /**
         * Shows the gateway's own name, or when that name is blank, the upper-cased model followed
         * by the first 17 characters of the gateway ID. That path requires a non-null model and an
         * ID of at least 17 characters, since substring(0, 17) throws on a shorter one.
         */
        private List<Gateway> gateways_list;

        public void setData(List<Gateway> gateways_list) {
            this.gateways_list = gateways_list;
        }

        public GatewayAdapter(List<Gateway> gateways_list) {
            this.gateways_list = gateways_list;
        }

        @Override
        public int getCount() {
            return gateways_list.size();
        }

        @Override
        public Object getItem(int postion) {
            return gateways_list.get(postion);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View gateWayIdItem = convertView;

            if (gateWayIdItem == null) {
                holder = new ViewHolder();
                gateWayIdItem = inflater.inflate(
                        R.layout.login_gatewayid_lv_item, null);
                holder.gatewayIdTv = (TextView) gateWayIdItem
                        .findViewById(R.id.login_gatewayid_name_tv);
                gateWayIdItem.setTag(holder);
            } else {
                holder = (ViewHolder) gateWayIdItem.getTag();
            }
            Gateway gateway = gateways_list.get(position);
            String name = gateway.getMyName().trim();
            if ("".equals(name)) {
                // 截取网关id不知道会不会出错
                holder.gatewayIdTv.setText((gateway.getModel()).toUpperCase()
                        + (gateway.getGatewayId().substring(0, 17)));
            } else {
                holder.gatewayIdTv.setText(name);
            }
            return gateWayIdItem;
        }

        /**
         * A null observer is ignored, because DataSetObservable throws when asked to unregister
         * null.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    private ButtonClickListener btnListener;
    private final String TAG = "LoginActivity";
    /** 布局控件 */
    private RelativeLayout tcp_ll; // tcp登录Layout
    private RelativeLayout udp_ll; // udp登录Layout
    private EditText userName_et;
    private EditText password_et;
    private CheckBox rememberPwd_cb; // 记住密码checkbox
    private CheckBox autoLogin_cb; // 自动登录checkbox
    private ListView gatewayId_lv; // 可用网关列表
    private PopupWindow loginedUser_popup;

    private LayoutInflater inflater;
    private Drawable selected_img;
    private Drawable unSelect_img;
    private TcpLoginedUserAdapter tcpLoginedUserAdapter;
    private GatewayAdapter gatewayAdapter;
    /** 解析数据 */
    private DealResultUtil dealResultUtil;

    /** 全局的APP */
    private ZalletorApplication application;
    /** 用户gateway */
    private Gateway gateway; //当前网关
    private List<Gateway> tcpGateways_list; // TCP登录列表
    private List<Gateway> udpGateways_list; // UDP登录列表

    private GatewayDao gatewayDao;
    /** 全局的UserName和PassWord */
    private String userName;
    private String password;
    /** UDP登录需要的字段 */
    private Dialog switchToast_dialog;
    private Dialog login_dialog; // 加载数据对话框
    private int intLen = 4;
    /**
     * Text shown in the switch prompts. Worker threads set it just before posting switchToastMsg
     * or udpAutoLoginMsg, and an empty value makes the prompt fall back to a default string.
     */
    private String switchStr = ""; // 登录过程提示
    /**
     * Becomes true once every table has been read, or none needed reading. It suppresses the
     * timeout toast for message 5, the packet-loss re-read and the switch prompt.
     */
    private boolean isLoginSuccess = false;
    /**
     * False before the first UDP login attempt. The first no-reply timeout sets it and resends; a
     * second timeout then shows the switch prompt instead.
     */
    private boolean isReLogin = false; // 是否需要重新登录
    private boolean loginSuccessOnBit = false;
    /**
     * Set by a gateway choice, by Back and by udpToTcp; no code in this class sets it back to
     * false.
     */
    private boolean isInterruptQueryAllGateway = false;
    /** 登录过程中需要操作的参数 */
    private int autoLogin = 0; // 自动登录标志 0/1
    private int remember = 0; // 是否记住密码 0/1
    /** 版本表 */
    private VersionDao versionDao;

    private HashMap<Integer, HashMap<Integer, Integer>> tables_map; // 表数据-需要处理的表.Map<表号,Map<包号,包号>>
    /**
     * Filled by dealTableVersion from the version-table reply and read when a table completes, to
     * store that table's new version.
     */
    private Map<Integer, Integer> tableVersion_map = new HashMap<Integer, Integer>(); // Map<表号,版本号>
    private Map<Integer, Integer> nullTable_map; // 需要清理脏数据的表号

    private static final int relay20Sec = 20000; //20s
    /**
     * Despite its name, it holds 10,000 ms: the UDP login is resent after 10 s without a reply.
     */
    private static final int relay5Sec = 10000; // 10s
    /**
     * All these codes share one handler with the literals 2, 5 and 262, so the values must stay
     * distinct from one another and from those literals.
     */
    private static final int loginMaxMsg = 206;
    private static final int udpLogin5NoReturnMsg = 200;
    private static final int loginSuccessMsg = 201;
    private static final int loginFailMsg = 202;
    private static final int readTableSuccessMsg = 203;
    private static final int checkPacketLoseMsg = 204;
    private static final int findHost5Msg = 205; //查询主机超时后提示切换登录对话框
    private static final int udpAutoLoginMsg = 220;
    private static final int switchToastMsg = 1;
    private static final int dismissLoginDialogMsg = 1000;
    
    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread. Worker
     * threads post messages here for any UI change or timer.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (handler == null) {
                return;
            }
            switch (msg.what) {
            // Resends the version-table request; sendRead1TableCmd schedules message 2 again,
            // which keeps the retry loop going.
            case 2: // 重新发送读取版本表请求
                sendRead1TableCmd();
                break;

            // TCP login timeout, scheduled 20 s after a successful send. It acts only while the
            // login dialog is still showing.
            case 5: // TCP登录超时
                if (login_dialog != null && login_dialog.isShowing()) {
                    login_dialog.dismiss();
                    if (!isLoginSuccess) {
                        ToastUtil.showToast(LoginActivity.this, R.string.login_timeout);
                        Log.e(TAG, "登录超时");
                    }
                }
                break;

            // Runs after a gap in the packet stream. While the login is unfinished and the dialog
            // is open, ReadTableManage re-requests the missing packets of the tables still in
            // tables_map.
            case checkPacketLoseMsg: // 丢包处理
                Log.d(TAG, "204丢包处理");
                if (!isLoginSuccess) {
                    if (login_dialog != null && login_dialog.isShowing()) {
                        Log.e(TAG, "处理完发现有包丢失，进行丢包处理");
                        ReadTableManage.reReadLosePacket(context, handler, tables_map,tableVersion_map,true);
                    }
                }
                break;

            // The final step of both modes. TCP saves the form into the last-login record and
            // updates it in the database. UDP reloads the last-login gateway and stores its ID and
            // IP through UserStorage. After that, MainActivity opens and this activity finishes.
            case readTableSuccessMsg: // 读表成功
                handler.removeMessages(5);
                handler.removeMessages(dismissLoginDialogMsg);
                handler.removeMessages(loginMaxMsg);
                if (MinaService.getSocketType() == SocketType.TCP) {
                    saveUser();
                    gatewayDao.updTcpLastLoginFlag(gateway.getUserName(),gateway.getiRemember(),gateway.getiAutoLogin());
                    Log.d(TAG,"TCP编辑的网关信息记录：" + String.valueOf(gateway));
                } else {
                    gateway = gatewayDao.selLastLoginUser();
                    if (gateway != null) {
                        gateway.setLastLoginFlag(1);
                        UserStorage.saveGatewayId(context, gateway.getGatewayId());
                        UserStorage.saveUdpIp(context, gateway.getUdpIp());
                    } else {
                        Log.e(TAG, "找不到最后一次登录的网关");
                    }
                    Log.d(TAG, "UDP修改最后登录标志后的网关信息记录：" + String.valueOf(gateway));
                }

                Log.d(TAG,"所有的网关："); 
                Log.d(TAG,gatewayDao.selAllGateways()+""); 
                application.setCurrentGateway(gateway);
                application.setActivityFlag(Constat.MAINACTIVITY); // 标志当前在MainActivity
                Log.e(TAG, "handleMessage()-登录成功，并发送广播给ReadThreadServie");
                // Flag 2 on LOGIN_ACTION tells MinaService to start its heartbeat.
                BroadcastUtil.sendBroadcast(LoginActivity.this, 2, Constat.LOGIN_ACTION);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.activity_in_anim,R.anim.activity_out_anim); //切换窗口效果
                disDialog(login_dialog);
                
                try {
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage()-finish()关闭LoginActivity失败");
                }
                break;

            // The login dialog is closed first, so for UDP the inner check passes whenever a
            // dialog existed. The prompt then offers a new query or TCP login, with switchStr
            // preset by queryAllGateway.
            case findHost5Msg: // 查询主机超时
                disDialog(login_dialog);
                if (MinaService.getSocketType() == SocketType.UDP) {
                    if (login_dialog == null || !login_dialog.isShowing()) {
                        Log.e(TAG, "5s内没有接收到任何网关ID");
                        handler.removeMessages(dismissLoginDialogMsg);
                        handler.sendEmptyMessage(dismissLoginDialogMsg);
                        handler.removeMessages(switchToastMsg);
                        handler.sendEmptyMessage(switchToastMsg);
                    }
                }
                break;

            // The first timeout resends the UDP login once and restarts both the 10 s and 20 s
            // timers. The second shows the switch prompt. A failed resend closes the dialog with a
            // toast.
            case udpLogin5NoReturnMsg: // UDP登录超时没收到主机登录请求返回结果
                handler.removeMessages(udpLogin5NoReturnMsg); // 移除指定发送请求-登录超时Msg
                handler.removeMessages(loginMaxMsg); // 移除登录超时
                if (isReLogin) { // 第二次登录仍未返回
                    handler.removeMessages(switchToastMsg); // 多次查询后提示选择自动登录
                    handler.sendEmptyMessage(switchToastMsg);
                } else {
                    Log.d(TAG, "5s内没有接收到登录返回结果，重新发送登录请求");
                    isReLogin = true;
                    application.setActivityFlag(Constat.LOGINACTIVITY);
                    int sendRet = MinaService.send(CmdManage.getLoginCmd(
                            gateway.getGatewayId(),
                            gateway.getLocalPassword()));
                    if (sendRet != 0) {
                        ToastUtil.showToast(LoginActivity.this,
                                R.string.send_login_cmd_fail);
                        Log.e(TAG, "第二次发送登录请求失败");
                        disDialog(login_dialog);
                    } else {
                        Log.d(TAG, "发送登录请求成功");
                        handler.sendEmptyMessageDelayed(udpLogin5NoReturnMsg,
                                relay5Sec); // 10s
                        isLoginSuccess = false;
                        handler.sendEmptyMessageDelayed(loginMaxMsg, relay20Sec); // 20s
                    }
                }
                break;

            case switchToastMsg: // 提示切换
                Log.e(TAG, "弹出查询所有主机还是使用TCP登录提示的对话框");
                // Acts while login has not succeeded; the prompt replaces the login dialog. In UDP
                // mode a two-button dialog offers a new query or TCP login, otherwise a toast is
                // shown.
                if (!isLoginSuccess) {
                    disDialog(login_dialog);
                    if (MinaService.getSocketType() == SocketType.UDP) {
                        View switch_view = inflater.inflate(R.layout.login_switchtoast_dialog,null);
                        TextView about_tv = (TextView) switch_view.findViewById(R.id.about_tv);
                        if (switchStr.equals("")) {
                            switchStr = getResources().getString(R.string.query_all_fail);
                        }
                        about_tv.setText(switchStr);

                        Button query_btn = (Button) switch_view.findViewById(R.id.sendBroad_btn);
                        Button tcp_btn = (Button) switch_view.findViewById(R.id.tcp_btn);
                        SwitchListener switchListener = new SwitchListener();
                        query_btn.setOnClickListener(switchListener);
                        tcp_btn.setOnClickListener(switchListener);

                        if (switchToast_dialog != null) {
                            disDialog(switchToast_dialog);
                            switchToast_dialog = null;
                        }
                        
                        switchToast_dialog = new Dialog(LoginActivity.this,R.style.theme_dialog_alert);
                        switchToast_dialog.setContentView(switch_view);
                        switchToast_dialog.setCancelable(true); // false不能通过back键关闭对话框

                        Window dialogWindow = switchToast_dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP); // 以左上角为定位基准

                        int[] temp = Constat.getScreenPixels(LoginActivity.this); //获取手机分辨率
                        // Same 480x800 scaling as the assign-failure dialog, but with a shorter
                        // height. Example on 480x800: a 324x160 dialog at (78, 216).
                        int w = temp[0]*324/480;
                        lp.x = (temp[0] - w) / 2; 
                        lp.y = temp[1]*216/800; 
                        lp.width = w;
                        lp.height = temp[1]*160/800;
                        dialogWindow.setAttributes(lp);
                        switchToast_dialog.show();
                    } else {
                        Log.e(TAG, "变成TCP了");
                        ToastUtil.showToast(LoginActivity.this,
                                R.string.query_all_fail);
                    }
                }
                break;

            // Rebinds the gateway list to the reloaded udpGateways_list and cancels any pending
            // switch prompt, so a gateway that answers keeps the "none found" dialog from
            // appearing.
            case 262: // 查询网关成功
                if (gatewayAdapter == null) {
                    gatewayAdapter = new GatewayAdapter(udpGateways_list);
                    gatewayId_lv.setAdapter(gatewayAdapter);
                } else {
                    gatewayAdapter.setData(udpGateways_list);
                    gatewayAdapter.notifyDataSetChanged();
                }
                handler.removeMessages(switchToastMsg);
                Log.i(TAG, "handleMessage()-所有网关信息:");
                for (Gateway gateway : udpGateways_list) {
                    Log.i(TAG, gateway+"");
                }
                break;

            // sendEmptyMessage leaves arg1 at 0, so that is the code dealError receives from these
            // calls before the dialog is closed.
            case dismissLoginDialogMsg:
                dealResultUtil.dealError(LoginActivity.this, msg.arg1);
                disDialog(login_dialog);
                break;

            // Query-assign timeout or failure. It acts only while the login dialog is open: UDP
            // shows the three-button retry dialog, and other modes show a toast. The login dialog
            // then closes.
            case udpAutoLoginMsg:
                handler.removeMessages(udpAutoLoginMsg);
                handler.removeMessages(switchToastMsg);
                handler.removeMessages(loginMaxMsg);
                if (login_dialog != null && login_dialog.isShowing()) {
                    if (MinaService.getSocketType() == SocketType.UDP) {
                        Log.e(TAG, "查询指定网关ID失败");
                        showQueryAssignGatewayFailDialog();
                    } else {
                        ToastUtil.showToast(LoginActivity.this, R.string.query_assign_fail);
                    }
                    disDialog(login_dialog);
                }
                break;

            // The 'cl' reply reported success, so reading the tables begins with version table 1.
            case loginSuccessMsg: // 登录成功，读取数据
                sendRead1TableCmd();
                break;

            // The gateway rejected the credentials. The dialog closes and the switch prompt,
            // login-max and query-all timers are dropped, so no further prompt appears for this
            // attempt.
            case loginFailMsg: // 登录验证失败的处理
                disDialog(login_dialog);
                ToastUtil.showToast(LoginActivity.this,R.string.authentication_failed);
                Log.e(TAG, "handleMessage()-验证失败");
                handler.removeMessages(switchToastMsg);
                handler.removeMessages(loginMaxMsg);
                handler.removeMessages(findHost5Msg);
                break;

            // Overall login limit, 20 s after a login send. The toast is shown in every case, but
            // the dialog is closed only if the login has not completed.
            case loginMaxMsg: // 用户登录超时
                Log.e(TAG, "20000s内没有登录成功则认为登录失败");
                ToastUtil.showToast(LoginActivity.this,R.string.login_timeout);
                handler.removeMessages(checkPacketLoseMsg);
                handler.removeMessages(switchToastMsg);
                if (!isLoginSuccess) {
                    disDialog(login_dialog);
                }
                break;

            default:
                break;
            }
        }
    };
}
