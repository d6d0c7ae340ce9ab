/*
 * Launch screen: a background thread loads the hot flow package named in the configuration into
 * Cache.HotFlowInfo, then the UI thread adds IndexFragment as the whole content.
 */
package com.bribetor.iflow.ui;

import android.os.Bundle;

import com.bribetor.iflow.client.sys.FlowClient;
import com.bribetor.iflow.ui.index.IndexFragment;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.Configuration;

import java.util.Map;

/**
 * 启动页：取热门流量包后显示首页
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request runs off the main thread, since Android rejects network calls there.
        new Thread() {
            @Override
            public void run() {
                try {
                    // JSONUtil turns nested objects into Maps, so the cast holds when
                    // flowPackageDetailInfo is an object; if that key is absent, null is stored.
                    Cache.HotFlowInfo = (Map<String, Object>) new FlowClient().getFlowPackageInfo(Configuration.getHotFlowPackageId()).get("flowPackageDetailInfo");
                } catch (Exception e) {
                    // A failed request is only logged; the index is still shown, with whatever
                    // HotFlowInfo already held.
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the transaction when the screen closed while the request ran.
                        if (!isFinishing()) {
                            getFragmentManager().beginTransaction().add(android.R.id.content, new IndexFragment()).commit();
                        }
                    }
                });
            }
        }.start();
    }
}
