/*
 * deserialize builds a config from JSON. It takes the type from "type" and copies each non-null
 * option into a concurrent map. A "channels" array is replaced by a list of child configs, each
 * deserialized the same way. The channel ID starts as the "id" option and can be replaced with
 * setChannelId(). The keys come from ConfigManager for the whole process, not from the JSON.
 */
package tv.belsario.config.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A channel's type and options, read from {"type": t, "options": {...}}. The channel ID starts as
 * the "id" option; a dual type's "channels" option holds its children's configs.
 */
public class SyncChannelConfig {

    private String mChannelType;
    private String mChannelId;
    private final ConcurrentHashMap<String, Object> mOptions = new ConcurrentHashMap<>();

    public static SyncChannelConfig deserialize(JSONObject json) {
        SyncChannelConfig config = new SyncChannelConfig();
        // A missing "type" leaves the channel type null.
        config.mChannelType = json.optString("type", null);

        JSONObject options = json.optJSONObject("options");
        if (null != options) {
            Iterator<String> keys = options.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only a "channels" value that is an array becomes children; any other "channels"
                // value falls to the else branch and is stored as it is.
                JSONArray channels = "channels".equals(key) ? options.optJSONArray(key) : null;
                if (null != channels) {
                    ArrayList<SyncChannelConfig> children = new ArrayList<>();
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject child = channels.optJSONObject(i);
                        // Entries that are not objects are skipped, so [{...}, 5] yields one
                        // child.
                        if (null != child) {
                            children.add(deserialize(child));
                        }
                    }
                    config.mOptions.put(key, children);
                } else if (!options.isNull(key)) {
                    config.mOptions.put(key, options.opt(key));
                }
            }
            // Without an "options" object the ID stays null; a numeric "id" is stored as its
            // string form.
            config.mChannelId = options.optString("id", null);
        }
        return config;
    }

    public String getChannelType() {
        return mChannelType;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public ConcurrentHashMap<String, Object> getOptions() {
        return mOptions;
    }

    /**
     * The PubNub keys, from ConfigManager.
     */
    public ChannelConfig getChannelConfig() {
        // Every config returns the same shared keys.
        return ConfigManager.getInstance().getChannelConfig();
    }
}
