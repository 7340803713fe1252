// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

/**
 * An API that a GoogleApiClient is built with, with options of type O. Its binding joins a client
 * to the API's service when the client connects, and parts them when it disconnects.
 */
public final class Api<O> {

    public interface ClientBinding<O> {
        void onConnected(GoogleApiClient client, O options);

        void onDisconnected(GoogleApiClient client);
    }

    private final String mName;
    private final ClientBinding<O> mBinding;

    public Api(String name, ClientBinding<O> binding) {
        mName = name;
        mBinding = binding;
    }

    @SuppressWarnings("unchecked")
    void connect(GoogleApiClient client, Object options) {
        mBinding.onConnected(client, (O) options);
    }

    void disconnect(GoogleApiClient client) {
        mBinding.onDisconnected(client);
    }

    @Override
    public String toString() {
        return mName;
    }
}
