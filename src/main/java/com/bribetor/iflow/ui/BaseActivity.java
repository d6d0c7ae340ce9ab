/*
 * Base screen that keeps self references for subclasses and offers shared helpers: toasts, image
 * loading from a view's tag, a login check that opens UserLoginActivity, and read, write and
 * remove access to the private "iflow" preferences store. Login state is a non-blank
 * Cache.USER_MDN; preferences are written as strings, so every value read back is a String.
 */
package com.bribetor.iflow.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.iflow.ui.user.UserLoginActivity;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.StringHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    /**
     * AppTest reads this same store by name to get the SMS code.
     */
    private static final String PREFS = "iflow";
    protected Activity activity;
    protected Context context;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
    }

    public void initTopPanel(int id, String title, int left, int right) {
        ((TextView) findViewById(id)).setText(title);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示 ImageView 的 tag 中的图片地址
     */
    public void loadImage(ImageView view) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, initialised with default settings on first use
        // only.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // The tag must hold a String address, otherwise the cast throws ClassCastException.
        imageLoader.displayImage((String) view.getTag(), view);
    }

    /**
     * 已登录返回true，否则打开登录页
     */
    public boolean checkloading() {
        if (StringHelper.isNotBlank(Cache.USER_MDN)) {
            return true;
        }
        startActivity(new Intent(this, UserLoginActivity.class));
        return false;
    }

    public Map<String, Object> getInitParams() {
        // Returns a copy, so changes to the map do not reach the store.
        return new HashMap<String, Object>(getSharedPreferences(PREFS, MODE_PRIVATE).getAll());
    }

    public void savaInitParams(Map<String, Object> params) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns a null value into the text "null", which
            // StringHelper.isNotBlank treats as blank.
            editor.putString(param.getKey(), String.valueOf(param.getValue()));
        }
        // apply writes to disk in the background, but reads through getSharedPreferences see the
        // new values at once.
        editor.apply();
    }

    public void removeInitParams(String key) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(key).apply();
    }

    public void printLog(String text) {
        Log.i(getClass().getSimpleName(), text);
    }
}
