/*
 * Builds SyncChannelConfig objects by assembling a JSON object with a type and optional options,
 * then passing it to SyncChannelConfig.deserialize. Later it rewrites the channel id of pubnub and
 * sender_test configs using a map from a ChannelConfigDataProvider. Enrichment splits the
 * configured "id" option on colons and replaces each token that is a key in the map. It then
 * hashes the result with the app id and device type through ConfigManager. For dual_preferred and
 * dual_redundant configs, each nested config under the "channels" option is enriched in turn, with
 * getData called once per nested config.
 */
package tv.belsario.sync.channel.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.utils.Logger;

public class SyncChannelConfigFactory {
    private static String LOG_TAG = SyncChannelConfigFactory.class.getSimpleName();

    /** Data keys for pubnub */
    public static final String EXT_IP = "ext_ip";
    public static final String INT_IP = "int_ip";

    public static final String SERIAL_NUMBER = "serial_number";
    public static final String FRIENDLY_NAME = "friendly_name";


    public static final String DEVICE_ID = "device_id";

    public static final String SESSION_ID = "session_id";
    /**
     * APP_ID and DEVICE_TYPE are read by setChannelId to feed the hash; a missing key becomes an
     * empty string there.
     */
    public static final String APP_ID = "app_id";
    public static final String DEVICE_TYPE = "device_type";

    /**
     * Google cast custom channel constants
     */
    public static final String GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE = "urn:x-cast:tv.belsario.sync";

    /**
     * Stores the given id as the "id" option of a pubnub config; the id stays raw until
     * getEnrichedSyncChannelConfig runs.
     */
    public static SyncChannelConfig createPubnubChannelConfig(String pubnubConfigId) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("id", pubnubConfigId);
        return createChannelConfig("pubnub", options);
    }

    /**
     * Same shape as the pubnub config but typed sender_test, which SyncChannelFactory wraps with
     * the tester check instead of the sender check.
     */
    public static SyncChannelConfig createSenderTestChannelConfig(String pubnubConfigId) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("id", pubnubConfigId);
        return createChannelConfig("sender_test", options);
    }

    /**
     * A google_cast config carries no options and skips enrichment; its channel id is set straight
     * to the cast namespace.
     */
    public static SyncChannelConfig createGoogleCastChannelConfig() {
        SyncChannelConfig channelConfig = createChannelConfig("google_cast", null);
        channelConfig.setChannelId(GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE);
        return channelConfig;
    }

    private static SyncChannelConfig createChannelConfig(String channelType, @Nullable HashMap<String, String> options) {
        JSONObject jsonObject = new JSONObject();
        // An exception while filling the JSON is caught and ignored, and deserialize still runs on
        // whatever keys were set before it.
        try {
            jsonObject.put("type", channelType);
            // A null options map yields a config holding only "type".
            if (options != null) {
                JSONObject optionsJsonObj = new JSONObject();
                Set<String> keys = options.keySet();
                for (String key :
                        keys) {
                    optionsJsonObj.put(key, options.get(key));
                }
                jsonObject.put("options", optionsJsonObj);
            }
        } catch (Exception e) {

        }
        return SyncChannelConfig.deserialize(jsonObject);
    }

    /**
     * Mutates and returns the same config object. For pubnub or sender_test, the id is enriched
     * and hashed into the channel id. For the dual types, the outer id becomes "" and each nested
     * config is enriched. Any other type, or a null type, comes back unchanged.
     */
    public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig, @NonNull ChannelConfigDataProvider dataProvider) {
        String channelType = syncChannelConfig.getChannelType();
        if (null != channelType) {
            switch (channelType) {
                case "pubnub":
                case "sender_test":
                    enrichSyncChannelConfig(syncChannelConfig, dataProvider.getData());
                    break;
                case "dual_preferred":
                case "dual_redundant":
                    // The outer dual config gets an empty id, so only its nested configs carry
                    // real channel ids.
                    syncChannelConfig.setChannelId("");
                    List<SyncChannelConfig> channelsConfig = SyncChannelConfigFactory.getDualChannelsConfig(syncChannelConfig);
                    if (channelsConfig != null) {
                        for (SyncChannelConfig channelConfig : channelsConfig) {
                            enrichSyncChannelConfig(channelConfig, dataProvider.getData());
                        }
                    }
                default:
                    break;
            }
        }
        return syncChannelConfig;
    }

    private void enrichSyncChannelConfig(@NonNull SyncChannelConfig channelConfig, HashMap<String, String> dataMap) {
        String channelType = channelConfig.getChannelType();
        // Only pubnub and sender_test are enriched, compared case-insensitively; nested configs of
        // other types keep their id.
        if (channelType.equalsIgnoreCase("pubnub") || channelType.equalsIgnoreCase("sender_test")) {
            setChannelId(channelConfig, getEnrichedPubnubId(channelConfig, dataMap), dataMap);
        }
    }

    /**
     * Reads the "id" option, defaulting to "" when options or the key is missing, and hands it to
     * enrichPubnubId.
     */
    String getEnrichedPubnubId(SyncChannelConfig pubnubSyncChannelConfig, HashMap<String, String> dataMap) {
        String pubnubId = "";


        ConcurrentHashMap<String, Object> options = pubnubSyncChannelConfig.getOptions();
        if (options != null && options.containsKey("id")) {
            pubnubId = (String) options.get("id");
        }

        return enrichPubnubId(pubnubId, dataMap);

    }


    private String enrichPubnubId(String id, HashMap<String, String> dataMap) {
        Logger.i(LOG_TAG, "enrichPubnubId");
        // A null or empty dataMap returns "" rather than the original id.
        String enrichedId = "";
        if(null != dataMap) {
            if (dataMap.size() > 0) {
                // Example: id "app:serial_number" with a map holding serial_number -> "X1" gives
                // "app:X1"; tokens not found in the map are kept as written.
                String tokens[] = id.split(":");
                for (String token : tokens) {
                    // The separator goes before every token except the first, so token order and
                    // count are preserved.
                    if (enrichedId.length() > 0) {
                        enrichedId += ":";
                    }
                    String enrichedValue = dataMap.get(token);
                    enrichedId += (null != enrichedValue) ? enrichedValue : token;
                }
                Logger.d(LOG_TAG, "dataMap:" + dataMap.toString());
            }
        }
        Logger.d(LOG_TAG, "id:" + id + "\n enrichedId:" + enrichedId);
        return enrichedId;
    }



    /**
     * Without a data map the config keeps its previous channel id; otherwise the id becomes
     * ConfigManager's hash of app id, device type and enriched id.
     */
    private void setChannelId(SyncChannelConfig channelConfig, String enrichedId, HashMap<String, String> dataMap) {
        if(null != dataMap) {
            String appId = dataMap.containsKey(APP_ID) ? dataMap.get(APP_ID) : "";
            String deviceType = dataMap.containsKey(DEVICE_TYPE) ? dataMap.get(DEVICE_TYPE) : "";
            String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType, enrichedId);
            channelConfig.setChannelId(channelId);
            Logger.d(LOG_TAG, "channelId:" + channelId);
        }
    }

    /**
     * Returns the list stored under the "channels" option, cast to an ArrayList of configs, or a
     * new empty list when that option is absent.
     */
    public static List<SyncChannelConfig> getDualChannelsConfig(SyncChannelConfig syncChannelConfig) {
        ConcurrentHashMap<String, Object> options  = syncChannelConfig.getOptions();
        if (options != null && options.containsKey("channels")) {
            return (ArrayList<SyncChannelConfig>) options.get("channels");
        }
        return new ArrayList<>();
    }

    /**
     * Supplies the token replacement map used by enrichment; getData is called once for each
     * config being enriched.
     */
    public interface ChannelConfigDataProvider {
        @NonNull
        HashMap<String, String> getData();
    }
}
