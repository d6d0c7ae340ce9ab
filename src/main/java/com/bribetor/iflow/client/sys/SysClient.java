/*
 * Sends GET requests to the configured server and turns each JSON answer into a Map; the bill,
 * sign-in and SMS methods, and FlowClient, all go through the shared call method. The bill request
 * stamps Cache.USER_INFO_UPDATE_TIME, and sign-in reads the user from Cache, so Cache must hold a
 * user first.
 */
package com.bribetor.iflow.client.sys;

import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.Configuration;
import com.bribetor.iflow.utils.JSONUtil;
import com.bribetor.iflow.utils.TimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * 用户账单、签到、短信接口
 */
public class SysClient {

    public Map<String, Object> getUserBillInfo(String userId, String mdn) throws IOException {
        Map<String, Object> result = call("bill", "userId", userId, "mdn", mdn);
        // The stamp is set only after call returns, so a failed request keeps the previous time.
        Cache.USER_INFO_UPDATE_TIME = TimeHelper.getCurrentTime();
        return result;
    }

    public Map<String, Object> setSignLog() throws IOException {
        return call("sign", "userId", Cache.USER_ID, "mdn", Cache.USER_MDN);
    }

    public Map<String, Object> getSMS(String mdn, String content) throws IOException {
        return call("sms", "mdn", mdn, "content", content);
    }

    /**
     * GET 服务器地址/path?名=值&...，应答JSON转为Map
     */
    static Map<String, Object> call(String path, String... params) throws IOException {
        // Params alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException.
        // Only values are URL-encoded, so call("bill", "userId", "1 2") asks for
        // <server>/bill?userId=1+2&.
        StringBuilder url = new StringBuilder(Configuration.getServerAddress()).append('/').append(path).append('?');
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token.
            return JSONUtil.readJsonMapObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }
}
