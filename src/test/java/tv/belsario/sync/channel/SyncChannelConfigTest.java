/*
 * Checks how SyncChannelConfigFactory fills in channel configs from device data. Placeholders such
 * as app_id and device_id in a channel ID are replaced by values from a data provider. The result
 * is hashed with the app ID and device type into a 32-character hex ID. Samsung configs also get a
 * wsURL built from the base URL and that hashed ID, and a dual config has its children filled in.
 */
package tv.belsario.sync.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;

@RunWith(RobolectricTestRunner.class)
public class SyncChannelConfigTest {

    private final SyncChannelConfigFactory factory = new SyncChannelConfigFactory();

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    /**
     * Pairs the arguments into a map, key then value; an odd count would read past the end of the
     * array. The provider returns the same map on each call.
     */
    private static SyncChannelConfigFactory.ChannelConfigDataProvider data(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return () -> map;
    }

    @Test
    public void enrichesPubnubSamsungAndDualConfigs() throws Exception {
        SyncChannelConfigFactory.ChannelConfigDataProvider data = data(SyncChannelConfigFactory.APP_ID, "app-1",
                SyncChannelConfigFactory.DEVICE_TYPE, "android_tv", SyncChannelConfigFactory.DEVICE_ID, "tv-42",
                SyncChannelConfigFactory.WS_BASE_URL_PLACEHOLDER, "ws://tv:8001/api/v2/channels");

        // A freshly created pubnub config still holds the raw template as its ID.
        SyncChannelConfig pubnub = SyncChannelConfigFactory.createPubnubChannelConfig("app_id:device_id");
        assertEquals("pubnub", pubnub.getChannelType());
        assertEquals("app_id:device_id", pubnub.getChannelId());
        // Enrichment changes the config in place and returns the same object.
        assertSame(pubnub, factory.getEnrichedSyncChannelConfig(pubnub, data));
        // "app_id:device_id" becomes "app-1:tv-42", which is hashed together with the app ID and
        // the device type.
        String expected = ConfigManager.getInstance().getChannelIDWithMD5Hash("app-1", "android_tv", "app-1:tv-42");
        assertEquals(expected, pubnub.getChannelId());
        assertTrue(expected.matches("[0-9a-f]{32}"));

        SyncChannelConfig samsung = factory.getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("app_id:device_id", "<ws_base_url>/<channel_id>"), data);
        assertEquals(expected, samsung.getChannelId());
        // "<ws_base_url>/<channel_id>" becomes the base URL, a slash and the hashed ID.
        assertEquals("ws://tv:8001/api/v2/channels/" + expected, samsung.getOptions().get("wsURL"));

        SyncChannelConfig dual = SyncChannelConfig.deserialize(new JSONObject("{\"type\":\"dual_preferred\",\"options\":{\"id\":\"dual\",\"channels\":["
                + "{\"type\":\"pubnub\",\"options\":{\"id\":\"app_id:device_id\"}},"
                + "{\"type\":\"sender_test\",\"options\":{\"id\":\"device_id:test\"}}]}}"));
        factory.getEnrichedSyncChannelConfig(dual, data);
        // The dual's own channel ID reads "" afterwards. Each child is enriched like a standalone
        // config: the pubnub child gets the same hash, and "device_id:test" becomes "tv-42:test"
        // before hashing.
        assertEquals("", dual.getChannelId());
        List<SyncChannelConfig> children = SyncChannelConfigFactory.getDualChannelsConfig(dual);
        assertEquals(2, children.size());
        assertEquals(expected, children.get(0).getChannelId());
        assertEquals("sender_test", children.get(1).getChannelType());
        assertEquals(ConfigManager.getInstance().getChannelIDWithMD5Hash("app-1", "android_tv", "tv-42:test"),
                children.get(1).getChannelId());
    }

    @Test
    public void enrichmentRules() {
        // Two devices with the same inputs meet on one channel, other inputs on another
        ConfigManager configManager = ConfigManager.getInstance();
        // The hash is deterministic, so equal inputs give equal IDs and changing one input changes
        // the ID.
        assertEquals(configManager.getChannelIDWithMD5Hash("a", "b", "c"), configManager.getChannelIDWithMD5Hash("a", "b", "c"));
        assertNotEquals(configManager.getChannelIDWithMD5Hash("a", "b", "c"), configManager.getChannelIDWithMD5Hash("a", "b", "d"));

        // An empty data map enriches the id to "" and leaves the URL empty
        SyncChannelConfig samsung = factory.getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("id", "<ws_base_url>/<channel_id>"), data());
        assertEquals(configManager.getChannelIDWithMD5Hash("", "", ""), samsung.getChannelId());
        assertEquals("", samsung.getOptions().get("wsURL"));

        // Without a base URL the ws URL is emptied; unknown tokens stay as they are
        SyncChannelConfig noBase = factory.getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("x:app_id", "<ws_base_url>/<channel_id>"),
                data(SyncChannelConfigFactory.APP_ID, "a"));
        // Only app_id is known, so the hash takes "a", an empty device type and "x:a".
        assertEquals(configManager.getChannelIDWithMD5Hash("a", "", "x:a"), noBase.getChannelId());
        assertEquals("", noBase.getOptions().get("wsURL"));

        // Cast configs keep their namespace as channel id, and are not enriched
        SyncChannelConfig cast = factory.getEnrichedSyncChannelConfig(SyncChannelConfigFactory.createGoogleCastChannelConfig(),
                data(SyncChannelConfigFactory.APP_ID, "a"));
        assertEquals(SyncChannelConfigFactory.GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE, cast.getChannelId());
        assertEquals("google_cast_tv", SyncChannelConfigFactory.createGoogleTVCastChannelConfig().getChannelType());
        assertEquals("sender_test", SyncChannelConfigFactory.createSenderTestChannelConfig("t").getChannelType());
        // getDualChannelsConfig returns an empty list for a config that is not dual.
        assertTrue(SyncChannelConfigFactory.getDualChannelsConfig(cast).isEmpty());
    }
}
