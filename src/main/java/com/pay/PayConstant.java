package com.pay;

/** This build's pay constants, read by name through ConstantReader. */
public class PayConstant {
    public static String HUAWEI_APP_ID = "";
}
