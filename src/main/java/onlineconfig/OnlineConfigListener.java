package onlineconfig;

/** Told when the online params have been synced. */
public interface OnlineConfigListener {
    void onConfigSuccess();
}
