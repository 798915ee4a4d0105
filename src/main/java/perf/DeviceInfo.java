/*
 * Collects the config's device id and SDK version, together with the OS version, model and brand
 * from Build, into one field map.
 */
package perf;

import android.os.Build;

import com.common.apm.option.OptionConfig;

import java.util.HashMap;
import java.util.Map;

/** The device fields of every APM event. */
public class DeviceInfo {
    private final Map<String, Object> fields = new HashMap<>();

    public static DeviceInfo create(OptionConfig config) {
        DeviceInfo info = new DeviceInfo();
        info.fields.put("device_id", config.getDeviceId());
        info.fields.put("sdk_version", config.getSDKVersion());
        info.fields.put("os_version", Build.VERSION.RELEASE);
        info.fields.put("device_model", Build.MODEL);
        info.fields.put("device_brand", Build.BRAND);
        return info;
    }

    public Map<String, Object> toMap() {
        // The live map is returned, so callers that add to it change this instance.
        return fields;
    }
}
