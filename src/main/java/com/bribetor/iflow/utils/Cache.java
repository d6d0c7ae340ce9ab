/*
 * Process-wide static fields shared by the screens and clients; all are public static, which lets
 * AppTest reset them reflectively before each test.
 */
package com.bribetor.iflow.utils;

import java.util.Map;

/**
 * 内存缓存：当前用户及其流量账单
 */
public class Cache {
    public static String USER_MDN;
    public static String USER_ID;
    public static String SIGN_FLAG;
    public static Map<String, Object> HotFlowInfo;
    public static String FLOW_RESIDUAL;
    public static String FLOW_USED;
    public static String FLOW_CARRYOVER;
    public static String BILL_CURRENT;
    public static String BILL_RESIDUAL;
    public static String INTEGRAL;
    /**
     * Written by SysClient.getUserBillInfo in TimeHelper's yyyy-MM-dd HH:mm:ss format.
     */
    public static String USER_INFO_UPDATE_TIME;
}
