/*
 * Static channel tables: two arrays match app-store package names to short channel keywords by
 * position, and two more arrays list channel names in groups. Two mutable static fields hold the
 * default app type and the default debug flag.
 */
package com.common.common;

/**
 * Every member is static, so callers read the tables without an instance. The two default fields
 * are not final and can be reassigned at runtime, and the final arrays still allow their elements
 * to be overwritten. appStorePackages and channelKeywords each have 32 entries, and entry i of one
 * pairs with entry i of the other; the first package pairs with "ali". Any insertion or removal
 * must therefore happen in both arrays at the same index, or every later pairing shifts.
 */
public class ChannelConfig {

    /**
     * 默认应用类型
     */
    public static AppType defaultAppType = AppType.C_GAME_APP;

    /**
     * 默认为false
     */
    public static boolean defaultDebugMode = false;

    /**
     * 应用商店包名列表
     */
    public static final String[] appStorePackages = {
            "app.aligame.cn",             //阿里
            "cn.goapk.market",            //安智
            "com.baidu.appsearch",        //百度
            "com.aspire.mm",              //移动
            "com.egame",                  //电信
            "com.infinit.wostore.ui",     //联通
            "com.gionee.aora.market",     //金立
            "com.android.vending",        //谷歌
            "com.hiapk.marketpho",        //安卓
            "com.huawei.appmarket",       //华为
            "com.qiyi.video",             //爱奇艺
            "com.lenovo.leos.appstore",   //联想
            "com.letv.app.appstore",      //乐视
            "com.market2345",             //2345
            "com.qihoo.appstore",         //360
            "com.m4399.gamecenter",       //4399
            "com.meizu.store",            //魅族
            "com.mumayi.market.ui",       //木蚂蚁
            "cn.ninegame.gamemanager.yz", //九游
            "com.oppo.market",            //OPPO
            "com.sec.android.app.samsungapps", //三星
            "com.sogou.androidtool",      //搜狗
            "com.tencent.android.qqdownloader", //腾讯
            "com.bbk.appstore",           //VIVO
            "com.wandoujia.phoenix2",     //豌豆荚
            "com.xiaomi.market",          //小米
            "com.yingyonghui.market",     //应用汇
            "com.joinme.maindaemon",      //中兴
            "com.amazon.venezia",         //亚马逊
            "com.xmcy.hykb",              //好游快爆
            "com.taptap",                 //Taptap
            "com.hihonor.appmarket",      //荣耀应用市场
    };

    /* 与应用商店包名按顺序对应的渠道关键字 */
    public static final String[] channelKeywords = {
            "ali",
            "anzhi",
            "baidu",
            "yidong",
            "tianyi",
            "liantong",
            "jinli",
            "google",
            "anzhuo",
            "huawei",
            "iqiyi",
            "lianxiang",
            "letv",
            "2345",
            "360",
            "4399",
            "meizu",
            "mumayi",
            "jiuyou",
            "oppo",
            "samsung",
            "sougou",
            "tencent",
            "vivo",
            "wandoujia",
            "xiaomi",
            "yingyonghui",
            "zte",
            "amazon",
            "hykb",
            "tap",
            "honor"
    };

    /* 渠道集合 */
    public static final String[] adChannelNames = {
            //普通
            "oppo",
            "vivo",
            "xiaomi",
            "360",
            "ali",
            "9you",
            "uc",
            "wandoujia",
            "youku",
            "meizu",
            "4399",
            "amazon",
            "bilibili",
            "honor",
            //腾讯
            "tencent",
            "gdt",
            "tencent_pay",

    };

    /**
     * Kept apart from adChannelNames, which contains none of these eight names, so a lookup that
     * checks adChannelNames alone never matches them.
     */
    public static final String[] huaweiChannelNames = {
            //华为
            "huawei",
            "huaweicar",
            "huaweicarbm",
            "huaweicy",
            "hwt",
            "hwdt",
            "hwpps",
            "huawei_foreign",
    };

}
