/*
 * Login screen built on InputPhone: a number accepted by StringHelper.phoneCheck becomes both
 * Cache.USER_MDN and Cache.USER_ID and the screen closes without setting a result; any other
 * number shows a toast and the screen stays.
 */
package com.bribetor.iflow.ui.user;

import com.bribetor.iflow.ui.input.InputPhone;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.StringHelper;

/**
 * 登录（替身）：电信号码校验通过即为当前用户，号码兼作用户ID；登录服务不在此重建
 */
public class UserLoginActivity extends InputPhone {

    @Override
    protected void submit(String mdn) {
        if (StringHelper.phoneCheck(mdn)) {
            Cache.USER_MDN = mdn;
            Cache.USER_ID = mdn;
            finish();
        } else {
            showToast("请输入正确的电信号码");
        }
    }
}
