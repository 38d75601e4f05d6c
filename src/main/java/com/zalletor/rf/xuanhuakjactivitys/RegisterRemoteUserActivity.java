/*
 * Collects a new remote account's user name, password, confirmation, email, phone and address,
 * checks them, packs them into a fixed-layout byte command and sends it through MinaService. The
 * user name, password, confirmation and email are checked when their box loses focus, which marks
 * the box's ImageView with the ok or star bitmap; judageInput checks them all again when the
 * register button is pressed. register arms a 5-second timeout message, sends on a worker thread
 * and waits. The gateway's reply comes back as a broadcast caught by RegisterReceiver, parsed by
 * dealData and turned into a Handler message. The Handler then closes the progress popup and shows
 * the result on the UI thread.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.BroadcastUtil;
import com.zalletor.rf.utils.NetUtil;
import com.zalletor.rf.utils.PopupWindowUtil;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.ToastUtil;
import com.zalletor.rf.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * 远程注册用户页面
 */
public class RegisterRemoteUserActivity extends Activity {
    private static final String TAG = "RegisterRemoteUserActivity";
    private RegisterReceiver receiver;//广播接收器
    /**
     * Set to true or false by the field checks as they run, so it holds the verdict of the field
     * checked most recently, not of all fields together; register reads it right after judageInput
     * returns 0.
     */
    private boolean isAllNameRight = false;//各项格式是否正确
    private ZalletorApplication app;//应用实体变量
    /**
     * Shown beside a field after its check passes; decoded from R.drawable.ok in initDrawable.
     */
    private Bitmap right_bitmap;//正确的图片
    private Bitmap error_bitmap;//错误的图片
    /**
     * Refers to the very same Bitmap object as error_bitmap (see initDrawable), so the untouched
     * "required" marker and the "failed" marker look identical.
     */
    private Bitmap must_bitmap;//必填的图片
    /**
     * Used as the Handler message code for the timeout; handleMessage catches it in case 10, so
     * this value and that case label must change together.
     */
    private int timeOutMsg = 10;//操作超时
    /**
     * Created by register when a send starts; closed by every branch of handleMessage and again in
     * onDestroy if still set.
     */
    private PopupWindow popupWindow;//等待网关响应窗口
    /**
     * 各项输入数据
     */
    private String userName, pwd1, pwd2, email, phone, address;

    /**
     * phone_et and address_et are optional: their text is only trimmed and stored, and
     * setRegisterData writes them only when non-empty.
     */
    private EditText userName_et, pwd1_et, pwd2_et, email_et, phone_et, address_et;
    /**
     * There is no marker view for the address, and phone_iv only ever shows the must_bitmap set in
     * initView.
     */
    private ImageView userName_iv, pwd1_iv, pwd2_iv, email_iv, phone_iv;

    /**
     * 接收网关信息的Handler
     */
    private Handler handler = new Handler() {
        // Codes come from three places: 0 to 3 from dealData's reading of the gateway reply, -1
        // from the send thread in register, and 10 (timeOutMsg) from the delayed message armed
        // before sending; each branch closes the popup first.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success: a value is stored in the shared static Constat.MLPWDFLAGFEEDBACK, which
                // onCreate resets to 0, and the screen closes.
                case 0:
                    PopupWindowUtil.disPopup(popupWindow);
                    Constat.MLPWDFLAGFEEDBACK = 0x84;
                    finish();// 返回上级界面
                    break;
                case 97:// 连接服务器失败
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.connect_server_fail);
                    Log.e(TAG, "连接服务器失败");
                    break;
                // Posted by the worker thread in register when MinaService.send returns non-zero,
                // after it has removed the pending timeout.
                case -1:// 发送命令失败
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.sendCmd_fail);
                    Log.e(TAG, "发送注册用户数据失败");
                    break;
                case 98:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.net_error);
                    Log.e(TAG, "发送注册用户数据失败，网络没有连接");
                    break;
                case 99:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.sendCmd_fail);
                    Log.e(TAG, "发送注册用户数据失败");
                    break;
                case 100:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.register_fail);
                    Log.e(TAG, "读取数据失败");
                    break;
                // Cases 1, 2 and 3 mirror result flags 1, 2 and 3 in byte 6 of the reply parsed by
                // dealData.
                case 1:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.gatewayId_error);
                    Log.e(TAG, "onReceive()-网关id不合法");
                    break;
                case 2:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.registered_error);
                    Log.e(TAG, "onReceive()-此用户已经被注册");
                    break;
                case 3:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.user_registered_error);
                    Log.e(TAG, "onReceive()-此网关id已经被注册过，请使用原来的账号直接创建子用户");
                    break;
                // Arrives 5000 ms after the send started unless dealData (on a matching reply) or
                // a failed send removed it first.
                case 10:
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(RegisterRemoteUserActivity.this, R.string.timeOut_error);
                    Log.e(TAG, "操作超时");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate wires up this screen in order; initDrawable must run before initView, which
        // shows must_bitmap, and initView must run before initEditTextListener, which attaches to
        // the EditTexts initView finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        app = ZalletorApplication.getInstance();
        // Tells the application this screen is active; register sets the same flag again just
        // before sending.
        app.setActivityFlag(Constat.REGISTERREMOTEUSERACTIVITY);
        // Cleared on each entry so that only a success handled in this visit (case 0) leaves a
        // non-zero value behind.
        Constat.MLPWDFLAGFEEDBACK = 0;
        receiver = new RegisterReceiver();
        // The receiver listens only for REGISTERREMOTEUSER_ACTION and is unregistered in
        // onDestroy.
        BroadcastUtil.recBroadcast(receiver, this, Constat.REGISTERREMOTEUSER_ACTION);
        initDrawable();
        initView();
        initEditTextListener();
        Log.d(TAG, "onCreate()");
    }

    /**
     * 加载图片资源
     */
    private void initDrawable() {
        // 打开图片资源
        InputStream is = getResources().openRawResource(R.drawable.ok);
        // The stream is closed right after decoding; a failed close is only printed, since the
        // bitmap is already decoded.
        right_bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        is = getResources().openRawResource(R.drawable.star);
        error_bitmap = BitmapFactory.decodeStream(is);
        // No third image is loaded: the required marker reuses the star bitmap.
        must_bitmap = error_bitmap;
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化注册控件
     */
    private void initView() {
        // Scales a 68-pixel height on a 640-pixel-tall design to the real screen; multiplying
        // before dividing keeps integer precision, e.g. 1280 * 68 / 640 = 136 and 800 * 68 / 640 =
        // 85.
        int height = (ScreenPixel.SCREEN_HEIGHT * 68) / 640;
        userName_et = (EditText) findViewById(R.id.reg_name_et);
        userName_et.setHeight(height);
        pwd1_et = (EditText) findViewById(R.id.reg_pwd1_et);
        pwd1_et.setHeight(height);
        pwd2_et = (EditText) findViewById(R.id.reg_pwd2_et);
        pwd2_et.setHeight(height);
        email_et = (EditText) findViewById(R.id.reg_email_et);
        email_et.setHeight(height);
        phone_et = (EditText) findViewById(R.id.reg_phone_et);
        phone_et.setHeight(height);
        address_et = (EditText) findViewById(R.id.reg_address_et);
        address_et.setHeight(height);

        // setText(null) leaves each box empty, so every field value read further down starts as
        // "".
        userName_et.setText(null);
        pwd1_et.setText(null);
        pwd2_et.setText(null);
        email_et.setText(null);
        phone_et.setText(null);
        address_et.setText(null);

        userName_iv = (ImageView) findViewById(R.id.name_right_pic);
        pwd1_iv = (ImageView) findViewById(R.id.pwd_right_pic);
        pwd2_iv = (ImageView) findViewById(R.id.confirm_pwd_right_pic);
        email_iv = (ImageView) findViewById(R.id.email_right_pic);
        phone_iv = (ImageView) findViewById(R.id.phone_right_pic);
        // Every checked field starts with the required marker until its first check runs.
        userName_iv.setImageBitmap(must_bitmap);
        pwd1_iv.setImageBitmap(must_bitmap);
        pwd2_iv.setImageBitmap(must_bitmap);
        email_iv.setImageBitmap(must_bitmap);
        phone_iv.setImageBitmap(must_bitmap);

        Button register_btn = (Button) findViewById(R.id.register_btn);
        try {
            // Alpha 80 of 255 dims the button background; any exception, for example from a null
            // background, is swallowed so setup carries on.
            register_btn.getBackground().setAlpha(80);
        } catch (Exception e) {
        }

        // Copies the current text into the fields and, for non-empty text, puts the cursor at its
        // end.
        userName = userName_et.getText().toString().trim();
        if (userName != null && userName.length() != 0) {
            userName_et.setSelection(userName.length());
        }
        pwd1 = pwd1_et.getText().toString().trim();
        if (pwd1 != null && pwd1.length() != 0) {
            pwd1_et.setSelection(pwd1.length());
        }
        pwd2 = pwd2_et.getText().toString().trim();
        if (pwd2 != null && pwd2.length() != 0) {
            pwd2_et.setSelection(pwd2.length());
        }
        email = email_et.getText().toString().trim();
        if (email != null && email.length() != 0) {
            email_et.setSelection(email.length());
        }
        phone = phone_et.getText().toString().trim();
        if (phone != null && phone.length() != 0) {
            phone_et.setSelection(phone.length());
        }
        address = address_et.getText().toString().trim();
        if (address != null && address.length() != 0) {
            address_et.setSelection(address.length());
        }

    }

    /**
     * 监听焦点输入不同的提示
     */
    private void initEditTextListener() {
        // Checks run only when a box loses focus (hasFocus false), not on each keystroke.
        userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {// 失去焦点
                    userName = userName_et.getText().toString().trim();
                    Log.d(TAG, "填写的用户名" + userName);
                    if (userName == null || userName.length() == 0) {// 用户名不存在
                        ToastUtil.showToast(
                                RegisterRemoteUserActivity.this,
                                R.string.userName_null_error);
                        Log.e(TAG, "用户名为空");
                        userName_iv.setImageBitmap(error_bitmap);
                        isAllNameRight = false;
                    } else {// 用户名存在
                        int len = 0;
                        try {
                            // Length is counted in GBK bytes, so a Chinese character counts as 2:
                            // "张三abcd" gives 2*2+4 = 8 bytes and passes. If GBK is unavailable the
                            // platform default charset is used, which can count differently.
                            len = userName.getBytes("GBK").length;
                        } catch (Exception e) {
                            len = userName.getBytes().length;
                        }
                        // The accepted range 6 to 12 bytes matches the 12-byte user name field
                        // filled by setRegisterData.
                        if (len < 6) {// 用户名小于6个字符
                            ToastUtil.showToast(
                                    RegisterRemoteUserActivity.this,
                                    R.string.userName_tooShort_error);
                            Log.e(TAG, "用户名小于6个字符");
                            userName_iv.setImageBitmap(error_bitmap);
                            isAllNameRight = false;
                        } else if (len > 12) {// 用户名大于12个字符
                            ToastUtil.showToast(
                                    RegisterRemoteUserActivity.this,
                                    R.string.userName_tooLong_error);
                            Log.e(TAG, "用户名大于12个字符");
                            userName_iv.setImageBitmap(error_bitmap);
                            isAllNameRight = false;
                        } else {// 用户名长度正确
                            // Only a return of exactly 1 from StringUtil.checkInvalidChars rejects
                            // the name; any other value is accepted.
                            if (StringUtil.checkInvalidChars(userName.toString()) == 1) {// 包含非法字符
                                ToastUtil
                                        .showToast(
                                                RegisterRemoteUserActivity.this,
                                                R.string.userName_illegal_error);
                                Log.e(TAG, "用户名包含非法字符");
                                userName_iv.setImageBitmap(error_bitmap);
                                isAllNameRight = false;
                            } else {
                                userName_iv.setImageBitmap(right_bitmap);
                                isAllNameRight = true;
                                userName = userName.toString().trim();
                            }
                        }
                    }
                }
            }
        });
        pwd1_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same sequence as the user name, with a Chinese-character test placed ahead of
                // the length test.
                if (!hasFocus) {
                    /**
                     * 1.密码为空 2.密码含有汉字 3.密码长度<6 4.密码长度>12 5.密码含有特殊字符
                     * */
                    pwd1 = pwd1_et.getText().toString().trim();
                    Log.d(TAG, "密码:***");
                    if (pwd1 == null || pwd1.length() == 0) {// 密码不存在
                        ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                R.string.pwd_null_error);
                        pwd1_iv.setImageBitmap(error_bitmap);
                        isAllNameRight = false;
                    } else {// 密码存在
                        // A password containing Chinese text is rejected before its length is
                        // measured.
                        if (StringUtil.containsChinese(pwd1)) {// 密码存在汉字
                            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                    R.string.pwd_cn_error);
                            Log.e(TAG, "密码不能存在汉字");
                            pwd1_iv.setImageBitmap(error_bitmap);
                        } else {// 密码不存在汉字
                            int len = 0;
                            try {
                                len = pwd1.getBytes("GBK").length;
                            } catch (Exception e) {
                                len = pwd1.getBytes().length;
                            }
                            // 6 to 12 bytes, matching the 12-byte password field of the command.
                            if (len < 6) {// 密码长度太短
                                ToastUtil.showToast(
                                        RegisterRemoteUserActivity.this,
                                        R.string.pwd_tooShort_error);
                                Log.e(TAG, "密码小于6个字符");
                                pwd1_iv.setImageBitmap(error_bitmap);
                                isAllNameRight = false;
                            } else if (len > 12) {// 密码长度太长
                                ToastUtil.showToast(
                                        RegisterRemoteUserActivity.this,
                                        R.string.pwd_tooLong_error);
                                Log.e(TAG, "密码大于12个字符");
                                pwd1_iv.setImageBitmap(error_bitmap);
                                isAllNameRight = false;
                            } else {// 密码长度正常
                                if (StringUtil.checkInvalidChars(pwd1.toString()) == 1) {// 密码存在非法字符
                                    ToastUtil
                                            .showToast(
                                                    RegisterRemoteUserActivity.this,
                                                    R.string.pwd_illegal_error);
                                    Log.e(TAG, "密码包含非法字符");
                                    pwd1_iv.setImageBitmap(error_bitmap);
                                    isAllNameRight = false;
                                } else {// 密码格式正确
                                    pwd1_iv.setImageBitmap(right_bitmap);
                                    isAllNameRight = true;
                                    pwd1 = pwd1.toString().trim();
                                }
                            }
                        }
                    }
                }
            }
        });
        pwd2_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /**
                     * 1.确认密码和密码不一致
                     * */
                    pwd2 = pwd2_et.getText().toString().trim();
                    Log.d(TAG, "确认密码:***");
                    // A blank confirmation fails before any comparison is made.
                    if (pwd2 == null || pwd2.equals("")) {// 确认密码不存在
                        ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                R.string.pwd_null_error);
                        Log.e(TAG, "密码为空");
                        pwd2_iv.setImageBitmap(error_bitmap);
                        isAllNameRight = false;
                    } else {// 确认密码存在
                        // Compares with the pwd1 field as last stored (on pwd1_et losing focus or
                        // in judageInput), not with the live text of pwd1_et.
                        if (!pwd2.equals(pwd1)) {// 两次输入密码不一至
                            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                    R.string.pwd_notSame_error);
                            Log.e(TAG, "密码不一致");
                            pwd2_iv.setImageBitmap(error_bitmap);
                            isAllNameRight = false;
                        } else {
                            pwd2_iv.setImageBitmap(right_bitmap);
                            isAllNameRight = true;
                            pwd2 = pwd2.toString().trim();
                        }
                    }
                }
            }
        });
        email_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /**
                     * 1.邮箱格式错误 2.邮箱太长超过50个字符
                     * */
                    email = email_et.getText().toString().trim();
                    if (email == null || email.equals("")) {// 邮箱不存在
                        ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                R.string.email_null_error);
                        Log.e(TAG, "邮箱为空");
                        email_iv.setImageBitmap(error_bitmap);
                        isAllNameRight = false;
                    } else {// 邮箱存在
                        // Format is checked before length, so a malformed address gets the format
                        // error even when it is also too long.
                        if (!StringUtil.checkEmailOK(email.toString().trim())) {// 字符串是否满足电子邮箱规则
                            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                    R.string.email_form_error);
                            Log.e(TAG, "邮箱格式错误");
                            email_iv.setImageBitmap(error_bitmap);
                            isAllNameRight = false;
                        } else {
                            int len = 0;
                            try {
                                len = email.getBytes("GBK").length;
                            } catch (Exception e) {
                                len = email.getBytes().length;
                            }
                            // The 50-byte cap equals the email field width in setRegisterData; the
                            // return skips setting the ok marker below.
                            if (len > 50) {// 邮箱长度大于50个字节
                                ToastUtil.showToast(
                                        RegisterRemoteUserActivity.this,
                                        R.string.email_tooLong_error);
                                Log.e(TAG, "邮箱过长");
                                email_iv.setImageBitmap(error_bitmap);
                                isAllNameRight = false;
                                return;
                            }
                            email_iv.setImageBitmap(right_bitmap);
                            isAllNameRight = true;
                            email = email.toString().trim();
                        }
                    }
                }
            }
        });
        phone_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Phone and address get no check; their trimmed text is kept for
                    // setRegisterData.
                    phone = phone_et.getText().toString().trim();
                }
            }
        });
        address_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    address = address_et.getText().toString().trim();
                }
            }
        });
    }

    /**
     * 判断输入内容.<br/>
     * 用户名-长度为6-12之间
     * <P>
     * 密码-不可为汉字，长度为6-12之间
     * <P>
     * 密码/确认密码-一致
     * 
     * @return 0-输入满足条件，-1-输入有误
     */
    private byte judageInput() {
        // judageInput reads the live text of each box, so it does not rely on the focus listeners
        // having run; it stops at the first failing field, in the order user name, password,
        // confirmation, email, and shows one toast.
        String user = userName_et.getText().toString().trim();
        if (user == null || user.length() == 0) {// 用户名不存在
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.userName_null_error);
            Log.e(TAG, "用户名为空");
            userName_iv.setImageBitmap(error_bitmap);
            isAllNameRight = false;
            // Returning -1 here skips all later fields, so their markers keep whatever they showed
            // before.
            return -1;
        } else {// 用户名存在
            userName = user;
            int len = 0;
            try {
                len = userName.getBytes("GBK").length;
            } catch (Exception e) {
                len = userName.getBytes().length;
            }
            if (len < 6) {// 用户名小于6个字符
                ToastUtil.showToast(RegisterRemoteUserActivity.this,
                        R.string.userName_tooShort_error);
                Log.e(TAG, "用户名小于6个字符");
                userName_iv.setImageBitmap(error_bitmap);
                isAllNameRight = false;
                return -1;
            } else if (len > 12) {// 用户名大于12个字符
                ToastUtil.showToast(RegisterRemoteUserActivity.this,
                        R.string.userName_tooLong_error);
                Log.e(TAG, "用户名大于12个字符");
                userName_iv.setImageBitmap(error_bitmap);
                isAllNameRight = false;
                return -1;
            } else {// 用户名长度正确
                if (StringUtil.checkInvalidChars(user.toString()) == 1) {// 包含非法字符
                    ToastUtil.showToast(RegisterRemoteUserActivity.this,
                            R.string.userName_illegal_error);
                    Log.e(TAG, "用户名包含非法字符");
                    userName_iv.setImageBitmap(error_bitmap);
                    isAllNameRight = false;
                    return -1;
                } else {// 用户名格式正确
                    userName_iv.setImageBitmap(right_bitmap);
                    isAllNameRight = true;
                    userName = user.toString().trim();
                }
            }
        }
        // The local variable user is reused for each field in turn.
        user = pwd1_et.getText().toString().trim();
        Log.d(TAG, "密码:***");
        if (user == null || user.length() == 0) {// 密码不存在
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.pwd_null_error);
            pwd1_iv.setImageBitmap(error_bitmap);
            isAllNameRight = false;
            return -1;
        } else {// 密码存在
            // Rejected before the value is copied into pwd1, so pwd1 keeps its earlier value when
            // this fails.
            if (StringUtil.containsChinese(user)) {// 密码存在汉字
                ToastUtil.showToast(RegisterRemoteUserActivity.this,
                        R.string.pwd_cn_error);
                Log.e(TAG, "密码不能存在汉字");
                pwd1_iv.setImageBitmap(error_bitmap);
                return -1;
            } else {// 密码不存在汉字
                // pwd1 is updated here so the confirmation check below compares against this
                // press's password.
                pwd1 = user;
                int len = 0;
                try {
                    len = pwd1.getBytes("GBK").length;
                } catch (Exception e) {
                    len = pwd1.getBytes().length;
                }
                if (len < 6) {// 密码长度太短
                    ToastUtil.showToast(RegisterRemoteUserActivity.this,
                            R.string.pwd_tooShort_error);
                    Log.e(TAG, "密码小于6个字符");
                    pwd1_iv.setImageBitmap(error_bitmap);
                    isAllNameRight = false;
                    return -1;
                } else if (len > 12) {// 密码长度太长
                    ToastUtil.showToast(RegisterRemoteUserActivity.this,
                            R.string.pwd_tooLong_error);
                    Log.e(TAG, "密码大于12个字符");
                    pwd1_iv.setImageBitmap(error_bitmap);
                    isAllNameRight = false;
                    return -1;
                } else {// 密码长度正常
                    if (StringUtil.checkInvalidChars(user.toString()) == 1) {// 密码存在非法字符
                        ToastUtil.showToast(RegisterRemoteUserActivity.this,
                                R.string.pwd_illegal_error);
                        Log.e(TAG, "密码包含非法字符");
                        pwd1_iv.setImageBitmap(error_bitmap);
                        isAllNameRight = false;
                        return -1;
                    } else {// 密码格式正确
                        pwd1_iv.setImageBitmap(right_bitmap);
                        isAllNameRight = true;
                        pwd1 = user.toString().trim();
                    }
                }
            }
        }
        user = pwd2_et.getText().toString().trim();
        Log.d(TAG, "确认密码:***");
        if (user == null || user.equals("")) {// 确认密码不存在
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.pwd_null_error);
            Log.e(TAG, "密码为空");
            pwd2_iv.setImageBitmap(error_bitmap);
            isAllNameRight = false;
            return -1;
        } else {// 确认密码存在
            pwd2 = user;
            // pwd1 was set from the live password box above, so this compares the two boxes as
            // they are now.
            if (!pwd2.equals(pwd1)) {// 两次输入密码不一至
                ToastUtil.showToast(RegisterRemoteUserActivity.this,
                        R.string.pwd_notSame_error);
                Log.e(TAG, "密码不一致");
                pwd2_iv.setImageBitmap(error_bitmap);
                isAllNameRight = false;
                return -1;
            } else {
                pwd2_iv.setImageBitmap(right_bitmap);
                isAllNameRight = true;
                pwd2 = user.toString().trim();
            }
        }

        user = email_et.getText().toString().trim();
        if (user == null || user.equals("")) {// 邮箱不存在
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.email_null_error);
            Log.e(TAG, "邮箱为空");
            email_iv.setImageBitmap(error_bitmap);
            isAllNameRight = false;
            return -1;
        } else {// 邮箱存在
            // email is stored before the format check, so it holds the new text even when the
            // check fails.
            email = user;
            if (!StringUtil.checkEmailOK(user.toString().trim())) {// 字符串是否满足电子邮箱规则
                ToastUtil.showToast(RegisterRemoteUserActivity.this,
                        R.string.email_form_error);
                Log.e(TAG, "邮箱格式错误");
                email_iv.setImageBitmap(error_bitmap);
                isAllNameRight = false;
                return -1;
            } else {
                int len = 0;
                try {
                    len = email.getBytes("GBK").length;
                } catch (Exception e) {
                    len = email.getBytes().length;
                }
                // Same 50-byte GBK limit as the focus listener.
                if (len > 50) {// 邮箱长度大于50个字节
                    ToastUtil.showToast(RegisterRemoteUserActivity.this,
                            R.string.email_tooLong_error);
                    Log.e(TAG, "邮箱过长");
                    email_iv.setImageBitmap(error_bitmap);
                    isAllNameRight = false;
                    return -1;
                }
                email_iv.setImageBitmap(right_bitmap);
                isAllNameRight = true;
                email = user.toString().trim();
            }
        }

        // Empty phone and address are allowed; setRegisterData then leaves their bytes as
        // getCmdBytes built them.
        phone = phone_et.getText().toString().trim();
        address = address_et.getText().toString().trim();
        // Reaching here means the user name, password, confirmation and email have all passed.
        return 0;
    }

    /**
     * 注册按钮
     *
     * @param v
     */
    public void register(View v) {
        // Gates run in order: a network check (-1 means no connection), then a refusal to register
        // while MinaService is using TCP, then the input checks.
        if (NetUtil.judgeNetConnect(this) == -1) {
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.net_error);
            Log.e(TAG, "网络连接异常");
        } else if (MinaService.getSocketType().equals(SocketType.TCP)) {
            ToastUtil.showToast(RegisterRemoteUserActivity.this,
                    R.string.register_tcp_error);
            Log.e(TAG, "tcp远程访问的时候禁止注册");
        } else {
            if (judageInput() == 0) {// 输入满足条件
                // Read just after judageInput returned 0, so it holds the email check's verdict.
                if (!isAllNameRight) {
                    ToastUtil.showToast(RegisterRemoteUserActivity.this,
                            R.string.register_input_error);
                    Log.e(TAG, "填写资料有错");
                } else {
                    popupWindow = null;
                    // The popup stays up until the Handler receives a result, failure or timeout
                    // message.
                    popupWindow = PopupWindowUtil.showProgressPopup(
                            RegisterRemoteUserActivity.this, popupWindow);
                    app.setActivityFlag(Constat.REGISTERREMOTEUSERACTIVITY);
                    // The send runs on a worker thread; results reach the screen only as Handler
                    // messages, since this thread cannot touch views.
                    new Thread() {
                        @Override
                        public void run() {
                            // Any earlier timeout is removed first so a repeated press leaves one
                            // pending timeout, then a new one is armed for 5000 ms before the send
                            // begins, so a slow send is covered too.
                            handler.removeMessages(timeOutMsg);
                            handler.sendEmptyMessageDelayed(timeOutMsg, 5000L);
                            // Reads the fields judageInput just stored; the send returns 0 on
                            // success, and any other value is treated as failure.
                            int send_ret = MinaService.send(setRegisterData(
                                    userName, pwd1, email, phone, address));
                            // The log line leaves out the password.
                            Log.i(TAG, "register()-用户注册数据：userName=" + userName +
                                    ",email=" + email + ",phone=" + phone + ",address=" + address);
                            // The timeout is removed so the user does not get both the
                            // send-failure toast and, later, the timeout toast.
                            if (send_ret != 0) {// 发送命令失败
                                handler.removeMessages(timeOutMsg);
                                // Message -1 closes the popup and shows the toast on the main thread.
                                handler.sendEmptyMessage(-1);
                                Log.e(TAG, "register()-发送数据失败");
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * 设置注册数据
     *
     * @param userName
     * @param pwd
     * @param email
     * @param phone
     * @param address
     * @return
     */
    private byte[] setRegisterData(String userName, String pwd, String email,
                                   String phone, String address) {
        // Builds the command header, then fills fixed slots: user name at bytes 6 to 17 (12),
        // password 18 to 29 (12), email 30 to 79 (50), phone 80 to 104 (25), address 105 to 204
        // (100). Each offset is the previous offset plus its width (6+12=18, 18+12=30, 30+50=80,
        // 80+25=105), so the buffer must hold at least 205 bytes or arraycopy throws
        // ArrayIndexOutOfBoundsException.
        byte[] sendData = StringUtil.getCmdBytes("hd", 0xcd, "ur", 0);
        //设置用户名
        byte[] data = Tools.StringToBytes(userName, 12);
        // Tools.StringToBytes must return at least as many bytes as the requested width, since
        // exactly that many are copied.
        System.arraycopy(data, 0, sendData, 6, 12);
        //设置密码
        data = Tools.StringToBytes(pwd, 12);
        System.arraycopy(data, 0, sendData, 18, 12);
        //设置邮箱
        data = Tools.StringToBytes(email, 50);
        System.arraycopy(data, 0, sendData, 30, 50);
        // Optional slots are written only for non-empty input and otherwise keep the bytes from
        // getCmdBytes.
        if (phone != null && !phone.equals("")) {
            //设置电话
            data = Tools.StringToBytes(phone, 25);
            System.arraycopy(data, 0, sendData, 80, 25);
        }
        if (address != null && !address.equals("")) {
            //设置地址
            data = Tools.StringToBytes(address, 100);
            System.arraycopy(data, 0, sendData, 105, 100);
        }
        return sendData;
    }

    /**
     * 处理数据
     *
     * @param receData
     */
    private void dealData(byte[] receData) {
        // A reply is recognised by the characters 'u' and 'r' at bytes 4 and 5; other replies are
        // ignored, which leaves any pending timeout in place. The array must hold at least 7
        // bytes, because byte 6 is read next.
        char charHead = (char) (receData[4] & 0xff);
        char charAt = (char) (receData[5] & 0xff);
        if (charHead == 'u' && charAt == 'r') {// 注册用户命令
            // A matching reply ends the wait, so the 5-second timeout is cancelled before the
            // result is posted.
            handler.removeMessages(timeOutMsg);
            // The mask and cast give back the same signed byte, so 0 to 3 compare as expected; the
            // result code is passed on to the Handler as the message code.
            byte flag = (byte) (receData[6] & 0xff);
            if (flag == 0) {
                handler.sendEmptyMessage(0);
            } else if (flag == 1) {
                handler.sendEmptyMessage(1);
            } else if (flag == 2) {
                handler.sendEmptyMessage(2);
            } else if (flag == 3) {
                handler.sendEmptyMessage(3);
            } else {
                // Any other flag is only logged: no message is posted and the popup stays up.
                Log.e(TAG, "dealData()-服务器返回处理注册结果,flag=" + flag);
            }
        }
    }

    /**
     * 返回按钮
     *
     * @param v
     */
    public void back(View v) {
        // 释放内存,强制进行垃圾回收
        System.gc();
        // Closes the screen; onDestroy then does the cleanup.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops further replies from reaching dealData after the screen is
        // gone.
        BroadcastUtil.unregisterBroadcast(receiver, this);
        // Drops any pending timeout or result message so handleMessage cannot run against a
        // finished screen.
        handler.removeCallbacksAndMessages(null);
        if (popupWindow != null)
            PopupWindowUtil.disPopup(popupWindow);
        // Only drops this screen's references to the bitmaps.
        if (right_bitmap != null)
            right_bitmap = null;
        if (error_bitmap != null)
            error_bitmap = null;
        if (must_bitmap != null)
            must_bitmap = null;
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * 广播接收器
     */
    private class RegisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "flag" extra reads as -1 and is ignored.
            int flag = intent.getIntExtra("flag", -1);
            Log.d(TAG, "RegisterReceiver flag=" + flag);
            // Only flag 0xff carries a reply payload in "receData"; a null payload is skipped
            // rather than passed to dealData.
            if (flag == 0xff) {
                byte[] receData = intent.getByteArrayExtra("receData");
                if (receData != null) {
                    dealData(receData);
                }
            }
        }
    }
}
