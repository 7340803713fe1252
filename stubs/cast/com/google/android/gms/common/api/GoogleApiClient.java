// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.ConnectionResult;

/**
 * A client of Google Play services' APIs. connect() is asynchronous: the client is connecting
 * until the main looper runs, then connected to each API it was built with (onConnected), or
 * failed when it was built with none (onConnectionFailed).
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mIsConnecting;
    private volatile boolean mIsConnected;

    private GoogleApiClient(Builder builder) {
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        if (mIsConnected || mIsConnecting) {
            return;
        }
        mIsConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mIsConnecting) {
                return;
            }
            mIsConnecting = false;
            // The real GoogleApiClient.Builder.build() throws IllegalArgumentException when no API
            // was added; this stub builds the client anyway and reports the failure here, once the
            // main looper runs, through onConnectionFailed with API_UNAVAILABLE.
            if (mApis.isEmpty()) {
                for (OnConnectionFailedListener listener : mFailedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE, "No API to connect to"));
                }
                return;
            }
            mIsConnected = true;
            for (Map.Entry<Api<?>, Object> api : mApis.entrySet()) {
                api.getKey().connect(this, api.getValue());
            }
            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mIsConnecting = false;
        if (mIsConnected) {
            mIsConnected = false;
            for (Api<?> api : mApis.keySet()) {
                api.disconnect(this);
            }
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public static class Builder {
        private final Map<Api<?>, Object> mApis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        /**
         * The context is ignored in this stub, whereas the real builder keeps it to bind to Google
         * Play services.
         */
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
