/*
 * Shows one flow package's details and redeems it for points after an SMS code check. Package data
 * comes either as a map in the intent or from a fetch by the "OPENKEY" id, and initflowinfo
 * renders it either way. A six-digit code is generated and sent to the entered number. An incoming
 * SMS from the configured sender can fill the code field. The SMS receiver is registered just
 * before the send and unregistered when a message is captured, when the 40-second check finds
 * none, on a dialog result or on destroy; isregiset keeps repeated unregisters harmless. The order
 * outcome opens ExchangeOrderDialogActivity, whose result code, 91 or 92, comes back to
 * onActivityResult.
 */
package com.bribetor.iflow.ui.market;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsMessage;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.iflow.R;
import com.bribetor.iflow.client.sys.FlowClient;
import com.bribetor.iflow.client.sys.SysClient;
import com.bribetor.iflow.ui.BaseActivity;
import com.bribetor.iflow.ui.input.InputPhone;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.Configuration;
import com.bribetor.iflow.utils.NetworkHelper;
import com.bribetor.iflow.utils.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ExchangeFlowDetailsActivity extends BaseActivity {
    /**
     * System broadcast for an incoming SMS, delivered to receivers in priority order;
     * regisetBroadcast registers it with priority 1000.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Taken from the "OPENKEY" extra and passed to getFlowPackageInfo.
     */
    private String flowpackage_ID;
    /**
     * Keys read from this map are flowPageageName, flowPageagePoints, thumb, flowPageageDes and
     * flowPageageId; it is either the intent map or the server's flowPackageDetailInfo.
     */
    private Map<String, Object> flowinfo; // 流量包
    private Map<String, Object> flowpackageinfo;

    private ImageView flowpackage_imge;
    private TextView user_mdn;

    private Button smspassword;
    private Button bt_ok;
    private EditText message_confirm_code;
    private RelativeLayout intput_user_mdn;

    private String smscontent;
    /**
     * Holds the code last sent. It is 0 before any send and after the five-minute expiry, and 9999
     * after the number was changed via InputPhone; buttonsumbmit rejects both. It is written from
     * the AsyncTask background thread and from a Timer thread.
     */
    private int verification_code;

    private Map<String, Object> smsresInfo = new HashMap<String, Object>();
    private Map<String, Object> orderInfo = new HashMap<String, Object>();

    /**
     * Drives the 60-second lockout of the "get code" button.
     */
    private TimeCount time;
    /**
     * Set once the receiver has handled an SMS from the configured sender; MyTimerTask skips the
     * unregister when it is true.
     */
    public boolean isSend = false;
    private Timer timermsms;

    DisplayImageOptions optionsDefault = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.flowpackage)
            .showImageForEmptyUri(R.drawable.flowpackage)
            .showImageOnFail(R.drawable.flowpackage).cacheInMemory(true)
            .cacheOnDisc(true).build();


    /**
     * Created as a field, so it is bound to the main thread's looper; MyTimerTask runs on a Timer
     * thread and posts message 1 here so the unregister happens on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    unregisetBroadcast(context);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_flow_details);
        activity = this;
        // 60000 ms total with a tick every 1000 ms, matching the per-second label in
        // TimeCount.onTick.
        time = new TimeCount(60000, 1000);
        smscontent = "";
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (time != null) {
            time.cancel();
        }
        // Does nothing but log when no receiver is registered, so it is fine to call after the
        // receiver already removed itself.
        unregisetBroadcast(context);
    }

    private void initView() {
        initTopPanel(R.id.topPanel, "流量包详情",0, 2);
        Intent intent = getIntent();
        Bundle ble = intent.getExtras();
        // When both extras are present, the map is shown at once and the fetched details later
        // overwrite the same views through initflowinfo.
        if (ble != null && ble.getSerializable("flowpackageinfo") != null) {
            Serializable flowinfoSerializable = intent.getSerializableExtra("flowpackageinfo");
            if (flowinfoSerializable != null) {
                flowinfo = (Map<String, Object>) flowinfoSerializable;
                initflowinfo();
            }
        }
        if (ble != null && ble.getSerializable("OPENKEY") != null) {
            flowpackage_ID = ble.getSerializable("OPENKEY").toString();
            new GetFlowPackageInfoAsy().execute("");
        }

        user_mdn = (TextView) findViewById(R.id.user_mdn);
        // Prefilled from Cache.USER_MDN; a result with code 1 from InputPhone replaces it.
        user_mdn.setText(Cache.USER_MDN);

        intput_user_mdn = (RelativeLayout) findViewById(R.id.intput_user_mdn);
        intput_user_mdn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(activity, InputPhone.class);
                    intent.putExtra("req", 1);
                    intent.putExtra("user_mdn", user_mdn.getText().toString());
                    // Request code 4 is not inspected later; onActivityResult switches on the
                    // result code only.
                    activity.startActivityForResult(intent, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        smspassword = (Button) findViewById(R.id.smsbutton);
        smspassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkHelper.isConnected(activity)) {
                    Getsmspassword();
                } else {
                    showToast("网络连接错误,请检查您的网络是否连接！");
                }
            }
        });
        bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonsumbmit();
            }
        });
        message_confirm_code = (EditText) findViewById(R.id.message_confirm_code);
        bt_ok.setEnabled(true);
    }

    private void initflowinfo() {
        // flowpackage_name
        TextView flowpackage_name = (TextView) findViewById(R.id.flowpackage_name);
        // Every key read with toString must be present, or a NullPointerException reaches the
        // caller; only the fetch path catches it.
        flowpackage_name.setText(flowinfo.get("flowPageageName").toString());
        // flowpackage_price
        TextView flowpackage_price = (TextView) findViewById(R.id.flowpackage_price);
        flowpackage_price.setText(flowinfo.get("flowPageagePoints") + "分");
        // thumb
        flowpackage_imge = (ImageView) findViewById(R.id.flowpackage_imge);
        // The thumb value is stored as the view's tag before loadImage is called on that view.
        flowpackage_imge.setTag(flowinfo.get("thumb").toString());
        loadImage(flowpackage_imge);
        // flow_note
        WebView flow_note = (WebView) findViewById(R.id.flow_note);
        flow_note.getSettings().setDefaultTextEncodingName("UTF-8");
        flow_note.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The description is wrapped in an orange font tag and loaded as HTML with a null base
        // URL.
        String flow_note_info = "<font color=\"#f26033\">" + flowinfo.get("flowPageageDes").toString() + "</font>";
        flow_note.loadDataWithBaseURL(null, flow_note_info, "text/html", "utf-8", null);
    }
    
    private void Getsmspassword() {
        // Proceeds only when checkloading returns true; the number must then pass
        // StringHelper.phoneCheck.
        if (checkloading()) {
            if (user_mdn.getText() != null && StringHelper.phoneCheck(user_mdn.getText().toString())) {
                if (NetworkHelper.isConnected(activity)) {
                    // OK stays disabled while the send task runs; its onPostExecute re-enables it
                    // in finally.
                    bt_ok.setEnabled(false);
                    new GetSMSPasswordAsy().execute("");
                } else {
                    showToast("网络连接错误,请检查您的网络是否连接！");
                }
                // The 60-second countdown starts even when offline, so the button stays locked
                // either way.
                time.start();
            } else {
                Toast.makeText(activity, "请输入正确的电信号码", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String resvalue = "";
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                resvalue = bundle.getString("res");
            }
        }
        // Branches on the result code, not the request code: 1 is a new number from InputPhone, 91
        // comes from the success dialog and closes this screen, 92 comes from the failure dialog
        // and keeps it open.
        switch (resultCode) {
            case 1:
                user_mdn.setText(resvalue);
                // Invalidates any code already sent, so it cannot be used with the new number; a
                // fresh code must be requested.
                verification_code = 9999;
                break;
            case 91:
                unregisetBroadcast(context);
                finish();
                break;
            case 92:
                unregisetBroadcast(context);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buttonsumbmit() {
        if (checkloading()) {
            if (user_mdn.getText() != null && StringHelper.phoneCheck(user_mdn.getText().toString())) {
                if (NetworkHelper.isConnected(activity)) {
                    // 9999 marks a changed number, 0 an unsent or expired code
                    if (verification_code != 9999 && verification_code != 0
                            && message_confirm_code.getText().toString().equals("" + verification_code)
                            && !message_confirm_code.getText().toString().equals("")) {
                        // Reached only when the typed text equals the decimal code exactly; for
                        // code 483920 only "483920" matches, and surrounding spaces fail.
                        new FlowPackageOrder().execute("");
                    } else {
                        showToast("输入的验证码不正确,请重新输入！");
                    }
                } else {
                    showToast("网络连接错误,请检查您的网络是否连接！");
                }
            } else {
                Toast.makeText(activity, "请输入正确的电信号码", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private BroadcastReceiver recevier = new SmsRecevier();
    private boolean isregiset = false;

    /**
     * Reads SMS PDUs, and for the first message from Configuration.getSMSNum() it copies the code
     * into the input field, consumes the broadcast and unregisters itself.
     */
    private class SmsRecevier extends BroadcastReceiver {

        public SmsRecevier() {
            printLog("SmsRecevier create");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            printLog("SmsRecevier onReceive");
            Bundle bundle = intent.getExtras();

            // Raw PDU byte arrays under "pdus"; a long SMS may arrive as several entries.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null || pdus.length <= 0) {
                return;
            }
            printLog("length=" + pdus.length);
            SmsMessage[] messages = new SmsMessage[pdus.length];
            try {
                for (int i = 0; i < pdus.length; i++) {
                    byte[] pdu = (byte[]) pdus[i];
                    messages[i] = SmsMessage.createFromPdu(pdu);
                    String address = messages[i].getOriginatingAddress();
                    // Messages from any other sender are skipped and left for other receivers.
                    if (address.equals(Configuration.getSMSNum())) {

                        if (messages[i].getMessageBody().contains("验证码：")) {
                            int start = messages[i].getMessageBody().indexOf("验证码：");
                            // Takes as many characters after the four-character marker as the
                            // current code has digits; for 483920 that is six. A body that is too
                            // short throws here, and the catch below absorbs it.
                            String smsVarCode = messages[i].getMessageBody().substring(start + 4, start + 4 + ("" + verification_code).length());
                            showToast("获取验证码成功！");
                            message_confirm_code.setText(smsVarCode);
                        } else {
                            message_confirm_code.setText("");
                        }
                        isSend = true;
                        printLog("拦截注册短信code=" + messages[i].getMessageBody());
                        // SMS_RECEIVED is ordered, so aborting stops lower-priority receivers; the
                        // loop then breaks, so only the first match is used.
                        abortBroadcast();
                        unregisetBroadcast(context);
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void regisetBroadcast(Context context) {

        IntentFilter filter = new IntentFilter(ACTION);
        // Priority 1000 places this receiver ahead of default-priority ones in the ordered
        // delivery.
        filter.setPriority(1000);
        context.registerReceiver(recevier, filter);
        isregiset = true;
        printLog("=========注册拦截器成功");
    }
    private void unregisetBroadcast(Context context) {
        try {
            if (recevier != null && isregiset) {
                // Throws if the receiver is not registered with this context; the isregiset check
                // and the catch both cover that.
                context.unregisterReceiver(recevier);
                isregiset = false;
                printLog("解注册拦截器成功");

            } else {
                printLog("尚未注册拦截器");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Scheduled 40 seconds after the send attempt. If no SMS has been captured by then, it asks
     * the handler to unregister the receiver.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!isSend) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
            // Cancels its own Timer on the first run, so the one-second repeat period never fires
            // again.
            timermsms.cancel();
        }
    }

    /**
     * Returns the local status "0000" when the call completes and "0001" when it throws; the
     * server response stays in flowpackageinfo.
     */
    class GetFlowPackageInfoAsy extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "0000";
            try {
                FlowClient flowClient = new FlowClient();
                flowpackageinfo = flowClient.getFlowPackageInfo(flowpackage_ID);
            } catch (Exception e) {
                e.printStackTrace();
                result = "0001";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("0000")) {
                    // A missing response or a resCode other than "0000" leaves the screen
                    // unchanged; only a thrown call, "0001", finishes the activity.
                    if (flowpackageinfo != null && "0000".equals(flowpackageinfo.get("resCode"))) {
                    } else {
                        return;
                    }
                    flowinfo = (Map<String, Object>) flowpackageinfo.get("flowPackageDetailInfo");
                    initflowinfo();
                } else {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class FlowPackageOrder extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is shared with GetSMSPasswordAsy; each task dismisses it in finally.
            progressDialog = ProgressDialog.show(activity, "", "流量包订购中,请稍候.....");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                FlowClient flowClient = new FlowClient();
                // The fixed "A", the current number, Cache.USER_ID and the package id are passed
                // as they stand.
                orderInfo = flowClient.orderExchangeInfo("A", user_mdn.getText().toString(), Cache.USER_ID, flowinfo.get("flowPageageId").toString());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // The Boolean result is not consulted; success is judged from orderInfo alone,
                // which starts as an empty map.
                if (!orderInfo.isEmpty()) {
                    if (orderInfo.get("resCode") != null && orderInfo.get("resCode").equals("0000")) {
                        //订购成功
                        bt_ok.setEnabled(false);
                        Intent intent = new Intent(activity, ExchangeOrderDialogActivity.class);
                        // The dialog returns req as its result code: 91 makes onActivityResult
                        // finish this screen, and 92 only unregisters the receiver.
                        intent.putExtra("req", 91);
                        intent.putExtra("fromflag", "1");
                        intent.putExtra("msg", flowinfo.get("flowPageageName").toString());
                        startActivityForResult(intent, 91);
                    } else {
                        //订购失败
                        Intent intent = new Intent(activity, ExchangeOrderDialogActivity.class);
                        intent.putExtra("req", 92);
                        intent.putExtra("fromflag", "2");
                        intent.putExtra("msg", "");
                        startActivityForResult(intent, 92);
                    }
                } else {
                    //订购失败
                    Intent intent = new Intent(activity, ExchangeOrderDialogActivity.class);
                    intent.putExtra("req", 92);
                    intent.putExtra("fromflag", "2");
                    intent.putExtra("msg", "");
                    startActivityForResult(intent, 92);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    class GetSMSPasswordAsy extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //注册短信广播
            regisetBroadcast(context);
            // The receiver is registered before the request, so an SMS that arrives quickly is not
            // missed.
            progressDialog = ProgressDialog.show(activity, "", "正在获取验证码,请稍候.....");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                SysClient sysClient = new SysClient();
                // six-digit code from 100000 to 999999
                verification_code = new SecureRandom().nextInt(900000) + 100000;
                // The code string fills the placeholder of the sms_content resource, and the
                // gateway sends that text to the entered number.
                smscontent = String.format(getResources().getString(R.string.sms_content), "" + verification_code);
                smsresInfo = sysClient.getSMS(user_mdn.getText().toString(), smscontent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Success needs the call to have completed and resCode to be "0000"; otherwise
                // only a toast is shown.
                if (result && !smsresInfo.isEmpty()) {
                    if (smsresInfo.get("resCode") != null && smsresInfo.get("resCode").equals("0000")) {
                        bt_ok.setEnabled(true);
                        //缓存验证码
                        Map<String, Object> mapsmscode = new HashMap<String, Object>();
                        mapsmscode.put("user_msg_code", verification_code);
                        // Stores the code under "user_msg_code" through
                        // BaseActivity.savaInitParams; the expiry timer removes it.
                        savaInitParams(mapsmscode);
                        // The captured value lets the 300000 ms (five-minute) expiry clear only
                        // the code it belongs to. If code A is replaced by B, A's timer sees B and
                        // leaves it.
                        final int code = verification_code;
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (verification_code == code) {
                                    ExchangeFlowDetailsActivity.this.removeInitParams("user_msg_code");
                                    verification_code = 0;
                                }
                            }
                        }, 300000);
                    } else {
                        showToast("获取短信失败,请稍候重试!");
                    }
                } else {
                    showToast("获取短信失败,请稍候重试!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                unregisetBroadcast(context);
                isSend = false;
            } finally {
                // Runs whatever the outcome: OK is re-enabled and the 40-second SMS check is
                // scheduled.
                bt_ok.setEnabled(true);
                progressDialog.dismiss();
                timermsms = new Timer();
                // First run after 40 * 1000 = 40000 ms; the 1000 ms period is cut off by the
                // task's own cancel.
                timermsms.schedule(new MyTimerTask(), 40 * 1000, 1 * 1000);
            }
        }
    }


    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发

            // After the 60-second countdown, the button's label, color and clickability are
            // restored.
            smspassword.setText("获取验证码");
            smspassword.setTextColor(Color.WHITE);
            smspassword.setEnabled(true);
            smspassword.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示

            smspassword.setClickable(false);
            smspassword.setTextColor(0xfff2f2f2);
            // millisUntilFinished / 1000 truncates, so 45300 ms shows 45 seconds.
            smspassword.setText("重发密码" + millisUntilFinished / 1000 + "秒");
        }
    }
}
