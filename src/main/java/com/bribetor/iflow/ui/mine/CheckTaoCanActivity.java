/*
 * Shows the cached number, flow, bill and points figures through one formatted string,
 * taocan_info, in the order the Cache fields are passed; nothing is fetched here, so the text
 * reflects whatever Cache holds, and unset fields go in as null.
 */
package com.bribetor.iflow.ui.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.bribetor.iflow.R;
import com.bribetor.iflow.ui.BaseActivity;
import com.bribetor.iflow.utils.Cache;

/**
 * 我的套餐与账单
 */
public class CheckTaoCanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_taocan);
        initTopPanel(R.id.topPanel, getTitle().toString(), 0, 0);
        ((TextView) findViewById(R.id.taocan_tv)).setText(getString(R.string.taocan_info, Cache.USER_MDN, Cache.FLOW_RESIDUAL,
                Cache.FLOW_USED, Cache.FLOW_CARRYOVER, Cache.BILL_CURRENT, Cache.BILL_RESIDUAL, Cache.INTEGRAL));
    }
}
