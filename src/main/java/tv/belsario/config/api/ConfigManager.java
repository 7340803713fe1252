package tv.belsario.config.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's configuration: its app ID, this device's ID and the PubNub keys, set once by the app
 * through configure().
 */
public class ConfigManager {

    private static final ConfigManager sInstance = new ConfigManager();

    private volatile String mAppID;
    private volatile String mDeviceID;
    private volatile ChannelConfig mChannelConfig;

    public static ConfigManager getInstance() {
        return sInstance;
    }

    /**
     * @param deviceID this device's ID; it starts with the device type, e.g. "android_tv-..."
     */
    public void configure(String appID, String deviceID, ChannelConfig channelConfig) {
        mAppID = appID;
        mDeviceID = deviceID;
        mChannelConfig = channelConfig;
    }

    public String getAppID() {
        return mAppID;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public ChannelConfig getChannelConfig() {
        return mChannelConfig;
    }

    /**
     * The MD5 hex digest of the three values, so devices with the same values meet on one channel.
     */
    public String getChannelIDWithMD5Hash(String appId, String deviceType, String id) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appId + ":" + deviceType + ":" + id).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
