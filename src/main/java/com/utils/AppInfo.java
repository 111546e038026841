/*
 * Holds the app identifier sent to the recharge server and the path suffixes that BillingUtil
 * appends to the order's pay URL for each request.
 */
package com.utils;

public class AppInfo {
    //应用包名
    public static final String PACKAGE_NAME = "com.happygame.enylz";
    //支付提交 /api/enylz/googlePay/paid
    public static final String PAY_PAID = "/api/enylz/googlePay/paid";
    //支付消耗 /api/enylz/googlePay/consumed
    public static final String PAY_CONSUMED = "/api/enylz/googlePay/consumed";
    //查看充值是否开启 /api/enylz/googlePay/checkPayState
    public static final String CHECKPAYSTATE = "/api/enylz/googlePay/checkPayState";

}
