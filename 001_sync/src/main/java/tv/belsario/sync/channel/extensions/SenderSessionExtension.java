/*
 * Attaches a JSON block of sender session details to the header of every outgoing message, then
 * hands the message to the wrapped channel. send builds the block by calling four helpers in turn:
 * remote device, app state, network, and app-supplied custom attributes. Each helper writes into
 * the same object, which then becomes the header's ssInfo. Incoming messages keep the base class
 * behaviour, whose default beforeReceive accepts them all.
 */
package tv.belsario.sync.channel.extensions;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.RemoteDeviceUtils;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

public class SenderSessionExtension extends BaseChannelExtension {

    private static final String LOG_TAG = SenderSessionExtension.class.getSimpleName();
    
    public SenderSessionExtension(BaseChannel channel) {
        super(channel);
    }

    @Override
    protected void extent() {
    }

    /**
     * Overrides the base send directly, so the beforeSend hook is never consulted and every
     * message is forwarded.
     */
    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {

        // Add extended sender session information to all messages

        JSONObject sessionInfo = new JSONObject();
        addRemoteDeviceAttributes(sessionInfo);
        addAppAttributes(sessionInfo);
        addNetworkAttributes(sessionInfo);
        addCustomAttributes(sessionInfo);

        // An empty block would leave any existing ssInfo untouched rather than replace it. The
        // device type entry is always attempted first, so the block is normally non-empty.
        if (sessionInfo.length() > 0) {
            message.getHeader().ssInfo = sessionInfo;
        }

        mExtendedChannel.send(message, callback);
    }

    private void addRemoteDeviceAttributes(JSONObject sessionInfo) {

        // Each property has its own try block, so a failed put is logged and the remaining
        // properties are still added.
        try {
            sessionInfo.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), "Android");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error adding property: REMOTE_DEVICE_TYPE");
        }

        // Check for Limit Ad Tracking setting
        String isAdTrackingLimited = AppSessionModel.getInstance().getLimitAdTracking("android");
        // The ad tracking flag and the IDFA are added only when the app session model holds a
        // value for "android". A null result leaves the key out.
        if (null != isAdTrackingLimited) {
            try {
                sessionInfo.put(MetricsProperties.Key.REMOTE_LIMIT_AD_TRACKING.toString(), isAdTrackingLimited);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error adding property: REMOTE_LIMIT_AD_TRACKING = " + isAdTrackingLimited + " to sessionInfo");
            }
        }

        // Check if app has added a IDFA attribute
        String idfa = AppSessionModel.getInstance().getDeviceIDFA("android");
        if (null != idfa) {
            try {
                sessionInfo.put(MetricsProperties.Key.IDFA.toString(), idfa);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error adding property: IDFA = " + idfa + " to sessionInfo");
            }
        }

        // The same device ID from ConfigManager is written under two keys, IDFV and
        // REMOTE_DEVICE_ID.
        String idfv = ConfigManager.getInstance().getDeviceID();
        if (null != idfv) {
            try {
                sessionInfo.put(MetricsProperties.Key.IDFV.toString(), idfv);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error adding property: IDFV = " + idfv + " to sessionInfo");
            }
        }

        if (null != idfv) {
            try {
                sessionInfo.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), idfv);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error adding property: REMOTE_DEVICE_ID = " + idfv + " to sessionInfo");
            }
        }

        String remoteFriendlyName = RemoteDeviceUtils.getRemoteDeviceName();
        // There is no null check here. With org.json, putting a null value removes the key instead
        // of storing it, so a missing name leaves no entry.
        try {
            sessionInfo.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString(), remoteFriendlyName);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error adding property: REMOTE_FRIENDLY_NAME = " + remoteFriendlyName + " to sessionInfo");
        }
    }

    private void addAppAttributes(JSONObject sessionInfo) {

        boolean isInForeground = AppStateMonitor.getInstance().isAppInForeground();

        try {
            // Stored as a JSON boolean under a literal key rather than a MetricsProperties key,
            // and read fresh on each send.
            sessionInfo.put("IS_IN_FOREGROUND", isInForeground);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error adding property: IS_IN_FOREGROUND = " + isInForeground + " to sessionInfo");
        }
    }

    private void addNetworkAttributes(JSONObject sessionInfo) {

        // Add network attributes
        String networkSessionId = Environment.getNetworkInfo().getSessionId();
        try {
            sessionInfo.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString(), networkSessionId);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error adding property: REMOTE_NETWORK_SESSION_ID = " + networkSessionId + " to sessionInfo");
        }
    }

    private void addCustomAttributes(JSONObject sessionInfo) {

        // Add custom attributes from app
        JSONObject customAttr = AppSessionModel.getInstance().getCustomProperties();
        // Custom properties that are unset or empty add nothing. Otherwise the whole object is
        // nested under "customattributes".
        if (null != customAttr) {
            if (customAttr.length() > 0) {
                try {
                    sessionInfo.put("customattributes", customAttr);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error adding property: customattributes = " + customAttr + " to sessionInfo");
                }
            }
        }
    }
}
