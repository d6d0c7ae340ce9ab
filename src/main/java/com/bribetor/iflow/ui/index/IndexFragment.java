/*
 * Shows the signed-in user's data-plan usage and phone balance as text and an animated ring, with
 * a sign-in button and an optional hot-offer link. getUserBillInfo starts a worker thread that
 * picks one of three outcomes: the billing period on days 1-3, a reuse of the last reply while the
 * update time is recent, or a fresh SysClient call. It then posts the outcome to getFlowHandler on
 * the main thread. On success the handler saves the reply as JSON, copies its fields into Cache
 * and calls updateUserBillInfo, which formats the numbers and drives the ring with a Timer.
 * getUserInfo redraws from the saved JSON on resume, and the loadingLock and isRefresh fields tie
 * fetches, animation and the pull-to-refresh spinner together.
 */
package com.bribetor.iflow.ui.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.iflow.R;
import com.bribetor.iflow.client.sys.SysClient;
import com.bribetor.iflow.model.BannerInfo;
import com.bribetor.iflow.ui.BaseFragment;
import com.bribetor.iflow.ui.market.ExchangeFlowDetailsActivity;
import com.bribetor.iflow.ui.mine.CheckTaoCanActivity;
import com.bribetor.iflow.ui.user.UserLoginActivity;
import com.bribetor.iflow.utils.Cache;
import com.bribetor.iflow.utils.Constants;
import com.bribetor.iflow.utils.JSONUtil;
import com.bribetor.iflow.utils.NetworkHelper;
import com.bribetor.iflow.utils.StringHelper;
import com.bribetor.iflow.utils.TimeHelper;
import com.bribetor.iflow.view.CircleProgress;
import com.bribetor.iflow.view.IndexScrollView;
import com.bribetor.iflow.view.PullToRefreshView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IndexFragment extends BaseFragment {

    /**
     * Screen size in pixels, read from the default display in initFragment.
     */
    private float width = 0;
    private float height = 0;
    private LayoutInflater mInflater;

    private PullToRefreshView scroll;

    private TextView currentFlowNumTV;
    private TextView currentFlowUnitTv;
    private TextView usedFlowNumTV;
    private TextView usedFlowunitTV;
    private TextView direFlowNumTV;
    private TextView direFlowUnitTV;
    private TextView billNumTv;
    private TextView userMdnTV;
    private ImageView usermobileImage;
    private RelativeLayout progressInfoRL;
    private RelativeLayout loginRL;
    private RelativeLayout signRl;
    private TextView signTextTV;
    private CircleProgress circleProgress;
    /**
     * Target percent for the ring animation. updateUserBillInfo sets it from used over total flow,
     * and updateUserBillInfoErr sets it to 0; timer ticks stop once the ring reaches it.
     */
    private int pressionNum;
    /**
     * Drives the ring animation, one step per tick. Each redraw replaces it, and it is cancelled
     * when the target is reached or the fragment has no activity.
     */
    private Timer timer;
    /**
     * True while a pull-to-refresh spinner waits for a reply. Each getFlowHandler case calls
     * finishRefresh and clears it. The worker thread also sets it during the billing period, so
     * that case always ends the spinner.
     */
    private boolean isRefresh = false;
    private Button serachFlowBTN;
    private boolean loadingLock = false;//是否正在加载数据
    private SysClient sysClient = new SysClient();
    private Map<String, Object> resultBannerMap = new HashMap<String, Object>();    //返回的图片Map
    List<BannerInfo> resultBannerList = new ArrayList<BannerInfo>();            //生成广告图的列表
    /**
     * Written by the sign-in worker thread and read by signHandler only after that thread's
     * message arrives.
     */
    private Map<String, Object> signMap = new HashMap<String, Object>();    //返回的用户签到Map
    /**
     * Last bill reply. The fetch thread and signHandler both replace it. When a fetch takes the
     * recent-update path, getFlowHandler reads whatever this map holds at that moment.
     */
    private Map<String, Object> userBillMap = new HashMap<String, Object>();    //返回的用户账单Map
    private IndexScrollView indexScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class may already supply a view. The layout is inflated only when it returns
        // null, and initFragment must run after contentView is set, because it looks up every
        // child view on it.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_index, container, false);
        }
        initFragment();
        return contentView;
    }

    @Override
    public void afterSetContentView() {
        // Sets up the title bar, then shows saved bill data. A network fetch is started only when
        // a phone number is cached, which is how logged-in state is judged here.
        initTopPanel(R.id.topPanel, R.string.main, 4, 0);
        getUserInfo();        //获取用户信息
        if (Cache.USER_MDN != null && !Cache.USER_MDN.equals("")) {
            getUserBillInfo();
        }
    }

    /**
     * 初始化界面
     */
    private void initFragment() {

        Log.i("IndexFragment", "initFragment");

        // Display width and height come from the WindowManager default display, in pixels.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();

        scroll = (PullToRefreshView) contentView.findViewById(R.id.scrollContainer);
        userMdnTV = (TextView) contentView.findViewById(R.id.user_mdn_tv);
        usermobileImage = (ImageView) contentView.findViewById(R.id.icon_mobile_iv);

        serachFlowBTN = (Button) findViewById(R.id.serach_flow_btn);
        circleProgress = (CircleProgress) contentView.findViewById(R.id.circle_progress);
        progressInfoRL = (RelativeLayout) contentView.findViewById(R.id.progress_info_rl);
        //查询套餐按钮
        serachFlowBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkHelper.isConnected(getActivity())) {
                    showToast("请检查网络连接~~");
                    return;
                }
                // Days 1 to 3 of each month are the billing period, so the package screen opens
                // only from day 4. Even then, a user who is not logged in is sent to the login
                // screen instead.
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 3) {

                    if (isLogin()) {
                        Intent intent = new Intent(getActivity(), CheckTaoCanActivity.class);
                        startActivity(intent);
                    } else {
                        toUserLogin();
                    }
                } else {

                    showToast("尊敬的用户，每月1-3日为账单出账期，话费易查暂时无法查询您的套餐信息，请在3日出账结束后进行查询！", 5000);
                }
            }
        });

        // Ring text is a tenth of the device width. The starting green matches the colour the
        // animation uses below 80 percent.
        circleProgress.setTextSize(getEqumentWidth(getActivity()) / 10);
        circleProgress.setFinishedColor(0xFF4ED132);
        circleProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkHelper.isConnected(getActivity())) {
                    showToast("请检查网络连接~~");
                    return;
                }
                if (!isLogin()) {
                    showToast("您还没有登录哦~~");
                    return;
                }
                // While a fetch or its animation holds the lock, taps do nothing. A toast appears
                // only when isFastDoubleClick reports a quick repeat.
                if (loadingLock) {
                    if (isFastDoubleClick()) {
                        showToast("正在获取数据，请等等哦~~");
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Resets the ring to empty and green before fetching, so the animation that
                    // follows climbs from zero.
                    circleProgress.setProgress(0);
                    progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_green);
                    getUserBillInfo();
                    timer = null;//刷新进度条
                }
            }
        });
        signRl = (RelativeLayout) contentView.findViewById(R.id.sign_rl);
        signTextTV = (TextView) contentView.findViewById(R.id.sign_text_tv);
        loginRL = (RelativeLayout) contentView.findViewById(R.id.login_rl);
        currentFlowNumTV = (TextView) contentView.findViewById(R.id.current_flow_num_tv);
        currentFlowUnitTv = (TextView) contentView.findViewById(R.id.current_flow_unit_tv);
        usedFlowNumTV = (TextView) contentView.findViewById(R.id.used_flow_num_tv);
        usedFlowunitTV = (TextView) contentView.findViewById(R.id.used_flow_unit_tv);
        direFlowNumTV = (TextView) contentView.findViewById(R.id.dire_flow_num_tv);
        direFlowUnitTV = (TextView) contentView.findViewById(R.id.dire_flow_unit_tv);

        billNumTv = (TextView) contentView.findViewById(R.id.bill_num_tv);

        // With no phone number cached, the screen shows whatever values Cache already holds,
        // without any saved or network data.
        if (Cache.USER_MDN == null || Cache.USER_MDN.equals("")) {

            loadCache();
        }

        // Opens the login screen. onStart re-checks Cache.USER_MDN when this fragment becomes
        // visible again, so the login and sign-in buttons swap after a login.
        loginRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                startActivity(intent);
            }
        });

        signRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A SIGN_FLAG of "1" means the user has already signed in. Any other value, null
                // included, sends a sign-in request.
                if (Cache.SIGN_FLAG != null && Cache.SIGN_FLAG.equals("1")) {

                    showToast("您已经签到啦~~");
                } else {
                    setSignLog();
                }
            }
        });

        indexScrollView = (IndexScrollView) contentView.findViewById(R.id.indexScrollView);
        scroll.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshView view) {

                // Each early exit must end the spinner itself, because no handler message will
                // arrive to do it.
                if (!NetworkHelper.isConnected(getActivity())) {

                    showToast("请检查网络连接~~");
                    scroll.finishRefresh();
                    return;
                }
                if (!isLogin()) {
                    showToast("您还没有登录哦~~");
                    scroll.finishRefresh();
                    return;
                }
                // The ring is reset before the lock check, so a refresh during an animation still
                // empties the ring.
                circleProgress.setProgress(0);
                progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_green);
                // While a fetch or its animation holds the lock, no message will end the spinner.
                if (loadingLock) {
                    scroll.finishRefresh();
                    return;
                }
                if (Cache.USER_MDN != null && !Cache.USER_MDN.equals("")) {
                    getUserBillInfo();
                }
                // Setting the flag after starting the fetch is enough. getFlowHandler runs on the
                // main thread too, so its message can't be handled until this callback returns.
                isRefresh = true;
                timer = null;//刷新进度条
            }
        });


    }

    @Override
    public void onStart() {

        // Runs on every start, so the phone number and the choice between login and sign-in
        // buttons follow the current Cache values.
        if (Cache.USER_MDN != null && !Cache.USER_MDN.equals("")) {
            userMdnTV.setText(Cache.USER_MDN);
            loginRL.setVisibility(View.GONE);
            signRl.setVisibility(View.VISIBLE);

        } else {

            signRl.setVisibility(View.GONE);
            loginRL.setVisibility(View.VISIBLE);

        }
        // Shows the sign-in button as grey and done, or as active, from the same SIGN_FLAG rule
        // the click handler uses.
        if (Cache.SIGN_FLAG != null && Cache.SIGN_FLAG.equals("1")) {

            signRl.setBackgroundResource(R.drawable.btn_gray);
            signTextTV.setText("已签到");
        } else {
            signRl.setBackgroundResource(R.drawable.btn_sign_bg);
            signTextTV.setText("签到");
        }
        // With a hot offer in Cache, its title replaces the phone number in red with a hot icon.
        // Tapping it opens the exchange details screen with the offer map as the "flowpackageinfo"
        // extra.
        if (Cache.HotFlowInfo != null) {
            userMdnTV.setText(Cache.HotFlowInfo.get("hotTitle").toString());
            userMdnTV.setTextColor(Color.parseColor("#eb2d2d"));
            usermobileImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_hot));
            userMdnTV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!NetworkHelper.isConnected(getActivity())) {
                        showToast("请检查网络连接~~");
                        return;
                    }
                    if (!isLogin()) {
                        showToast("您还没有登录哦~~");
                        return;
                    }


                    Constants.indexStr = "0";

                    Intent intent = new Intent(getActivity(), ExchangeFlowDetailsActivity.class);

                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("flowpackageinfo", (Serializable) Cache.HotFlowInfo);
                    intent.putExtras(mBundle);
                    intent.putExtra("bigtype", "3G");

                    getActivity().startActivity(intent);
                }

            });

        } else {

            // Without a hot offer the number text goes back to grey with the mobile icon.
            userMdnTV.setTextColor(Color.parseColor("#777777"));
            usermobileImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile));
        }
        super.onStart();
    }


    @Override
    public void onResume() {
        // Redraws from the saved bill each time the fragment resumes, without touching the
        // network.
        getUserInfo();        //获取用户信息
        super.onResume();
    }

    /**
     * 从本地获取用户流量账单数据
     */

    private void getUserInfo() {

        try {
            // Leaves the screen as it is on first run and on days 1 to 3, matching the
            // billing-period rule.
            if (isFirstRun()) {
                return;
            }
            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 4) {//账单3号才出，4号后才查

                return;
            }

            // The "user_bill_info" entry holds the JSON that getFlowHandler saved from the last
            // successful reply.
            Map<String, Object> localUserbillInfo = getInitParams();
            if (localUserbillInfo.get("user_bill_info") != null) {

                Map<String, Object> dataMap = JSONUtil.readJsonMapObject(localUserbillInfo.get("user_bill_info").toString());
                if (StringHelper.isNotBlank("" + dataMap.get("totalFlow"))) {

                    // FLOW_RESIDUAL must be set first, because used flow is derived from it. For
                    // example, totalFlow "1000" and remainingFlow "700" give FLOW_USED "300". Each
                    // missing field falls back to "0".
                    Cache.FLOW_RESIDUAL = (String) dataMap.get("totalFlow");//总流量
                } else {
                    Cache.FLOW_RESIDUAL = "0";
                }
                if (StringHelper.isNotBlank("" + dataMap.get("remainingFlow"))) {

                    Cache.FLOW_USED = new BigDecimal(Cache.FLOW_RESIDUAL).subtract(new BigDecimal((String) dataMap.get("remainingFlow"))).toPlainString();//已用流量 = 总流量 - 剩余流量
                } else {
                    Cache.FLOW_USED = "0";
                }

                if (StringHelper.isNotBlank("" + dataMap.get("carryoverFlow"))) {

                    Cache.FLOW_CARRYOVER = (String) dataMap.get("carryoverFlow");//溢出流量
                } else {

                    Cache.FLOW_CARRYOVER = "0";
                }
                if (StringHelper.isNotBlank("" + dataMap.get("remainingFare"))) {

                    Cache.BILL_CURRENT = (String) dataMap.get("remainingFare");//当前话费
                } else {
                    Cache.BILL_CURRENT = "0";
                }
                if (StringHelper.isNotBlank("" + dataMap.get("totalFare"))) {

                    Cache.BILL_RESIDUAL = (String) dataMap.get("totalFare");//账单余额
                } else {
                    Cache.BILL_RESIDUAL = "0";
                }
                if (StringHelper.isNotBlank("" + dataMap.get("userJifenAmount"))) {
                    Cache.INTEGRAL = (String) dataMap.get("userJifenAmount");//积分余额
                } else {
                    Cache.INTEGRAL = "0";
                }
                updateUserBillInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 显示缓存中的账单信息
     */
    private void loadCache() {
        // Redraws from the current Cache values only.
        updateUserBillInfo();
    }

    /**
     * 更新用户账单信息
     */
    private void updateUserBillInfo() {

        try {
            // The bill number shows BILL_RESIDUAL, taken from the reply's totalFare.
            billNumTv.setText(Cache.BILL_RESIDUAL);

            // All three values are parsed from Cache strings. A null or non-numeric value throws,
            // and the catch below releases the lock.
            float totalFlow = Float.parseFloat(Cache.FLOW_RESIDUAL);

            float usedFlow = Float.parseFloat(Cache.FLOW_USED);
            float carryoverFlow = Float.parseFloat(Cache.FLOW_CARRYOVER);
            // Rounds to the nearest whole percent: scaling by 10, adding 5 and dividing by 10 in
            // int arithmetic rounds half up. For example 300 used of 1000 total gives 30.0
            // percent, so 305 / 10 = 30; 305 of 1000 gives 30.5, so 310 / 10 = 31. A total of zero
            // gives a target of 0.
            pressionNum = totalFlow > 0 ? (int) (usedFlow * 100 / totalFlow * 10 + 5) / 10 : 0;

            String totleVal = "0";
            String totalUnit = "M";

            String compeleteSizeVal = "0";
            String useunit = "M";

            String carryoverVal = "0";
            String carryoverlUnit = "M";
            // "####.##" keeps up to two decimals and drops trailing zeros. For example, 1.5 prints
            // "1.5" and 3.0 prints "3".
            String parten = "####.##";
            DecimalFormat decimal = new DecimalFormat(parten);
            // Flow values are scaled by 1024 steps and labelled G, M or K. For example, 3145728
            // gives "3" G, 1536 gives "1.5" M and 500 gives "500" K. A value below 1 keeps the
            // default "0" M.
            if ((totalFlow / 1024 / 1024) >= 1.0) {
                totleVal = decimal.format(totalFlow / 1024 / 1024);
                totalUnit = "G";
            } else if ((totalFlow / 1024) >= 1.0) {
                totleVal = decimal.format(totalFlow / 1024);
                totalUnit = "M";
            } else if ((totalFlow / 1024) < 1.0 && totalFlow >= 1) {

                totleVal = decimal.format(totalFlow);
                totalUnit = "K";
            }
            //溢流流量
            if ((carryoverFlow / 1024 / 1024) >= 1) {
                carryoverVal = decimal.format(carryoverFlow / 1024 / 1024);
                carryoverlUnit = "G";
            } else if ((carryoverFlow / 1024) >= 1) {
                carryoverVal = decimal.format(carryoverFlow / 1024);
                carryoverlUnit = "M";
            } else if (carryoverFlow < 1024 && carryoverFlow >= 1) {

                carryoverVal = decimal.format(carryoverFlow);
                carryoverlUnit = "K";
            }
            //已用流量
            if ((usedFlow / 1024 / 1024) >= 1) {
                compeleteSizeVal = decimal.format(usedFlow / 1024 / 1024);
                useunit = "G";
            } else if ((usedFlow / 1024) >= 1) {
                compeleteSizeVal = decimal.format(usedFlow / 1024);
                useunit = "M";
            } else if ((usedFlow / 1024) < 1 && usedFlow >= 1) {

                compeleteSizeVal = decimal.format(usedFlow);
                useunit = "K";
            }
            usedFlowNumTV.setText(compeleteSizeVal);
            usedFlowunitTV.setText(useunit);
            currentFlowNumTV.setText(totleVal);
            currentFlowUnitTv.setText(totalUnit);
            direFlowNumTV.setText(carryoverVal);
            direFlowUnitTV.setText(carryoverlUnit);

            // The ring restarts from zero on every redraw, even when the target has not changed.
            circleProgress.setProgress(0);

            // A timer still running from an earlier call is cancelled, then the field is replaced
            // with a new Timer.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            // The first tick comes after 800 ms and each later tick 50 ms apart, adding one
            // percent each time. With a target of 30, percent 30 is reached at 2250 ms, and the
            // 2300 ms tick cancels the timer and frees loadingLock. A target of 0 ends on the
            // first tick.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // A detached fragment has no activity to post to, so the timer is cancelled
                    // without touching any view.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // This runs on the UI thread, the same thread as the click and
                                // refresh handlers, so their reads of loadingLock see this update
                                // in order.
                                if (circleProgress.getProgress() >= pressionNum) {

                                    if (timer != null) {

                                        timer.cancel();
                                    }
                                    loadingLock = false;
                                    return;
                                } else {

                                    circleProgress.setProgress(circleProgress.getProgress() + 1);

                                    // Colour bands follow the current percent: red at 100 and
                                    // above, orange from 80, and green below 80.
                                    if (circleProgress.getProgress() >= 100) {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_red);
                                        circleProgress.setFinishedColor(0xFFFE4536);

                                    } else if (circleProgress.getProgress() >= 80) {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_orange);
                                        circleProgress.setFinishedColor(0xFFFD9E34);
                                    } else {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_green);
                                        circleProgress.setFinishedColor(0xFF4ED132);
                                    }
                                }
                            }
                        });
                    } else {

                        timer.cancel();
                    }
                }
            }, 800, 50);
        } catch (Exception e) {
            e.printStackTrace();
            loadingLock = false;
        }
    }


    /**
     * 处理用户流量账单数据请求结果
     */

    Handler getFlowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:

                    try {
                        // Only a "0000" result is stored and shown. For any other code the lock
                        // is released at once, because updateUserBillInfo is never called.
                        if (userBillMap.get("resCode") != null && userBillMap.get("resCode").equals("0000")) {

                            // Saves the whole reply as JSON under "user_bill_info", which
                            // getUserInfo and signHandler read back later.
                            Map<String, Object> userBillInfo = new HashMap<String, Object>();
                            userBillInfo.put("user_bill_info", JSONUtil.writeMapJSON(userBillMap));
                            savaInitParams(userBillInfo);

                            // Uses the same field mapping and "0" fallbacks as getUserInfo,
                            // applied to the fresh reply.
                            if (StringHelper.isNotBlank("" + userBillMap.get("totalFlow"))) {

                                Cache.FLOW_RESIDUAL = (String) userBillMap.get("totalFlow");//总流量
                            } else {
                                Cache.FLOW_RESIDUAL = "0";
                            }
                            if (StringHelper.isNotBlank("" + userBillMap.get("remainingFlow"))) {

                                Cache.FLOW_USED = new BigDecimal(Cache.FLOW_RESIDUAL).subtract(new BigDecimal((String) userBillMap.get("remainingFlow"))).toPlainString();//已用流量 = 总流量 - 剩余流量
                            } else {
                                Cache.FLOW_USED = "0";
                            }

                            if (StringHelper.isNotBlank("" + userBillMap.get("carryoverFlow"))) {

                                Cache.FLOW_CARRYOVER = (String) userBillMap.get("carryoverFlow");//溢出流量
                            } else {

                                Cache.FLOW_CARRYOVER = "0";
                            }
                            if (StringHelper.isNotBlank("" + userBillMap.get("remainingFare"))) {

                                Cache.BILL_CURRENT = (String) userBillMap.get("remainingFare");//当前话费
                            } else {
                                Cache.BILL_CURRENT = "0";
                            }
                            if (StringHelper.isNotBlank("" + userBillMap.get("totalFare"))) {

                                Cache.BILL_RESIDUAL = (String) userBillMap.get("totalFare");//账单余额
                            } else {
                                Cache.BILL_RESIDUAL = "0";
                            }
                            if (StringHelper.isNotBlank("" + userBillMap.get("userJifenAmount"))) {
                                Cache.INTEGRAL = (String) userBillMap.get("userJifenAmount");//积分余额
                            } else {
                                Cache.INTEGRAL = "0";
                            }
                            updateUserBillInfo();
                        } else {
                            loadingLock = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingLock = false;
                    } finally {

                        // Runs on success, failure and exception alike, so a waiting spinner
                        // always stops.
                        if (isRefresh) {
                            scroll.finishRefresh();
                            isRefresh = false;
                        }
                    }
                    break;
                case 1://失败

                    showToast("获取流量话费信息失败，请稍后再试");
                    if (isRefresh) {
                        scroll.finishRefresh();
                        isRefresh = false;
                    }
                    // Redraws the last Cache values. The animation that follows is what frees
                    // loadingLock on this path.
                    updateUserBillInfo();
                    break;
                case 2://出账期

                    showToast("尊敬的用户，每月1-3日为账单出账期，话费易查暂时无法查询您的套餐信息，请在3日出账结束后进行查询！", 4000);
                    if (isRefresh) {
                        scroll.finishRefresh();
                        isRefresh = false;
                    }
                    // The total is zeroed and every field shows dashes. The target of 0 ends the
                    // animation on its first tick, which frees the lock.
                    Cache.FLOW_RESIDUAL = "0";
                    updateUserBillInfoErr();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 获取用户流量账单数据
     */
    private void getUserBillInfo() {

        // The network check comes before the lock, so an offline tap never takes the lock.
        if (!NetworkHelper.isConnected(getActivity())) {
            showToast("请检查网络连接~~");
            return;
        }
        // Only one fetch may run at a time. The lock is set here and released when the progress
        // animation ends, when the reply is no success or can't be read, or when
        // updateUserBillInfo or updateUserBillInfoErr throws.
        if (loadingLock) {
            return;
        }
        loadingLock = true;
        // Runs off the main thread, so the network call doesn't block the screen. The message is
        // obtained from getFlowHandler, so sendMessage delivers it there.
        new Thread() {
            @Override
            public void run() {

                Message msg = getFlowHandler.obtainMessage();
                try {
                    // Checked first, so on days 1 to 3 neither the stored-time path nor the
                    // network is tried.
                    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 4) {
                        isRefresh = true;
                        msg.what = 2;
                    } else if (Cache.USER_INFO_UPDATE_TIME != null && TimeHelper.getDateMinune(Cache.USER_INFO_UPDATE_TIME, TimeHelper.getCurrentTime()) < 6) {
                        msg.what = 0;
                    } else {
                        userBillMap = sysClient.getUserBillInfo(Cache.USER_ID, Cache.USER_MDN);
                        msg.what = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the time check or the client becomes a failure message,
                    // so the handler still runs and the spinner still stops.
                    msg.what = 1;
                }
                getFlowHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 账单信息不可查询时更新界面
     */
    private void updateUserBillInfoErr() {

        // Shows dashes with M units for every value. Setting the target to 0 keeps the ring empty.
        try {
            billNumTv.setText("--");
            pressionNum = 0;
            usedFlowNumTV.setText("--");
            usedFlowunitTV.setText("M");
            currentFlowNumTV.setText("--");
            currentFlowUnitTv.setText("M");
            direFlowNumTV.setText("--");
            direFlowUnitTV.setText("M");

            circleProgress.setProgress(0);

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            // Uses the same tick timing, colour bands and lock release as updateUserBillInfo. With
            // a target of 0 it stops on the tick at 800 ms.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (circleProgress.getProgress() >= pressionNum) {

                                    if (timer != null) {

                                        timer.cancel();
                                    }
                                    loadingLock = false;
                                    return;
                                } else {

                                    circleProgress.setProgress(circleProgress.getProgress() + 1);

                                    if (circleProgress.getProgress() >= 100) {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_red);
                                        circleProgress.setFinishedColor(0xFFFE4536);

                                    } else if (circleProgress.getProgress() >= 80) {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_orange);
                                        circleProgress.setFinishedColor(0xFFFD9E34);
                                    } else {

                                        progressInfoRL.setBackgroundResource(R.drawable.circle_progress_bg_green);
                                        circleProgress.setFinishedColor(0xFF4ED132);
                                    }
                                }
                            }
                        });
                    } else {

                        timer.cancel();
                    }
                }
            }, 800, 50);
        } catch (Exception e) {
            e.printStackTrace();
            loadingLock = false;
        }
    }

    /**
     * 处理用户签到请求结果
     */

    Handler signHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    // A reply other than "0000" leaves every value unchanged and shows nothing.
                    if (signMap.get("resCode") != null && signMap.get("resCode").equals("0000")) {//成功

                        showToast("签到成功!");
                        signRl.setBackgroundResource(R.drawable.btn_gray);
                        signTextTV.setText("已签到");
                        Cache.SIGN_FLAG = "1";
                        // New points go into Cache and into the saved JSON. Both getUserInfo and
                        // the recent-update fetch path, which reuses userBillMap, then show the
                        // updated points.
                        Cache.INTEGRAL = "" + signMap.get("userJifenAmount");
                        Map<String, Object> userInfo = getInitParams();
                        if (userInfo != null && userInfo.get("user_bill_info") != null) {
                            userBillMap = JSONUtil.readJsonMapObject((String) userInfo.get("user_bill_info"));
                            userBillMap.put("userJifenAmount", signMap.get("userJifenAmount"));
                            userInfo.put("user_bill_info", JSONUtil.writeMapJSON(userBillMap));
                            savaInitParams(userInfo);
                        }
                        if (Cache.USER_MDN != null && !Cache.USER_MDN.equals("")) {
                            // Requests a fresh bill. If a fetch or its animation still holds the
                            // lock, getUserBillInfo returns without doing anything.
                            getUserBillInfo();
                        }
                    }

                    break;
                case 1://失败

                    showToast("签到失败，请检查网络");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 用户签到
     */
    private void setSignLog() {

        // Sends the sign-in request off the main thread. The reply is stored in signMap before the
        // message is sent, so signHandler reads the completed map.
        new Thread() {
            @Override
            public void run() {

                Message msg = signHandler.obtainMessage();

                try {
                    signMap = sysClient.setSignLog();
                    msg.what = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = 1;
                }
                signHandler.sendMessage(msg);
            }
        }.start();
    }
}
