/*
 * Runs the phone side of Google Cast against a CastReceiverContext in the same process, so the
 * test plays both ends. What the facade sends reaches the receiver's message listener, and what
 * the receiver sends comes back through the facade into the sync channel. The tests cover
 * connecting, the custom-namespace channel that SyncChannelFactory builds, media player control
 * and volume. GoogleCastFacade is a singleton, so the connection and listeners are undone after
 * each test.
 */
package tv.belsario.sync.channel.implementations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.tv.CastReceiverContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.sync.Await;
import tv.belsario.sync.StatusRecorder;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class GoogleCastPhoneTest {

    private static final String NAMESPACE = SyncChannelConfigFactory.GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE;

    private final GoogleCastFacade facade = GoogleCastFacade.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A concurrent list, since connect results arrive through a callback while Await polls from
     * the test thread.
     */
    private final List<String> connectResults = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestIdentity.setUp();
        // Sets up the receiver end in this process before each test.
        CastReceiverContext.initInstance(context);
    }

    @After
    public void tearDown() {
        // Both the facade and the receiver context outlive a test, so the connection and the
        // namespace listener are removed to keep tests apart.
        facade.disconnect();
        CastReceiverContext.getInstance().removeMessageReceivedListener(NAMESPACE);
    }

    private void connectFacade() throws InterruptedException {
        facade.connect(new CastDevice("tv-1", "Living room"), context, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                connectResults.add("success");
            }

            @Override
            public void onFailure(BelsarioError error) {
                connectResults.add("failure");
            }
        });
        // Connecting completes asynchronously; Await.until blocks until the facade reports
        // connected.
        Await.until("connected", facade::isConnected);
    }

    @Test
    public void connectsAndExchangesMessagesOnACustomChannel() throws Exception {
        facade.connect(new CastDevice("tv-1", "Living room"), context, null);
        // Right after the call, the facade is still connecting.
        assertTrue(facade.isConnecting());
        assertFalse(facade.isConnected());
        // This is a second connect during the first one, yet the list gets exactly one "success",
        // from this call's callback.
        connectFacade();
        assertFalse(facade.isConnecting());
        assertEquals(List.of("success"), connectResults);

        List<String> atTv = new CopyOnWriteArrayList<>();
        CastReceiverContext.getInstance().setMessageReceivedListener(NAMESPACE, (namespace, senderId, message) -> atTv.add(message));
        BaseChannel channel = SyncChannelFactory.create(SyncChannelConfigFactory.createGoogleCastChannelConfig());
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        channel.addReceiver(received::add);
        StatusRecorder status = new StatusRecorder();
        channel.connect(status);
        // The facade is already connected, so the channel reports success as soon as connect is
        // called.
        assertEquals(List.of("success"), status.events);

        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("to_tv");
        channel.send(event, null);
        assertEquals(1, atTv.size());
        // The event travels as JSON, with the event name under b.einfo.type.
        assertEquals("to_tv", new JSONObject(atTv.get(0)).getJSONObject("b").getJSONObject("einfo").getString("type"));

        SyncMessageEvent fromTv = new SyncMessageEvent();
        fromTv.getHeader().senderID = "android_tv-5";
        fromTv.setEventName("from_tv");
        // The message is encoded with the V1 codec as the TV end sends it. Its sender ID has the
        // android_tv form that the sender check lets through.
        CastReceiverContext.getInstance().sendMessage(NAMESPACE, null, SyncMessageCodecV1.getInstance().encode(fromTv).toString());
        assertEquals(1, received.size());
        assertEquals("from_tv", ((SyncMessageEvent) received.get(0)).getEventName());

        channel.disconnect();
        // A new tx means the duplicate check cannot be what drops this message, so the drop shows
        // that a disconnected channel no longer receives.
        fromTv.getHeader().tx++;
        CastReceiverContext.getInstance().sendMessage(NAMESPACE, null, SyncMessageCodecV1.getInstance().encode(fromTv).toString());
        assertEquals(1, received.size());

        facade.disconnect();
        assertFalse(facade.isConnected());
        StatusRecorder noClient = new StatusRecorder();
        SyncChannelFactory.create(SyncChannelConfigFactory.createGoogleCastChannelConfig()).connect(noClient);
        // A channel that connects while the facade has no connection reports failure.
        assertEquals(List.of("failure"), noClient.events);
    }

    @Test
    public void controlsTheMediaPlayerAndTheVolume() throws Exception {
        connectFacade();
        assertEquals(context.getPackageName(), facade.getRunningApplicationId());
        AtomicInteger statusUpdates = new AtomicInteger();
        AtomicInteger volumeChanges = new AtomicInteger();
        RemoteMediaPlayer.OnStatusUpdatedListener statusListener = statusUpdates::incrementAndGet;
        Cast.Listener castListener = new Cast.Listener() {
            @Override
            public void onVolumeChanged() {
                volumeChanges.incrementAndGet();
            }
        };
        facade.registerRemoteMediaPlayerStatusListener(statusListener);
        facade.registerCastListener(castListener);
        try {
            facade.registerRemoteMediaPlayer();
            // Registering the player yields one status update at once.
            assertEquals(1, statusUpdates.get());
            assertFalse(facade.isVideoPlaying());

            facade.load(new MediaInfo.Builder("https://video/1.m3u8").build(), 5000);
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING, facade.getMediaStatus().getPlayerState());
            assertEquals("https://video/1.m3u8", facade.getMediaStatus().getMediaInfo().getContentId());
            assertEquals(5000, facade.getMediaStatus().getStreamPosition());
            facade.pause();
            assertEquals(MediaStatus.PLAYER_STATE_PAUSED, facade.getMediaStatus().getPlayerState());
            // A paused item still counts as video playing; stop clears it.
            assertTrue(facade.isVideoPlaying());
            facade.seek(9000);
            assertEquals(9000, facade.getMediaStatus().getStreamPosition());
            facade.setActiveTracks(new long[]{2});
            assertArrayEquals(new long[]{2}, facade.getMediaStatus().getActiveTrackIds());
            facade.play();
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING, facade.getMediaStatus().getPlayerState());
            facade.requestStatus();
            facade.stop();
            assertFalse(facade.isVideoPlaying());
            assertNull(facade.getMediaStatus().getMediaInfo());
            // Eight updates in all: one from registering, plus one each for load, pause, seek,
            // setActiveTracks, play, requestStatus and stop.
            assertEquals(8, statusUpdates.get());

            facade.setStreamVolume(0.4f);
            assertEquals(0.4f, facade.getStreamVolume(), 0.001f);
            facade.muteStreamVolume(true);
            assertTrue(facade.isStreamMute());
            // After one volume change and one mute, the count stands at 2.
            assertEquals(2, volumeChanges.get());
            facade.setStreamVolume(0.5f);
            assertFalse(facade.isStreamMute());
            // Setting the volume while muted clears the mute, and the count rises by two to 4.
            assertEquals(4, volumeChanges.get());
        } finally {
            // Listeners are removed even when an assertion fails, since the singleton facade would
            // keep them for later tests.
            facade.unRegisterRemoteMediaPlayerStatusListener(statusListener);
            facade.unregisterCastListener(castListener);
        }

        facade.disconnect();
        // Once disconnected, the facade reports zero volume and no running application.
        assertEquals(0.0f, facade.getStreamVolume(), 0.0f);
        assertNull(facade.getRunningApplicationId());
    }
}
