/*
 * Wraps two server endpoints, package details by id and a points-for-flow order, as calls to
 * SysClient.call, which returns the JSON answer as a Map.
 */
package com.bribetor.iflow.client.sys;

import java.io.IOException;
import java.util.Map;

/**
 * 流量包详情与积分兑换接口
 */
public class FlowClient {

    public Map<String, Object> getFlowPackageInfo(String id) throws IOException {
        return SysClient.call("package", "id", id);
    }

    public Map<String, Object> orderExchangeInfo(String type, String mdn, String userId, String flowPackageId) throws IOException {
        return SysClient.call("order", "type", type, "mdn", mdn, "userId", userId, "flowPackageId", flowPackageId);
    }
}
