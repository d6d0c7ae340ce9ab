/*
 * Shows the outcome of a points-for-flow order on a small screen and returns the caller's chosen
 * code as its result. A fromflag of 1 picks the success layout with msg shown; any other value
 * picks the error layout. The OK button sets req as the result code and closes. Page start and end
 * and session time are reported to MobclickAgent in onResume and onPause.
 */
package com.bribetor.iflow.ui.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.iflow.R;
import com.bribetor.iflow.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 积分兑换流量 成功或者失败对话框
 */
public class ExchangeOrderDialogActivity extends BaseActivity{
    private String msg;
    private int fromflag;
    private int req= 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_order_dialog);
        activity = this;
        initView();
    }

    private void initView(){
        Intent intent=getIntent();
        Bundle ble=intent.getExtras();
        // The extras must hold fromflag, msg and req. toString and then parseInt accept both a
        // string "1" and an int 91; a missing extra throws here.
        fromflag = Integer.parseInt(ble.getSerializable("fromflag").toString());
        msg = ble.getSerializable("msg").toString();
        req = Integer.parseInt(ble.getSerializable("req").toString());
        if (fromflag == 1) {
            // The layout is set again because the other branch swaps it, and findViewById reads
            // from the layout set last.
            setContentView(R.layout.flow_order_dialog);
            TextView tvmsg = (TextView) findViewById(R.id.msg2);
            tvmsg.setText(msg);
        } else {
            setContentView(R.layout.flow_order_dialog_err);
        }
        Button dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);
        dialog_button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The result code is req itself, for example 91 after a successful order.
                activity.setResult(req,intent);
                activity.finish();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ExchangeOrderDialog"); //统计页面
        MobclickAgent.onResume(this); //统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ExchangeOrderDialog");
        MobclickAgent.onPause(this);
    }
}
