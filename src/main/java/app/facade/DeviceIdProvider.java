/*
 * Supplies device identifiers: the platform device id, the wlan0 hardware address as text, or a
 * random UUID that is made once and kept in shared preferences across launches.
 */
package app.facade;

import com.common.common.UserAppHelper;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.SharedPreferencesUtil;

import java.net.NetworkInterface;
import java.util.UUID;

/** Device ids for analytics: the device id, the Wi-Fi MAC, or a random id kept for this install. */
public class DeviceIdProvider {
    public static String getDeviceId() {
        return DevicesUtils.getDeviceId();
    }

    public static String getMac() throws Exception {
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
        // No wlan0 interface, or no readable address, gives "" rather than an error.
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            // Each byte becomes two lowercase hex digits joined by colons; the formatter treats a
            // negative byte as unsigned, so (byte)0xBC gives "bc", not "ffffffbc".
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String getFallbackId() {
        String id = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), "fallback_device_id", "");
        // Empty means no id is stored yet; the new UUID is saved so that later calls return the
        // same one.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(), "fallback_device_id", id);
        }
        return id;
    }
}
