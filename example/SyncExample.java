/*
 * Runs a TV end and a phone end of the sync library inside one test. The TV channel answers each
 * message it receives with a VideoStatusMessage. The phone first connects to a Cast device through
 * GoogleCastFacade, then opens its own channel and sends a hello. It then loads and pauses media
 * on the remote player and reads the player state back. The configuration and identity are set
 * first because every SyncMessage reads the device ID from ConfigManager when it is built, and
 * every outcome is printed through a Printer.
 */
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.tv.CastReceiverContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.factory.TVSyncChannelFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncAudioTrack;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * A phone app and a TV app using the sync library over Google Cast (the Cast stand-in), both in
 * this one process, run in the library's host (Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    @Test
    public void run() {
        // Both ends share one process and so one identity. Its device ID starts with "android_tv",
        // which the phone's SenderCheckExtension lets through: it drops "android" phones and "ios".
        ConfigManager.getInstance().configure("example-app", "android_tv-example-1", new ChannelConfig("pub-key", "sub-key", ""));
        // Sets the identity in static fields for the whole process, so the TV end and the phone
        // end share it.
        IDUtils.setIdentity("android_tv", "tv", "example");
        // The Robolectric application context is used both by the Cast receiver context and by the
        // facade's connect.
        Context context = RuntimeEnvironment.getApplication();

        // The TV app: answers a hello with the status of the video it plays
        CastReceiverContext.initInstance(context);
        BaseChannel tv = TVSyncChannelFactory.create(SyncChannelConfigFactory.createGoogleTVCastChannelConfig());
        // The receiver is added before connect(), so it is already in place when the channel can
        // first emit.
        tv.addReceiver(message -> {
            // Each incoming message is cast to HelloMessage, which holds because the phone sends
            // only a hello here.
            System.out.println("TV    received " + message + " from " + ((HelloMessage) message).getSenderID());
            VideoStatusMessage status = new VideoStatusMessage();
            // Its name and type are set to the status command and update constants, which replace
            // whatever defaults VideoStatusMessage sets.
            status.setName(SyncMessages.CMD_STATUS);
            status.setType(SyncMessages.UPD);
            status.setGUID("video-42");
            status.setTitle("Big Buck Bunny");
            status.setVideoStatus("playing");
            status.setVideoPosition(75);
            status.setVideoDuration(596);
            // One text track (id 1, "en") and one audio track (id 2, "fr") are added to the lists
            // that the phone's receiver prints.
            status.getClosedCaptions().getAvailableTracks().add(new SyncTextTrack(1, "en"));
            status.getAudioTracks().getAvailableTracks().add(new SyncAudioTrack(2, "fr", "Français"));
            // The reply is sent from inside the receive callback, using the tv variable the lambda
            // captured.
            tv.send(status, print("TV    sent the video status"));
        });
        tv.connect(print("TV    channel"));

        // The phone app: connects to the Cast device, then to its sync channel
        GoogleCastFacade cast = GoogleCastFacade.getInstance();
        // The connect result arrives through a Printer, which prints "ok" or the failure.
        cast.connect(new CastDevice("living-room", "Living room TV"), context, print("Phone connected to the Cast device"));
        // Runs everything queued on the main looper, so work the Cast connect posted there has run
        // before the phone channel is made.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        BaseChannel phone = SyncChannelFactory.create(SyncChannelConfigFactory.createGoogleCastChannelConfig());
        // The phone expects only the TV's status reply, so it casts each message to
        // VideoStatusMessage.
        phone.addReceiver(message -> {
            VideoStatusMessage status = (VideoStatusMessage) message;
            System.out.println("Phone received " + status + " \"" + status.getTitle() + "\", text tracks "
                    + status.getClosedCaptions().getAvailableTracks() + ", audio tracks " + status.getAudioTracks().getAvailableTracks());
        });
        phone.connect(print("Phone channel"));

        HelloMessage hello = new HelloMessage();
        // Here the sender ID is "android_tv-example-1", which the configure call above set.
        hello.setSenderID(IDUtils.getMyDeviceID());
        hello.setSenderType("mobile");
        phone.send(hello, print("Phone sent a hello"));

        // The phone plays a video on the TV's player, and pauses it
        cast.registerRemoteMediaPlayer();
        // Loads the media starting at position 0.
        cast.load(new MediaInfo.Builder("https://example.com/bunny.m3u8").build(), 0);
        cast.pause();
        // The printed player state can be checked against PLAYER_STATE_PAUSED to confirm the pause
        // took effect.
        MediaStatus mediaStatus = cast.getMediaStatus();
        System.out.println("Phone: player state " + mediaStatus.getPlayerState() + " (paused is "
                + MediaStatus.PLAYER_STATE_PAUSED + ") for " + mediaStatus.getMediaInfo().getContentId());

        // Both sync channels are closed before the Cast session they run over, and isConnected()
        // below shows the final Cast state.
        phone.disconnect();
        tv.disconnect();
        cast.disconnect();
        System.out.println("Both ends disconnected; Cast connected: " + cast.isConnected());
    }

    /**
     * A callback that prints the outcome, for commands and channel connections alike.
     */
    private static Printer print(String what) {
        return new Printer(what);
    }

    /**
     * Implements both callback interfaces, so one object can be passed to send() and to connect()
     * alike, and every line it prints starts with mWhat.
     */
    private static class Printer implements ICommandCallback<Boolean>, IChannelProvider.IChannelStatusCallback {
        private final String mWhat;

        Printer(String what) {
            mWhat = what;
        }

        @Override
        public void onSuccess(Boolean result) {
            System.out.println(mWhat + ": ok");
        }

        @Override
        public void onFailure(BelsarioError error) {
            System.out.println(mWhat + ": failed, " + error);
        }

        @Override
        public void onConnectionSuccess() {
            System.out.println(mWhat + ": connected");
        }

        @Override
        public void onConnectionFailure(BelsarioError error) {
            System.out.println(mWhat + ": connection failed, " + error);
        }

        @Override
        public void onDisconnection(BelsarioError error) {
            System.out.println(mWhat + ": disconnected, " + error);
        }
    }
}
