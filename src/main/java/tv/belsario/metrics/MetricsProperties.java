/*
 * Names the metric property keys for the remote device, ad tracking, advertising IDs and
 * continuity mode.
 */
package tv.belsario.metrics;

public class MetricsProperties {

    public enum Key {
        REMOTE_DEVICE_TYPE,
        REMOTE_LIMIT_AD_TRACKING,
        IDFA,
        IDFV,
        REMOTE_DEVICE_ID,
        REMOTE_FRIENDLY_NAME,
        REMOTE_NETWORK_SESSION_ID,
        CONTINUITY_MODE
    }
}
