/*
 * Robolectric tests that run a TV-side Google Cast sync channel and a phone-side channel in one
 * process. They check three things: a hello travels from phone to TV, a full video status travels
 * from TV to phone, and a disconnected TV stops receiving. setUp gives the process a TV identity
 * before each test. tearDown disconnects the shared GoogleCastFacade singleton so the next test
 * starts without a phone session. A second test expects connect to report failure when the
 * CastReceiverContext singleton is absent.
 */
package tv.belsario.sync.channel.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.tv.CastReceiverContext;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.Await;
import tv.belsario.sync.StatusRecorder;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.factory.TVSyncChannelFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncAudioTrack;
import tv.belsario.sync.message.SyncAudioTrackStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;

@RunWith(RobolectricTestRunner.class)
public class GoogleCastTvTest {

    /**
     * The Robolectric application is the Android context for both the receiver context and the
     * phone's facade connection.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A TV's identity: the phone's sender check lets its messages through
        ConfigManager.getInstance().configure("app-test", "android_tv-0002", new ChannelConfig("pub-test", "sub-test", ""));
        // The device type and role are set alongside the configured ID, so headers written
        // anywhere in this process carry the TV's identity.
        IDUtils.setIdentity("android_tv", "tv", "receiver");
    }

    @After
    public void tearDown() {
        // The facade is a process-wide singleton, so an open phone session would otherwise carry
        // into the next test.
        GoogleCastFacade.getInstance().disconnect();
    }

    @Test
    public void tvChannelExchangesHelloAndVideoStatusWithThePhone() throws Exception {
        // The receiver context must exist before the TV channel connects; the second test clears
        // it to show connect then fails.
        CastReceiverContext.initInstance(context);
        BaseChannel tv = TVSyncChannelFactory.create(SyncChannelConfigFactory.createGoogleTVCastChannelConfig());
        List<SyncMessage> atTv = new CopyOnWriteArrayList<>();
        tv.addReceiver(atTv::add);
        StatusRecorder tvStatus = new StatusRecorder();
        tv.connect(tvStatus);
        // The status list is checked with no wait, so the test expects connect to record exactly
        // one success before it returns.
        assertEquals(List.of("success"), tvStatus.events);

        GoogleCastFacade.getInstance().connect(new CastDevice("tv-1", "Living room"), context, null);
        // Await.until polls the facade, so the phone connection need not complete on the calling
        // thread.
        Await.until("phone connected", GoogleCastFacade.getInstance()::isConnected);
        BaseChannel phone = SyncChannelFactory.create(SyncChannelConfigFactory.createGoogleCastChannelConfig());
        List<SyncMessage> atPhone = new CopyOnWriteArrayList<>();
        phone.addReceiver(atPhone::add);
        phone.connect(new StatusRecorder());

        HelloMessage hello = new HelloMessage();
        hello.setSenderID("phone-1");
        hello.setSenderType("mobile");
        // Delivery is asserted right after send with no wait, so the test expects the TV's
        // receiver to run within the phone's send.
        phone.send(hello, null);
        assertEquals(1, atTv.size());
        assertEquals("phone-1", ((HelloMessage) atTv.get(0)).getSenderID());
        // The body keeps the phone-1 sender ID set above, but the header carries the process's
        // configured device ID, android_tv-0002.
        assertEquals("android_tv-0002", atTv.get(0).getHeader().senderID);

        VideoStatusMessage status = new VideoStatusMessage();
        status.setName(SyncMessages.CMD_STATUS);
        status.setType(SyncMessages.UPD);
        status.setGUID("v1");
        status.setTitle("The Title");
        status.setVideoStatus("playing");
        status.setVideoPosition(30);
        status.setVideoDuration(600);
        // The status fills a text track, an audio track that is also current, and the ad fields,
        // so the round trip covers each section the phone decodes.
        status.getClosedCaptions().getAvailableTracks().add(new SyncTextTrack(1, "en"));
        SyncAudioTrackStatus audio = new SyncAudioTrackStatus();
        audio.getAvailableTracks().add(new SyncAudioTrack(7, "de", "Deutsch"));
        audio.setCurrentAudioTrack(audio.getAvailableTracks().get(0));
        status.setAudioTracks(audio);
        status.setAdStatus("playing");
        status.setAdDuration(15);
        status.setAdQuartile(1);
        tv.send(status, null);

        assertEquals(1, atPhone.size());
        VideoStatusMessage decoded = (VideoStatusMessage) atPhone.get(0);
        assertEquals("The Title", decoded.getTitle());
        assertEquals("v1", decoded.getGUID());
        assertEquals("playing", decoded.getVideoStatus());
        assertEquals(30, decoded.getVideoPosition());
        assertEquals(600, decoded.getVideoDuration());
        assertEquals("en", decoded.getClosedCaptions().getAvailableTracks().get(0).getLanguageCode());
        assertEquals("Deutsch", decoded.getAudioTracks().getCurrentAudioTrack().getDisplayName());
        assertEquals(1, decoded.getAudioTracks().getAvailableTracks().size());
        assertTrue(decoded.hasAd());
        // No ad ID was set on the sent status, yet the decoded ad ID is expected to equal the
        // video GUID v1.
        assertEquals("v1", decoded.getAdID());
        assertEquals(15, decoded.getAdDuration());
        assertEquals(1, decoded.getAdQuartile());

        // Once the TV disconnects, a further hello from the phone must not be delivered, so the
        // count stays at 1.
        tv.disconnect();
        phone.send(new HelloMessage(), null);
        assertEquals(1, atTv.size());
    }

    @Test
    public void connectFailsWithoutAReceiverContext() throws Exception {
        // Reflection clears the private static sInstance so the channel finds no receiver context;
        // the finally block restores the saved value so later tests in the same JVM still see it.
        Field instance = CastReceiverContext.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Object saved = instance.get(null);
        instance.set(null, null);
        try {
            StatusRecorder status = new StatusRecorder();
            TVSyncChannelFactory.create(SyncChannelConfigFactory.createGoogleTVCastChannelConfig()).connect(status);
            assertEquals(List.of("failure"), status.events);
        } finally {
            instance.set(null, saved);
        }
    }
}
