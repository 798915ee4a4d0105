package com.common.pay;

import com.common.common.utils.AnalyticsEventUtils;

import java.util.HashMap;

/** The pay module's events, sent through the analytics layer. */
public class PayStatisticUtil {
    public static void payPerformanceEvent(HashMap<String, Object> params) {
        AnalyticsEventUtils.trackParamsEvent("pay_performance", params);
    }
}
