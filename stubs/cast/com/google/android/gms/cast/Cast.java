// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

import java.io.IOException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The Cast API of a GoogleApiClient: custom-namespace messages, volume and mute, and the running
 * receiver application, all on the process's simulated device. Each call needs a connected client
 * and throws IllegalStateException otherwise.
 */
public final class Cast {

    public static final Api<CastOptions> API = new Api<>("Cast.API", new Api.ClientBinding<CastOptions>() {
        @Override
        public void onConnected(GoogleApiClient client, CastOptions options) {
            SimulatedCastDevice.attach(client, options);
        }

        @Override
        public void onDisconnected(GoogleApiClient client) {
            SimulatedCastDevice.detach(client);
        }
    });

    public static final CastApi CastApi = new CastApi();

    public static final class CastApi {

        public ApplicationMetadata getApplicationMetadata(GoogleApiClient client) {
            SimulatedCastDevice.sender(client);
            String applicationId = SimulatedCastDevice.getApplicationId();
            return null != applicationId ? new ApplicationMetadata(applicationId) : null;
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) {
            SimulatedCastDevice.sender(client).callbacks.put(namespace, callback);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            SimulatedCastDevice.sender(client).callbacks.remove(namespace);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(SimulatedCastDevice.toReceiver(client, namespace, message));
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            SimulatedCastDevice.sender(client);
            // Volumes outside 0.0 to 1.0 are clamped in this stub, while Play services rejects
            // them with IllegalArgumentException.
            SimulatedCastDevice.setVolume(Math.max(0.0, Math.min(1.0, volume)));
        }

        public double getVolume(GoogleApiClient client) {
            SimulatedCastDevice.sender(client);
            return SimulatedCastDevice.getVolume();
        }

        public void setMute(GoogleApiClient client, boolean mute) throws IOException {
            SimulatedCastDevice.sender(client);
            SimulatedCastDevice.setMute(mute);
        }

        public boolean isMute(GoogleApiClient client) {
            SimulatedCastDevice.sender(client);
            return SimulatedCastDevice.isMute();
        }
    }

    /**
     * The device to connect to, and the listener of its events.
     */
    public static final class CastOptions {
        final CastDevice device;
        final Listener listener;

        private CastOptions(Builder builder) {
            device = builder.mDevice;
            listener = builder.mListener;
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            public Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            /**
             * The flag is ignored in this stub; in Play services it turns verbose logging on or
             * off for the Cast session.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
