package app.onlineconfig;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.ProcessInfoUtils;

import java.util.HashMap;
import java.util.Map;

/** The sync request's params: who asks (package, version, channel, device, app key) and the hash of the params it holds. */
class ParamProvider {
    private Map<String, Object> base;

    Map<String, Object> buildParams(Context context, String hash) {
        if (base == null) {
            base = new HashMap<>();
            base.put("pkg", context.getPackageName());
            base.put("appVer", ProcessInfoUtils.getInstance().getMetaData(context));
            base.put("channel", ChannelUtil.getInstance().getChannel());
            base.put("deviceId", DevicesUtils.getDeviceId());
            base.put("appKey", AppIdentityUtils.getAppKey(context));
        }
        Map<String, Object> params = new HashMap<>(base);
        if (!TextUtils.isEmpty(hash)) {
            params.put("hash", hash);
        }
        return params;
    }

    /** Forgets the values read, so that the next request reads them again. */
    void reset() {
        base = null;
    }
}
