/*
 * Base fragment for screens whose subclasses build contentView themselves; it hands that view to
 * the framework and then calls afterSetContentView once the view exists. Other helpers forward to
 * the host activity, which must be a BaseActivity or the casts fail, and check login state, fast
 * repeat taps and first launch.
 */
package com.bribetor.iflow.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.iflow.ui.user.UserLoginActivity;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.StringHelper;

import java.util.Collections;
import java.util.Map;

public class BaseFragment extends Fragment {
    /**
     * Static, so the one-second window is shared by every fragment in the process.
     */
    private static long lastClickTime;
    protected View contentView;

    /**
     * 返回已创建的视图，首次为null
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent; detaching it lets a kept view be returned again when
        // the fragment's view is recreated.
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reached only when onCreateView returned a view, since the framework skips onViewCreated
        // for a null view.
        afterSetContentView();
    }

    public void afterSetContentView() {
    }

    public void initTopPanel(int id, int titleRes, int left, int right) {
        ((TextView) findViewById(id)).setText(titleRes);
    }

    public View findViewById(int id) {
        // Throws NullPointerException until a subclass has set contentView.
        return contentView.findViewById(id);
    }

    public void showToast(String text) {
        ((BaseActivity) getActivity()).showToast(text);
    }

    public void showToast(String text, int ms) {
        // Durations above 2000 ms pick LENGTH_LONG, anything else LENGTH_SHORT: 3000 is long, 2000
        // short.
        Toast.makeText(getActivity(), text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public boolean isLogin() {
        return StringHelper.isNotBlank(Cache.USER_MDN);
    }

    public void toUserLogin() {
        startActivity(new Intent(getActivity(), UserLoginActivity.class));
    }

    /**
     * 与上次点击相隔不到1秒
     */
    public boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Taps at 5000 and 5600 ms give true on the second; a third at 6700 gives false. The time
        // is stored even on a fast tap, so taps 900 ms apart keep counting as fast.
        boolean fast = now - lastClickTime < 1000;
        lastClickTime = now;
        return fast;
    }

    public int getEqumentWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 仅在应用第一次运行时为true
     */
    public boolean isFirstRun() {
        // Any stored value marks a later run; since the write goes through apply, the marker is
        // seen by the next check at once.
        boolean first = getInitParams().get("first_run") == null;
        if (first) {
            savaInitParams(Collections.<String, Object>singletonMap("first_run", "0"));
        }
        return first;
    }

    public Map<String, Object> getInitParams() {
        return ((BaseActivity) getActivity()).getInitParams();
    }

    public void savaInitParams(Map<String, Object> params) {
        ((BaseActivity) getActivity()).savaInitParams(params);
    }
}
