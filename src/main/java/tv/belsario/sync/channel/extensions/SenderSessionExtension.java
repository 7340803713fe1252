/*
 * Decorates another channel: each outgoing message gets a JSON object of sender session
 * attributes, read at send time from shared singletons (app session model, config manager, app
 * state monitor, network info, SDK session model), and is then forwarded to the wrapped channel.
 * The add methods each write into the same object, and a JSONException on one attribute is logged
 * and skipped, so later attributes and the send itself still go ahead.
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
import tv.belsario.utils.model.session.sdk.SdkSessionModel;

/**
 * Adds SENDER session attributes specific to metrics to SSIP messages
 */
public class SenderSessionExtension extends BaseChannelExtension {

	static private final String LOG_TAG = SenderSessionExtension.class.getSimpleName();

	/**
	 * Literal key, unlike most keys here, which come from MetricsProperties.Key.
	 */
	static private final String SOURCE_APP_ID = "SOURCE_APP_ID";

	/***********************************************************************
	 * Lifecycle Overrides
	 ***********************************************************************/

	public SenderSessionExtension(BaseChannel channel) {
		super(channel);
	}

	/**
	 * Needs no setup; all of this extension's work happens in send.
	 */
	@Override
	protected void extent() {

	}

	/***********************************************************************
	 * BaseChannelExtension Overrides
	 ***********************************************************************/

	@Override
	public void send(SyncMessage senderMessage, ICommandCallback<Boolean> callback) {
		// A fresh object per send, so values such as foreground state and network session ID
		// reflect the moment of sending rather than construction.
		JSONObject sessionInfo = new JSONObject();
		addRemoteDeviceAttributes(sessionInfo);
		addAppAttributes(sessionInfo);
		addNetworkAttributes(sessionInfo);
		addCustomAttributes(sessionInfo);
		addSdkAttributes(sessionInfo);
		// The header's ssInfo is replaced only when at least one attribute was added; otherwise
		// whatever the header already held is left as is.
		if (sessionInfo.length() > 0) {
			senderMessage.getHeader().ssInfo = sessionInfo;
		}
		// Forwarding happens whether or not attributes were attached, and the caller's callback is
		// passed through unchanged.
		mExtendedChannel.send(senderMessage, callback);
	}

	/***********************************************************************
	 * Internals
	 ***********************************************************************/

	/*
	 * Remote device attributes
	 */
	private void addRemoteDeviceAttributes(JSONObject sessionInfo) {
		// REMOTE_DEVICE_TYPE
		try {
			// Constant value, so this key is present unless the put throws.
			sessionInfo.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), "Android");
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Error adding property: REMOTE_DEVICE_TYPE");
		}

		// REMOTE_LIMIT_AD_TRACKING
		String isAdTrackingLimited = AppSessionModel.getInstance().getLimitAdTracking("android");
		// Limit-ad-tracking and IDFA are read with the "android" argument and each is added only
		// when non-null.
		if (null != isAdTrackingLimited) {
			try {
				sessionInfo.put(MetricsProperties.Key.REMOTE_LIMIT_AD_TRACKING.toString(), isAdTrackingLimited);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: REMOTE_LIMIT_AD_TRACKING = " + isAdTrackingLimited + " to sessionInfo");
			}
		}

		// IDFA
		String idfa = AppSessionModel.getInstance().getDeviceIDFA("android");
		if (null != idfa) {
			try {
				sessionInfo.put(MetricsProperties.Key.IDFA.toString(), idfa);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: IDFA = " + idfa + " to sessionInfo");
			}
		}

		// IDFV
		String idfv = ConfigManager.getInstance().getDeviceID();
		if (null != idfv) {
			try {
				sessionInfo.put(MetricsProperties.Key.IDFV.toString(), idfv);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: IDFV = " + idfv + " to sessionInfo");
			}
		}

		// REMOTE_DEVICE_ID
		if (null != idfv) {
			try {
				sessionInfo.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), idfv);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: REMOTE_DEVICE_ID = " + idfv + " to sessionInfo");
			}
		}

		// REMOTE_FRIENDLY_NAME
		String remoteFriendlyName = RemoteDeviceUtils.getRemoteDeviceName();
		try {
			sessionInfo.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString(), remoteFriendlyName);
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Error adding property: REMOTE_FRIENDLY_NAME = " + remoteFriendlyName + " to sessionInfo");
		}

	}

	/*
	 * App attributes
	 */
	private void addAppAttributes(JSONObject sessionInfo) {
		// Stored as a JSON boolean, not a string like the other attributes.
		boolean isInForeground = AppStateMonitor.getInstance().isAppInForeground();
		try {
			sessionInfo.put("IS_IN_FOREGROUND", isInForeground);
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Error adding property: IS_IN_FOREGROUND = " + isInForeground + " to sessionInfo");
		}
	}

	/*
	 * Network attributes
	 */
	private void addNetworkAttributes(JSONObject sessionInfo) {
		String networkSessionId = Environment.getNetworkInfo().getSessionId();
		try {
			sessionInfo.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString(), networkSessionId);
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Error adding property: REMOTE_NETWORK_SESSION_ID = " + networkSessionId + " to sessionInfo");
		}
	}

	/*
	 * Custom Attributes
	 */
	private void addCustomAttributes(JSONObject sessionInfo) {
		JSONObject customAttr = AppSessionModel.getInstance().getCustomProperties();
		// Both null and an empty object are skipped, so "customattributes" never appears empty;
		// the custom properties object is nested as is.
		if (null != customAttr && customAttr.length() > 0) {
			try {
				sessionInfo.put("customattributes", customAttr);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: customattributes = " + customAttr + " to sessionInfo");
			}
		}
	}

	private void addSdkAttributes(JSONObject sessionInfo) {
		String sourceAppId = ConfigManager.getInstance().getAppID();
		// A null or empty app ID leaves SOURCE_APP_ID out entirely.
		if (null != sourceAppId && !sourceAppId.isEmpty()) {
			try {
				sessionInfo.put(SenderSessionExtension.SOURCE_APP_ID, sourceAppId);
				Logger.d(LOG_TAG, "addSdkAttributes: source_app_id = " + sourceAppId);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: source_app_id = " + sourceAppId + " to sessionInfo");
			}
		}
		String continuityMode = SdkSessionModel.INSTANCE.getContinuityMode();
		// Only emptiness is checked here, so getContinuityMode must return a non-null string; an
		// empty string omits the key.
		if (!continuityMode.isEmpty()) {
			try {
				sessionInfo.put(MetricsProperties.Key.CONTINUITY_MODE.toString(), continuityMode);
				Logger.d(LOG_TAG, "addSdkAttributes: continuity_mode = " + continuityMode);
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Error adding property: continuity_mode = " + continuityMode + " to sessionInfo");
			}
		}
	}

}
