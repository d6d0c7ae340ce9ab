/*
 * Robolectric tests that drive the app's screens against a local server process started from
 * stubs/server/FlowServer.java on the port of the configured server address. Each test starts from
 * an emptied Cache, opens screens with Robolectric, and waits with until, which polls a condition
 * while running posted main-thread work. Expectations split on BILL_DAYS: on days 1 to 3 of the
 * month the index shows "--" and the package button answers with a toast. Server output goes to
 * target/server.log, which tests read to check sent SMS and placed orders.
 */
package com.bribetor.iflow;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.iflow.client.sys.SysClient;
import com.bribetor.iflow.ui.MainActivity;
import com.bribetor.iflow.ui.input.InputPhone;
import com.bribetor.iflow.ui.market.ExchangeFlowDetailsActivity;
import com.bribetor.iflow.ui.market.ExchangeOrderDialogActivity;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs through its own screens, against the stand-in server (stubs/server) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Passes StringHelper.phoneCheck, prefix 189 and 11 digits; with its server bill the ring ends
     * at 30.
     */
    static final String USER = "18912340001";
    /**
     * Read once at class load: true from the 4th of the month on.
     */
    static final boolean BILL_DAYS = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 3;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The address needs an explicit port, as URL.getPort gives -1 otherwise.
        int port = new URL(Configuration.getServerAddress()).getPort();
        // Runs the server file with the JDK's single-file source launcher, merging its error
        // output into the log that log() reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FlowServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // Retries a TCP connect every 200 ms; a failure at i = 151 rethrows, so startup gets 152
        // attempts and about 30 s.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // A successful connect only proves the port is open; the socket is closed at once.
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
        // Every Cache field is public static, so getFields covers them all and set(null, null)
        // resets each; login state and cached bills cannot carry over between tests.
        for (Field field : Cache.class.getFields()) {
            field.set(null, null);
        }
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; idling the main looper runs work posted with
        // runOnUiThread, which a plain sleep would leave queued.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Checks once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Activity index(String mdn) throws InterruptedException {
        // Login state goes into Cache before launch so the screen starts with it; null opens a
        // guest index.
        Cache.USER_MDN = Cache.USER_ID = mdn;
        // setup runs create, start and resume, but the index fragment only appears after
        // MainActivity's background fetch, hence the wait for the ring view.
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
        // The expected 30 matches the figures below: 307.2 M used of 1 G is 307.2 / 1024 = 0.3.
        until(() -> progress(activity) == 30);
        // Numbers and units sit in separate views, so "1G" is the number 1 followed by the unit G.
        assertEquals("1G 307.2M 2M 68.00", text(activity, R.id.current_flow_num_tv) + text(activity, R.id.current_flow_unit_tv) + " "
                + text(activity, R.id.used_flow_num_tv) + text(activity, R.id.used_flow_unit_tv) + " "
                + text(activity, R.id.dire_flow_num_tv) + text(activity, R.id.dire_flow_unit_tv) + " " + text(activity, R.id.bill_num_tv));
        // Green background at 30%, against orange at 85% in the next test.
        assertEquals(R.drawable.circle_progress_bg_green, shadowOf(activity.findViewById(R.id.progress_info_rl).getBackground()).getCreatedFromResId());

        // With Cache emptied and no user, the 307.2 is expected from the copy kept by the first
        // screen.
        clearCache();
        // java.util.Timer names its threads Timer-N, so the wait below ends only when every timer
        // started after this snapshot has stopped.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Activity again = index(null);
        until(() -> text(again, R.id.used_flow_num_tv).equals("307.2"));
        // The saved copy is shown twice (view made, then resumed); the first ring timer stops too.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-") && !threads.contains(thread)));
    }

    static void pull(Activity activity) {
        // Press at y=10, move to 100, release at 300, all at x=50 and time 0: a 290-pixel downward
        // drag on the scroll container.
        View view = activity.findViewById(R.id.scrollContainer);
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 300}}) {
            // dispatchTouchEvent runs the view tree's intercept and touch handling as a real
            // gesture would.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 50, step[1], 0));
        }
    }

    static String toast() {
        // Text of the newest toast; ShadowToast.reset clears it so that a repeated message can be
        // told apart.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ringTapAndPullDownRefreshTheBillOfALoggedInUser() throws Exception {
        // A bill held with no total flow leaves the ring at zero.
        Cache.FLOW_RESIDUAL = Cache.FLOW_CARRYOVER = "0";
        Cache.FLOW_USED = "5";
        // With no user, the screen works from the bill preset in Cache.
        Activity guest = index(null);
        guest.findViewById(R.id.circle_progress).performClick();
        assertEquals("您还没有登录哦~~", toast());
        // Clears the first toast so that the pull's own message is what gets checked.
        ShadowToast.reset();
        pull(guest);
        assertEquals("您还没有登录哦~~", toast());
        // Waiting past a second, then idling, gives any ring animation time to run before zero is
        // checked.
        Thread.sleep(1200);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, progress(guest));

        if (!BILL_DAYS) {
            return;
        }
        // A number that the server refuses leaves the ring free: after a login with another number,
        // once six minutes are over, a tap fetches that user's bill.
        Activity activity = index("18900000000");
        // getUserBillInfo stamps this only after call returns, so a non-null value shows the bill
        // request has finished.
        until(() -> Cache.USER_INFO_UPDATE_TIME != null);
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        // Switches the cached user directly, the same two fields UserLoginActivity sets.
        Cache.USER_MDN = Cache.USER_ID = "13312340002";
        // An old stamp puts the last update far more than six minutes back, so the tap is allowed
        // to fetch.
        Cache.USER_INFO_UPDATE_TIME = "2000-01-01 00:00:00";
        activity.findViewById(R.id.circle_progress).performClick();
        // 850 K used of 1000 K gives the expected 85.
        until(() -> progress(activity) == 85);
        assertEquals("1000K 850K 0M", text(activity, R.id.current_flow_num_tv) + text(activity, R.id.current_flow_unit_tv) + " "
                + text(activity, R.id.used_flow_num_tv) + text(activity, R.id.used_flow_unit_tv) + " "
                + text(activity, R.id.dire_flow_num_tv) + text(activity, R.id.dire_flow_unit_tv));
        // Orange at 85%, against green at 30% in the first test.
        assertEquals(R.drawable.circle_progress_bg_orange, shadowOf(activity.findViewById(R.id.progress_info_rl).getBackground()).getCreatedFromResId());
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.circle_progress).performClick();
        // A tap after the ring settled restarts it from zero at once.
        assertEquals(0, progress(activity));
        // A pull while the ring still moves ends at once, so the next pull refreshes.
        until(() -> progress(activity) > 0);
        pull(activity);
        until(() -> progress(activity) == 85);
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        // After the ring settles, a pull restarts it from 0, and it climbs back to 85.
        pull(activity);
        assertEquals(0, progress(activity));
        until(() -> progress(activity) == 85);
    }

    @Test
    public void signInAddsPointsOnceADay() throws Exception {
        Activity activity = index(USER);
        // Reads the points baseline straight from the server; this call also stamps
        // USER_INFO_UPDATE_TIME.
        int points = Integer.parseInt((String) new SysClient().getUserBillInfo(USER, USER).get("userJifenAmount"));
        // Waits for the ring to settle: 30 on bill days, 0 otherwise.
        until(() -> progress(activity) == (BILL_DAYS ? 30 : 0));
        Thread.sleep(200);
        activity.findViewById(R.id.sign_rl).performClick();
        until(() -> "签到成功!".equals(toast()));
        assertEquals("已签到", text(activity, R.id.sign_text_tv));
        // After three seconds and an idle, the cached points must include the 10 added by signing.
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        assertEquals("" + (points + 10), Cache.INTEGRAL);
        activity.findViewById(R.id.sign_rl).performClick();
        // A second tap gets the already-signed toast.
        assertEquals("您已经签到啦~~", toast());
    }

    @Test
    public void checkPackageShowsTheUsersPackageOrOpensTheLogin() throws Exception {
        Activity guest = index(null);
        guest.findViewById(R.id.serach_flow_btn).performClick();
        if (!BILL_DAYS) {
            // On days 1 to 3 the button answers with the billing-period toast.
            assertTrue(toast().startsWith("尊敬的用户，每月1-3日为账单出账期"));
            return;
        }
        // A guest outside those days is sent to the login screen.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        Activity activity = index(USER);
        until(() -> progress(activity) == 30);
        activity.findViewById(R.id.serach_flow_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckTaoCanActivity.class.getName(), intent.getComponent().getClassName());
        Activity taocan = Robolectric.buildActivity(CheckTaoCanActivity.class, intent).setup().get();
        // 1048576 K is 1024 × 1024 K, the same 1 G the index shows for USER.
        assertTrue(text(taocan, R.id.taocan_tv).contains("总流量：1048576K"));
    }

    /**
     * Types the number and taps OK, running InputPhone's listener and whichever submit the screen
     * has.
     */
    static void submit(Activity activity, String mdn) {
        ((TextView) activity.findViewById(R.id.phone_et)).setText(mdn);
        activity.findViewById(R.id.phone_ok_btn).performClick();
    }

    @Test
    public void loginRowOpensTheLoginThatTakesOnlyATelecomNumber() throws Exception {
        Activity guest = index(null);
        guest.findViewById(R.id.login_rl).performClick();
        Activity login = Robolectric.buildActivity(UserLoginActivity.class, shadowOf(guest).getNextStartedActivity()).setup().get();
        // 138 is not in phoneCheck's prefix list, so the screen stays open.
        submit(login, "13812345678");
        assertEquals("请输入正确的电信号码", toast());
        assertFalse(login.isFinishing());
        submit(login, USER);
        assertEquals(USER, Cache.USER_MDN);
        assertTrue(login.isFinishing());
    }

    @Test
    public void hotPackageTitleOpensItsExchangeScreen() throws Exception {
        Activity guest = index(null);
        // Even a guest sees the hot package title; only opening it needs a login.
        assertEquals("热门：300积分兑500M流量", text(guest, R.id.user_mdn_tv));
        guest.findViewById(R.id.user_mdn_tv).performClick();
        assertEquals("您还没有登录哦~~", toast());
        Activity activity = index(USER);
        activity.findViewById(R.id.user_mdn_tv).performClick();
        // The intent the index started is replayed here to build the exchange screen.
        Activity exchange = Robolectric.buildActivity(ExchangeFlowDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("省内500M流量包 300分", text(exchange, R.id.flowpackage_name) + " " + text(exchange, R.id.flowpackage_price));
    }

    static Activity exchange(String mdn, String id) throws InterruptedException {
        Cache.USER_MDN = Cache.USER_ID = mdn;
        // The package id travels in the "OPENKEY" extra.
        Activity activity = Robolectric.buildActivity(ExchangeFlowDetailsActivity.class, new Intent().putExtra("OPENKEY", id)).setup().get();
        // A non-empty name shows the package answer has arrived from the server.
        until(() -> text(activity, R.id.flowpackage_name).length() > 0);
        return activity;
    }

    @Test
    public void exchangeScreenShowsThePackageFromTheServer() throws Exception {
        Activity activity = exchange(USER, "2");
        assertEquals("全国1G流量包 800分", text(activity, R.id.flowpackage_name) + " " + text(activity, R.id.flowpackage_price));
        // The note is HTML loaded into a WebView and is checked through the shadow's last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.flow_note)).getLastLoadDataWithBaseURL().data.contains("当月有效，全国可用"));
        ImageView image = (ImageView) activity.findViewById(R.id.flowpackage_imge);
        // The picture loads asynchronously, so the test waits for a drawable.
        until(() -> image.getDrawable() != null);
    }

    /**
     * Asks for a code through the server and returns it.
     */
    static String sendCode(Activity activity) throws Exception {
        activity.findViewById(R.id.smsbutton).performClick();
        // The code is read from the "iflow" preferences, the store BaseActivity uses; mode 0 is
        // MODE_PRIVATE.
        until(() -> activity.getSharedPreferences("iflow", 0).contains("user_msg_code"));
        return activity.getSharedPreferences("iflow", 0).getString("user_msg_code", null);
    }

    /**
     * An SMS-DELIVER PDU in UCS-2 from the given number.
     */
    static byte[] pdu(String from, String body) throws IOException {
        // The length byte counts digits, not the bytes that hold them: 11 for an 11-digit number.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        // Digits go two per byte with each pair swapped, an odd count padded with F, so
        // "18912340001" becomes 81 19 32 04 00 F1.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The body's byte count goes into one byte below, so the body must stay within 255 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        pdu.write(new byte[]{0, 8, 0x62, 0x21, 0x32, 0, 0, 0, 0, (byte) text.length});
        pdu.write(text);
        return pdu.toByteArray();
    }

    @Test
    public void smsCodeIsSentThroughTheServerAndFilledInFromTheSms() throws Exception {
        Activity activity = exchange(USER, "1");
        ((TextView) activity.findViewById(R.id.user_mdn)).setText("1891234");
        // Seven digits fail phoneCheck, so no code is sent.
        activity.findViewById(R.id.smsbutton).performClick();
        assertEquals("请输入正确的电信号码", toast());
        ((TextView) activity.findViewById(R.id.user_mdn)).setText(USER);
        String code = sendCode(activity);
        // The expected message is the sms_content string with the code filled in.
        String sms = activity.getString(R.string.sms_content, code);
        // The server's log line proves the request reached it with this number and text.
        until(() -> log().contains("SMS to " + USER + ": " + sms));

        // An ordered SMS_RECEIVED broadcast with one PDU from the configured SMS number imitates
        // the incoming message.
        activity.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(Configuration.getSMSNum(), sms)}), null);
        // Receivers run on the main looper, so it is idled before the field is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(code, text(activity, R.id.message_confirm_code));
    }

    static String log() {
        try {
            // Reads the whole log on each call, so repeated checks see lines written since the
            // last one.
            return Files.readString(Path.of("target/server.log"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void changedNumberComesFromInputPhoneAndVoidsTheCode() throws Exception {
        Activity activity = exchange(USER, "1");
        String code = sendCode(activity);
        // The change-number row starts InputPhone for a result.
        activity.findViewById(R.id.intput_user_mdn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity input = Robolectric.buildActivity(InputPhone.class, request).setup().get();
        submit(input, "13312340002");
        // Delivers InputPhone's result code and "res" intent back, as the framework would on
        // return.
        shadowOf(activity).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("13312340002", text(activity, R.id.user_mdn));
        ((TextView) activity.findViewById(R.id.message_confirm_code)).setText(code);
        // The code was sent for the old number, so it no longer matches.
        activity.findViewById(R.id.bt_ok).performClick();
        assertEquals("输入的验证码不正确,请重新输入！", toast());
    }

    /**
     * Orders with the code the server sent and answers the dialog that the order opens; returns that dialog.
     */
    static Activity order(Activity activity, String fromflag, int result) throws Exception {
        ((TextView) activity.findViewById(R.id.message_confirm_code)).setText(sendCode(activity));
        activity.findViewById(R.id.bt_ok).performClick();
        // Waits until the order answer starts the dialog for a result.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The fromflag extra sets the dialog's outcome: "1" with result 91 on success and "2" with
        // result 92 on refusal in the tests below.
        assertEquals(fromflag, request.getStringExtra("fromflag"));
        Activity dialog = Robolectric.buildActivity(ExchangeOrderDialogActivity.class, request).setup().get();
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        // The dialog's OK returns the code that the exchange screen's onActivityResult receives
        // next.
        assertEquals(result, shadowOf(dialog).getResultCode());
        shadowOf(activity).receiveResult(request, result, shadowOf(dialog).getResultIntent());
        return dialog;
    }

    @Test
    public void orderWithTheRightCodeTakesThePointsAndClosesTheScreen() throws Exception {
        Activity activity = exchange(USER, "1");
        ((TextView) activity.findViewById(R.id.message_confirm_code)).setText("000000");
        activity.findViewById(R.id.bt_ok).performClick();
        // A wrong code is refused with a toast, and the screen stays for the real one.
        assertEquals("输入的验证码不正确,请重新输入！", toast());
        Activity dialog = order(activity, "1", 91);
        assertEquals("省内500M流量包", text(dialog, R.id.msg2));
        // The server log line confirms the order was placed for USER with this package.
        assertTrue(log().contains("Order 省内500M流量包 for " + USER));
        // Result 91 closes the exchange screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderRefusedByTheServerOpensTheFailureDialog() throws Exception {
        // The server refuses this number, so the order gives fromflag 2 and result 92.
        Activity activity = exchange("13312340002", "1");
        order(activity, "2", 92);
        // A refusal leaves the exchange screen open.
        assertFalse(activity.isFinishing());
    }
}
