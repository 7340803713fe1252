// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Controls the device's media player: each command goes to the device as a message on the media
 * namespace, and the status messages the device sends back on it update getMediaStatus() and fire
 * the status listener, once the player is registered as that namespace's callback.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener mStatusUpdatedListener;
    private volatile MediaStatus mMediaStatus;

    public String getNamespace() {
        return SimulatedCastDevice.MEDIA_NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusUpdatedListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
                                                  long playPosition, long[] activeTrackIds, JSONObject customData) {
        // customData is dropped in this stub, whereas Play services sends it to the receiver with
        // the load request.
        return command(client, "LOAD", "contentId", mediaInfo.getContentId(), "autoplay", autoplay,
                "currentTime", playPosition, "activeTrackIds", toJSONArray(activeTrackIds));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return command(client, "PLAY");
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return command(client, "PAUSE");
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return command(client, "STOP");
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return command(client, "SEEK", "currentTime", position);
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        return command(client, "EDIT_TRACKS_INFO", "activeTrackIds", toJSONArray(trackIds));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return command(client, "GET_STATUS");
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            mMediaStatus = new MediaStatus(new JSONObject(message));
        } catch (JSONException e) {
            return;
        }
        if (null != mStatusUpdatedListener) {
            mStatusUpdatedListener.onStatusUpdated();
        }
    }

    private PendingResult<MediaChannelResult> command(GoogleApiClient client, String type, Object... keysAndValues) {
        JSONObject command = new JSONObject();
        try {
            command.put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                command.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final Status status = SimulatedCastDevice.toReceiver(client, getNamespace(), command.toString());
        return new PendingResult<MediaChannelResult>(() -> status);
    }

    private static JSONArray toJSONArray(long[] values) {
        JSONArray array = new JSONArray();
        if (null != values) {
            for (long value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
