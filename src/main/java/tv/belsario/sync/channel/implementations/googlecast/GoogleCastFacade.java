/*
 * Holds one process-wide GoogleApiClient bound to the Cast API and one RemoteMediaPlayer for the
 * media namespace, shared by every caller through getInstance. connect builds or reconnects the
 * client and reports through a single pending callback that onConnected or onConnectionFailed
 * completes and clears. registerRemoteMediaPlayer must run after connecting before media commands
 * do anything, and it is rerun on reconnection after a suspension. Cast application events and
 * media status updates are fanned out to listener sets that callers add to and remove from. Media
 * and volume commands skip the call when the client or player is null, and most catch every
 * exception and log it.
 */
package tv.belsario.sync.channel.implementations.googlecast;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastFacade implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String LOG_TAG = "GoogleCastFacade";

    /**
     * Pending result for the latest connect call, completed at most once and then set to null; a
     * second connect before completion replaces it, so the earlier caller is never notified.
     */
    private ICommandCallback mConnectionCallback;

    /**
     * Set by onConnectionSuspended so that the next onConnected re-registers the media player.
     */
    private boolean mIsSuspended = false;

    private GoogleApiClient mGoogleApiClient;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String mSessionID;
    /**
     * Copy-on-write sets let listeners be added or removed during dispatch without
     * ConcurrentModificationException, and adding the same listener twice has no effect.
     */
    private CopyOnWriteArraySet<Cast.Listener> mCastStatusListeners;
    private CopyOnWriteArraySet<RemoteMediaPlayer.OnStatusUpdatedListener> mRemoteMediaPlayerStatusListeners;

    private static Object lock = new Object();

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private static volatile GoogleCastFacade sGoogleCastFacade;

    /**
     * The first null check avoids locking after creation, and the second, under the lock, stops
     * two racing threads from each creating an instance.
     */
    public static GoogleCastFacade getInstance() {
        if (null == sGoogleCastFacade) {
            synchronized (lock) {
                if (null == sGoogleCastFacade) {
                    sGoogleCastFacade = new GoogleCastFacade();
                }
            }
        }
        return sGoogleCastFacade;
    }

    private GoogleCastFacade() {
        mCastStatusListeners = new CopyOnWriteArraySet<Cast.Listener>();
        mRemoteMediaPlayerStatusListeners = new CopyOnWriteArraySet<RemoteMediaPlayer.OnStatusUpdatedListener>();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public void setSessionID(String sessionID) {
        mSessionID = sessionID;
    }

    public String getSessionID() {
        return mSessionID;
    }

    /**
     * Drops the reference without calling disconnect on the client, unlike disconnect below; the
     * next connect then builds a new client.
     */
    public void clearGoogleAPIClient() {
        mGoogleApiClient = null;
    }

    /*
    Connect/disconnect to Google Play Services
     */

    public void connect(CastDevice device, Context context, ICommandCallback<Boolean> callback) {

        Logger.d(LOG_TAG, "Connecting to Google Play Services...");

        // The callback is stored before branching so that onConnected or onConnectionFailed can
        // complete it later.
        mConnectionCallback = callback;

        // With no client, a new one is built with this object as connection and failure listener,
        // and the device-specific Cast options are attached.
        if (null == mGoogleApiClient) {
            Logger.d(LOG_TAG, "Acquiring a new connection to Google Play services for " + device.getFriendlyName());

            // mCastListener is already set here because field initializers run before the
            // constructor body, whatever their position in the class.
            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(device, mCastListener)
                    .setVerboseLoggingEnabled(true);

            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            Logger.d(LOG_TAG, "Connecting with previous GoogleApiClient...");
            mGoogleApiClient.connect();
        } else {
            Logger.d(LOG_TAG, "GoogleApiClient is already connected to Google Play Services");
            // This branch also runs while the client is still connecting, in which case success is
            // reported before onConnected fires.
            if (null != mConnectionCallback) {
                mConnectionCallback.onSuccess(true);
                mConnectionCallback = null;
            }
        }
    }

    public boolean isConnected() {
        return (null != mGoogleApiClient && mGoogleApiClient.isConnected());
    }

    public boolean isConnecting() {
        return (null != mGoogleApiClient && mGoogleApiClient.isConnecting());
    }

    public String getRunningApplicationId() {
        String runningAppId;

        try {
            // Any exception from the metadata lookup, including a null pointer from missing
            // metadata, yields null, so callers must handle null.
            runningAppId = Cast.CastApi.getApplicationMetadata(mGoogleApiClient).getApplicationId();
        } catch (Exception e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            return null;
        }

        return runningAppId;
    }

    public boolean isVideoPlaying() {
        // Paused and buffering count as playing here; idle, unknown or a missing status give
        // false.
        return null != mRemoteMediaPlayer &&
                null != mRemoteMediaPlayer.getMediaStatus() &&
                (MediaStatus.PLAYER_STATE_PLAYING == mRemoteMediaPlayer.getMediaStatus().getPlayerState() ||
                MediaStatus.PLAYER_STATE_BUFFERING == mRemoteMediaPlayer.getMediaStatus().getPlayerState() ||
                MediaStatus.PLAYER_STATE_PAUSED == mRemoteMediaPlayer.getMediaStatus().getPlayerState());
    }

    public void disconnect() {
        Logger.d(LOG_TAG, "Disconnecting from GoogleApiClient...");
        if (null != mGoogleApiClient) {
            // The client is nulled so the next connect builds a new one; the media player and both
            // listener sets are kept.
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /*
    Custom channels
     */

    public boolean addCustomChannel(@NonNull String namespace,
                                              @NonNull Cast.MessageReceivedCallback messageReceivedCallback) {

        // Stays false when there is no client or the SDK throws, which is what GCCustomChannel
        // reports as connection failure.
        boolean didAddCustomChannel = false;

        if (null != mGoogleApiClient) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient, namespace,
                        messageReceivedCallback);
                didAddCustomChannel = true;
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Error adding custom channel : " + e.getLocalizedMessage());
                didAddCustomChannel = false;
            }
        }

        return didAddCustomChannel;
    }

    public void removeCustomChannel(@NonNull String namespace) {

        if (null != mGoogleApiClient) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mGoogleApiClient, namespace);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Error removing custom channel : " + e.getLocalizedMessage());
            }
        }
    }

    public void sendMessage(@NonNull String namespace,
                                  @NonNull String message,
                                  @Nullable final ICommandCallback<Boolean> callback) {

        // The callback gets exactly one result: the SDK status once it arrives, or COMMAND_FAILED
        // when there is no client or the call throws.
        if (null != mGoogleApiClient) {
            try {
                Cast.CastApi.sendMessage(mGoogleApiClient, namespace, message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(@NonNull Status status) {
                                        if (status.isSuccess()) {
                                            if (null != callback)
                                                callback.onSuccess(true);
                                        } else {
                                            if (null != callback)
                                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED"));
                                        }
                                    }
                                }
                        );
                // Returning here keeps the fallback failure below from firing after the result
                // callback has been set.
                return;
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Error sending message on custom channel : " + e.getLocalizedMessage());
            }
        }

        if (null != callback)
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED"));
    }

    /*
    Listener for Google Play Services
     */

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Logger.d(LOG_TAG, "GoogleApiClient onConnected() [CONNECTED]");

        // Stops here if the client is gone or no longer connected when this callback arrives,
        // leaving any pending callback in place.
        if (!isConnected()) {
            return;
        }

        // Re-register the media player after a suspended connection
        if (mIsSuspended) {
            // The flag is cleared before re-registering, so a later onConnected without a
            // suspension does not build a new player.
            mIsSuspended = false;
            registerRemoteMediaPlayer();
        }

        // The pending connect callback is completed once and cleared so that later reconnections
        // do not repeat it.
        if (null != mConnectionCallback) {
            mConnectionCallback.onSuccess(true);
            mConnectionCallback = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Logger.d(LOG_TAG, "GoogleApiClient onConnectionSuspended() [SUSPENDED]");
        mIsSuspended = true;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Logger.d(LOG_TAG, "GoogleApiClient onConnectionSuspended() [FAILED] error = " + connectionResult.getErrorMessage());

        // Only a pending connect caller learns of the failure; failures with no pending callback
        // are only logged.
        if (null != mConnectionCallback) {
            mConnectionCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", connectionResult.getErrorMessage()));
            mConnectionCallback = null;
        }
    }

    /*
    Register listeners for Cast status updates
     */

    public void registerCastListener(Cast.Listener listener) {
        // Listeners added here receive the Cast events relayed by mCastListener for as long as
        // they stay registered.
        mCastStatusListeners.add(listener);
    }

    public void unregisterCastListener(Cast.Listener listener) {
        mCastStatusListeners.remove(listener);
    }

    /*
    Listener for Cast status updates
     */

    private Cast.Listener mCastListener = new Cast.Listener() {

        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(LOG_TAG, "Application disconnected with status=" + statusCode);
            for (Cast.Listener listener : mCastStatusListeners) {
                listener.onApplicationDisconnected(statusCode);
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            Logger.d(LOG_TAG, "Application status changed");
            for (Cast.Listener listener : mCastStatusListeners) {
                listener.onApplicationStatusChanged();
            }
        }

        @Override
        public void onVolumeChanged() {

            Logger.d(LOG_TAG, "CastListener onVolumeChanged");

            for (Cast.Listener listener : mCastStatusListeners) {
                listener.onVolumeChanged();
            }
        }
    };

    /*
     * Media channel control methods
     */

    public void load(MediaInfo info, long position) {

        Logger.d(LOG_TAG, String.format("command: load %s", info.getContentId()));

        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                // Starts at position, in milliseconds, with autoplay on and no active track IDs or
                // custom data; the result is only logged and callers are not told.
                mRemoteMediaPlayer.load(mGoogleApiClient, info, true, position, null, null)
                        .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                if (null != result) {
                                    Status status = result.getStatus();
                                    if (null != status) {
                                        Logger.d(LOG_TAG, "command: load - success = " + status.isSuccess());
                                        Logger.d(LOG_TAG, "command: load - " + result.getStatus().toString());
                                    } else {
                                        Logger.d(LOG_TAG, "command: load - result status is null");
                                    }
                                } else {
                                    Logger.d(LOG_TAG, "command: load - result is null");
                                }
                            }
                        });

            } else {
                Logger.w(LOG_TAG, String.format("Unable to send load command - %s %s",
                        null != mGoogleApiClient, null != mRemoteMediaPlayer));
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void play() {
        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                Logger.d(LOG_TAG, "command: play");
                // The play, stop, seek, track and status results are discarded, so failures
                // surface only through later status updates.
                mRemoteMediaPlayer.play(mGoogleApiClient);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void pause() {

        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                Logger.d(LOG_TAG, "command: pause");
                mRemoteMediaPlayer.pause(mGoogleApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {

                        // The pause result is logged only.
                        if (result.getStatus().isSuccess()) {
                            Logger.v(LOG_TAG, "Pause command sent successfully");
                        } else {
                            Logger.e(LOG_TAG, "Error sending Pause command: " + result.getStatus().getStatusCode());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void stop() {
        Logger.d(LOG_TAG, "command: stop");
        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                mRemoteMediaPlayer.stop(mGoogleApiClient);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void seek(long position) {

        Logger.d(LOG_TAG, "command: seek to position " + position);

        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                mRemoteMediaPlayer.seek(mGoogleApiClient, position);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void setActiveTracks(long[] tracks) {
        Logger.d(LOG_TAG, "command: set active tracks");
        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                mRemoteMediaPlayer.setActiveMediaTracks(mGoogleApiClient, tracks);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public void requestStatus() {

        Logger.d(LOG_TAG, "command: request status");

        try {
            if (null != mGoogleApiClient && null != mRemoteMediaPlayer) {
                mRemoteMediaPlayer.requestStatus(mGoogleApiClient);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    @Nullable
    public MediaStatus getMediaStatus() {

        Logger.v(LOG_TAG, "command: get media status");

        try {
            // The player exists only after registerRemoteMediaPlayer, so before that this returns
            // null.
            if (null == mRemoteMediaPlayer) {
                return null;
            }
            return mRemoteMediaPlayer.getMediaStatus();
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
        return null;
    }

    public void setStreamVolume(float volume) {
        try {
            if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                // For example, volume 0.5 while muted first unmutes and then sets 0.5, while
                // volume 0 leaves mute as it is; only IOException is caught here.
                if (isStreamMute() && volume > 0.0f) {
                    muteStreamVolume(false);
                }
                Cast.CastApi.setVolume(mGoogleApiClient, volume);
            }
        } catch (IOException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    public float getStreamVolume() {

        // 0.0 is returned when there is no client or the lookup throws, which looks the same as a
        // real silent volume.
        float volume = 0.0f;

        try {
            if (null != mGoogleApiClient) {
                volume = (float) Cast.CastApi.getVolume(mGoogleApiClient);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }

        return volume;
    }

    public void muteStreamVolume(boolean mute) {

        try {
            if (null != mGoogleApiClient) {
                Cast.CastApi.setMute(mGoogleApiClient, mute);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    public boolean isStreamMute() {

        // With no client or on an exception this reports unmuted.
        boolean mute = false;

        try {
            if (null != mGoogleApiClient) {
                mute = Cast.CastApi.isMute(mGoogleApiClient);
            }
        } catch (Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }

        return mute;
    }

    /*
     * Notifications from remote engine
     */

    public void registerRemoteMediaPlayer() {
        Logger.d(LOG_TAG, "Registering messaged received");

        // Each call replaces the player, and the status relay is attached before the client check,
        // so the player exists even when there is no client to register it with.
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(mRemoteMediaPlayerStatusUpdatedListener);

        // Register handler for messages from the media channel
        if (null == mGoogleApiClient) {
            return;
        }

        try {
            // The player is registered as the receiver for its own namespace so media channel
            // messages reach it.
            Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient,
                    mRemoteMediaPlayer.getNamespace(),
                    mRemoteMediaPlayer);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while creating media channel" + e.getLocalizedMessage());
        }
        // A separate try means the initial status request still runs when the namespace
        // registration throws; its result is only logged.
        try {
            mRemoteMediaPlayer.requestStatus(mGoogleApiClient).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            if (!result.getStatus().isSuccess()) {
                                Logger.w(LOG_TAG, "Failed to request status.");
                            } else {
                                Logger.d(LOG_TAG, "Received requested status.");
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Listeners added here are called by the relay below on each status update from whichever
     * player is current.
     */
    public void registerRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mRemoteMediaPlayerStatusListeners.add(listener);
    }

    public void unRegisterRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mRemoteMediaPlayerStatusListeners.remove(listener);
    }

    /**
     * Set as the status listener on every new player in registerRemoteMediaPlayer, and it forwards
     * each update to all registered listeners.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener mRemoteMediaPlayerStatusUpdatedListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            Logger.v(LOG_TAG, "RemoteMediaPlayer onStatusUpdated");
            for (RemoteMediaPlayer.OnStatusUpdatedListener listener : mRemoteMediaPlayerStatusListeners) {
                listener.onStatusUpdated();
            }
        }
    };

}
