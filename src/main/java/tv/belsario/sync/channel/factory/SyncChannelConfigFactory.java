/*
 * Builds SyncChannelConfig objects and enriches them with device data. The static create methods
 * build a JSON object with a "type" and an optional "options" object and pass it to
 * SyncChannelConfig.deserialize. getEnrichedSyncChannelConfig edits a config in place: it replaces
 * ':'-separated tokens of the "id" option with provider values and turns the result into the
 * channel id through ConfigManager. For web socket configs it then fills the "wsURL" placeholders
 * using that new id. Dual configs keep their sub-configs in a "channels" option.
 */
package tv.belsario.sync.channel.factory;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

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

    // Known keys of the enrichment data
    public static final String EXT_IP           = "ext_ip";
    public static final String INT_IP           = "int_ip";
    public static final String SERIAL_NUMBER    = "serial_number";
    public static final String FRIENDLY_NAME    = "friendly_name";
    public static final String DEVICE_ID        = "device_id";
    public static final String SESSION_ID       = "session_id";
    public static final String APP_ID           = "app_id";
    public static final String DEVICE_TYPE      = "device_type";

    // Placeholders replaced in the web socket URL
    public static final String WS_BASE_URL_PLACEHOLDER = "<ws_base_url>";
    public static final String CHANNEL_ID_PLACEHOLDER = "<channel_id>";

    // Channel related config
    public static final String GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE =
            "urn:x-cast:tv.belsario.sync";

    /**
     * The map from getData is looked up by each id token and by the APP_ID, DEVICE_TYPE and
     * WS_BASE_URL_PLACEHOLDER keys.
     */
    public interface ChannelConfigDataProvider {
        @NonNull HashMap<String,String> getData();
    }

    public static SyncChannelConfig createPubnubChannelConfig(String pubNubId) {
        HashMap<String,String> options = new HashMap<>();
        options.put("id", pubNubId);
        return createChannelConfig("pubnub", options);
    }

    public static SyncChannelConfig createSenderTestChannelConfig(String pubNubId) {
        HashMap<String,String> options = new HashMap<>();
        options.put("id", pubNubId);
        return createChannelConfig("sender_test", options);
    }

    @VisibleForTesting
    public static SyncChannelConfig createSamsungWebSocketChannelConfig(
            @NonNull String pubNubId,
            @NonNull String wsURL) {
        HashMap<String,String> options = new HashMap<>();
        options.put("id", pubNubId);
        options.put("wsURL", wsURL);
        return createChannelConfig("samsung_websocket", options);
    }

    public static SyncChannelConfig createGoogleCastChannelConfig() {
        SyncChannelConfig channelConfig = createChannelConfig("google_cast",
                null);
        // Google Cast configs carry no options, and the fixed namespace becomes their channel id.
        // Enrichment leaves them untouched because no case handles their type.
        channelConfig.setChannelId(GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE);
        return channelConfig;
    }

    public static SyncChannelConfig createGoogleTVCastChannelConfig() {
        // Only TVSyncChannelFactory builds a channel for "google_cast_tv". SyncChannelFactory
        // treats this type as unknown and creates a PubnubChannel.
        SyncChannelConfig channelConfig = createChannelConfig("google_cast_tv",
                null);
        channelConfig.setChannelId(GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE);
        return channelConfig;
    }

    private static SyncChannelConfig createChannelConfig(
            String type, @Nullable HashMap<String,String> options) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // With null options, no "options" key is written.
            if (options != null) {
                JSONObject optionsJsonObj = new JSONObject();
                Set<String> keys = options.keySet();
                for (String key : keys) {
                    optionsJsonObj.put(key, options.get(key));
                }
                jsonObject.put("options", optionsJsonObj);
            }
        } catch (Exception e) {
        }
        return SyncChannelConfig.deserialize(jsonObject);
    }

    public SyncChannelConfig getEnrichedSyncChannelConfig (
            SyncChannelConfig syncChannelConfig,
            @NonNull ChannelConfigDataProvider dataProvider) {
        // The same object is mutated and returned. A null channel type, or an unhandled type such
        // as "google_cast", leaves it unchanged.
        String channelType = syncChannelConfig.getChannelType();
        if (null != channelType) {
            switch (channelType) {
                case "samsung_websocket":
                    enrichSamsungWebSocketChannelConfig(syncChannelConfig, dataProvider.getData());
                    break;
                case "pubnub":
                case "sender_test":
                    enrichSyncChannelConfig(syncChannelConfig, dataProvider.getData());
                    break;
                case "dual_preferred":
                case "dual_redundant":
                    // The parent id is cleared and only the sub-configs are enriched.
                    // getDualChannelsConfig returns the list stored in the options itself, so
                    // these edits land in the parent's sub-configs, and getData() is called once
                    // per sub-config.
                    syncChannelConfig.setChannelId("");
                    List<SyncChannelConfig> channelsConfig = getDualChannelsConfig(syncChannelConfig);
                    if (channelsConfig != null) {
                        for (SyncChannelConfig channelConfig : channelsConfig) {
                            // Sub-configs go through enrichSyncChannelConfig only, so a nested
                            // "samsung_websocket" config gets a new channel id, but its "wsURL" is
                            // not rewritten.
                            enrichSyncChannelConfig(channelConfig, dataProvider.getData());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return syncChannelConfig;

    }

    private void enrichSamsungWebSocketChannelConfig (@NonNull SyncChannelConfig channelConfig,
                                                      HashMap<String, String> dataMap) {
        // The channel id must be set first, because the URL enrichment puts getChannelId() in
        // place of the channel id placeholder.
        enrichSyncChannelConfig(channelConfig, dataMap);

        enrichAndUpdateWSUrl(channelConfig, dataMap);
    }

    private void enrichSyncChannelConfig (@NonNull SyncChannelConfig channelConfig,
                                          HashMap<String, String> dataMap) {
        String channelType = channelConfig.getChannelType();
        // Type matching here ignores case, unlike the exact switch in
        // getEnrichedSyncChannelConfig. Any other type keeps its channel id.
        if (channelType.equalsIgnoreCase("pubnub") ||
                channelType.equalsIgnoreCase("samsung_websocket") ||
                channelType.equalsIgnoreCase("sender_test"))
        {
            setChannelId(channelConfig, getEnrichedPubnubId(channelConfig, dataMap), dataMap);
        }
    }

    private void enrichAndUpdateWSUrl(SyncChannelConfig channelConfig,
                                             HashMap<String, String> dataMap) {
        ConcurrentHashMap<String, Object> options = channelConfig.getOptions();
        if (null != options && options.containsKey("wsURL")) {
            String wsUrl = (String) options.get("wsURL");
            String enrichedWSUrl = enrichWSURL(wsUrl, dataMap, channelConfig.getChannelId());
            options.put("wsURL", enrichedWSUrl);
        }
    }

    private String enrichWSURL(String wsURL, HashMap<String, String> dataMap, String channelID) {
        Logger.i(LOG_TAG, "enrichWSURL wsURL = " + wsURL + " channelID = " + channelID);
        String enrichedWSURL = "";
        // A null or empty map, or a missing or empty base URL value, yields "", which
        // SyncChannelFactory then treats as invalid and answers with a PubnubChannel. For example,
        // "<ws_base_url>/sync/<channel_id>" with base value "B" and channel id "abc" becomes
        // "B/sync/abc".
        if (dataMap != null && dataMap.size() > 0) {
            String wsBaseURLValue = dataMap.get(WS_BASE_URL_PLACEHOLDER);
            if (TextUtils.isEmpty(wsBaseURLValue)) return "";
            enrichedWSURL = wsURL.replace(WS_BASE_URL_PLACEHOLDER, wsBaseURLValue);
            enrichedWSURL = enrichedWSURL.replace(CHANNEL_ID_PLACEHOLDER, channelID);
        }
        Logger.d(LOG_TAG, "wsURL:" + wsURL + "\n enrichedWSURL:" + enrichedWSURL);
        return enrichedWSURL;
    }

    String getEnrichedPubnubId(SyncChannelConfig pubnubSyncChannelConfig, HashMap<String, String> dataMap) {
        String pubnubId = "";

        ConcurrentHashMap<String, Object> options = pubnubSyncChannelConfig.getOptions();
        // A config without an "id" option enriches the empty string.
        if (options != null && options.containsKey("id")) {
            pubnubId = (String) options.get("id");
        }

        return enrichPubnubId(pubnubId, dataMap);
    }

    private String enrichPubnubId(String id, HashMap<String, String> dataMap) {
        Logger.i(LOG_TAG, "enrichPubnubId");
        String enrichedId = "";
        // A null or empty map yields "" rather than the unenriched id.
        if (dataMap != null && dataMap.size() > 0) {
            // Tokens that have a map value are replaced and the others are kept, then rejoined
            // with ':'. With app_id mapped to "A" and device_id to "D", "app_id:device_id:x"
            // becomes "A:D:x". split drops trailing empty tokens, so "a:b:" gives the same result
            // as "a:b".
            String[] tokens = id.split(":");
            for (String token : tokens) {
                // The separator is added only once the result is non-empty, so a first token that
                // maps to "" is not followed by ':'.
                if (enrichedId.length() > 0) {
                    enrichedId += ":";
                }

                String enrichedValue = dataMap.get(token);
                enrichedId += enrichedValue != null ? enrichedValue : token;
            }
            Logger.d(LOG_TAG, "dataMap:" + dataMap.toString());
        }

        Logger.d(LOG_TAG, "id:" + id + "\n enrichedId:" + enrichedId);
        return enrichedId;
    }

    private void setChannelId(SyncChannelConfig channelConfig, String enrichedId,
                                           HashMap<String, String> dataMap) {
        // A null map leaves the channel id as it was. A missing APP_ID or DEVICE_TYPE entry is
        // passed to ConfigManager as "".
        if (null != dataMap) {
            String appId = (dataMap.containsKey(SyncChannelConfigFactory.APP_ID)) ? dataMap.get(SyncChannelConfigFactory.APP_ID) : "";
            String deviceType = (dataMap.containsKey(SyncChannelConfigFactory.DEVICE_TYPE)) ? dataMap.get(SyncChannelConfigFactory.DEVICE_TYPE) : "";
            String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(
                    appId, deviceType, enrichedId);
            channelConfig.setChannelId(channelId);
            Logger.d(LOG_TAG, "channelId:" + channelId);
        }
    }

    public static List<SyncChannelConfig> getDualChannelsConfig(SyncChannelConfig syncChannelConfig) {
        ConcurrentHashMap<String, Object> options = syncChannelConfig.getOptions();
        // The stored value is cast to ArrayList and returned as it is, not copied. Null options or
        // a missing key give a new empty list, so the result is never null.
        if (options != null && options.containsKey("channels")) {
            return (ArrayList<SyncChannelConfig>) options.get("channels");
        }
        return new ArrayList<>();
    }
}
