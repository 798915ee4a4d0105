package app.onlineconfig;

/** The outcome of one sync: whether it worked, and whether the server said the cached params still hold. */
class ConfigResult {
    final boolean success;
    final boolean cached;

    ConfigResult(boolean success, boolean cached) {
        this.success = success;
        this.cached = cached;
    }
}
