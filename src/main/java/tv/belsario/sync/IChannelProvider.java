package tv.belsario.sync;

import tv.belsario.utils.BelsarioError;

public interface IChannelProvider {

    /**
     * What a channel reports of its connection.
     */
    interface IChannelStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }
}
