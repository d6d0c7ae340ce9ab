package com.bribetor.iflow;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bribetor.iflow.ui.MainActivity;
import com.bribetor.iflow.ui.mine.CheckTaoCanActivity;
import com.bribetor.iflow.ui.user.UserLoginActivity;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.Configuration;
import com.bribetor.iflow.view.CircleProgress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs through its own screens, against the stand-in server (stubs/server) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String USER = "18912340001";
    static final boolean BILL_DAYS = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 3;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = new URL(Configuration.getServerAddress()).getPort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FlowServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void clearCache() throws Exception {
        for (Field field : Cache.class.getFields()) {
            field.set(null, null);
        }
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Activity index(String mdn) throws InterruptedException {
        Cache.USER_MDN = Cache.USER_ID = mdn;
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> activity.findViewById(R.id.circle_progress) != null);
        return activity;
    }

    static int progress(Activity activity) {
        return ((CircleProgress) activity.findViewById(R.id.circle_progress)).getProgress();
    }

    @Test
    public void indexShowsTheFetchedBillAndAgainFromTheSavedCopy() throws Exception {
        Activity activity = index(USER);
        if (!BILL_DAYS) {
            until(() -> text(activity, R.id.current_flow_num_tv).equals("--"));
            return;
        }
        until(() -> progress(activity) == 30);
        assertEquals("1G 307.2M 2M 68.00", text(activity, R.id.current_flow_num_tv) + text(activity, R.id.current_flow_unit_tv) + " "
                + text(activity, R.id.used_flow_num_tv) + text(activity, R.id.used_flow_unit_tv) + " "
                + text(activity, R.id.dire_flow_num_tv) + text(activity, R.id.dire_flow_unit_tv) + " " + text(activity, R.id.bill_num_tv));
        assertEquals(R.drawable.circle_progress_bg_green, shadowOf(activity.findViewById(R.id.progress_info_rl).getBackground()).getCreatedFromResId());

        clearCache();
        Activity again = index(null);
        until(() -> text(again, R.id.used_flow_num_tv).equals("307.2"));
    }
}
