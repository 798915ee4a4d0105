package com.common.common;

/** The kind of app the common layer runs in; `name` is what UserAppHelper.getAppName() gives. */
public class AppType {
    public static final AppType SDK = new AppType("SDK");
    public static final AppType C_GAME_APP = new AppType("C_GAME_APP");
    public static final AppType U3D_GAME_APP = new AppType("U3D_GAME_APP");

    public final String name;

    private AppType(String name) {
        this.name = name;
    }
}
