/*
 * A single shared instance keeps per-platform advertising data in concurrent maps, along with one
 * custom-properties object that is replaced as a whole.
 */
package tv.belsario.utils.model.session.app;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * What the app tells the SDK about its session: per platform its ad tracking limit and advertising
 * ID (null until set), and its custom properties.
 */
public class AppSessionModel {

    private static final AppSessionModel sInstance = new AppSessionModel();

    private final ConcurrentHashMap<String, String> mLimitAdTracking = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mDeviceIDFA = new ConcurrentHashMap<>();
    /**
     * It starts as an empty object, so the getter returns non-null until null is set.
     */
    private volatile JSONObject mCustomProperties = new JSONObject();

    public static AppSessionModel getInstance() {
        return sInstance;
    }

    public String getLimitAdTracking(String platform) {
        return mLimitAdTracking.get(platform);
    }

    public String getDeviceIDFA(String platform) {
        return mDeviceIDFA.get(platform);
    }

    public JSONObject getCustomProperties() {
        return mCustomProperties;
    }

    /**
     * The limit flag is always stored as "true" or "false"; for example, ("android", null, true)
     * removes the ID and stores "true".
     */
    public void setAdvertisingInfo(String platform, String idfa, boolean limitAdTracking) {
        if (null != idfa) {
            mDeviceIDFA.put(platform, idfa);
        } else {
            // The entry is removed because ConcurrentHashMap rejects null values, so getDeviceIDFA
            // returns null again.
            mDeviceIDFA.remove(platform);
        }
        mLimitAdTracking.put(platform, String.valueOf(limitAdTracking));
    }

    public void setCustomProperties(JSONObject customProperties) {
        // The getter hands out this same object, not a copy.
        mCustomProperties = customProperties;
    }
}
