package tv.belsario.sync;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;

/**
 * The identity an app sets up before it uses the library: a phone app here.
 */
public class TestIdentity {
    public static final String APP_ID = "app-test";
    public static final String DEVICE_ID = "android-0001";
    public static final String SENDER_TYPE = "mobile";

    public static void setUp() {
        ConfigManager.getInstance().configure(APP_ID, DEVICE_ID, new ChannelConfig("pub-test", "sub-test", ""));
        IDUtils.setIdentity("android", SENDER_TYPE, "phone");
    }
}
