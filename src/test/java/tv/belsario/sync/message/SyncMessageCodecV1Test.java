/*
 * Robolectric tests of the V1 sync message codec in both directions. The encoding tests check that
 * each message gets an h header built from this device's identity and a b body with vers 1 and a
 * cmd section. They also check the sections specific to each message kind. The decoding tests pass
 * JSON through SyncCodecFactory.getCodec and check the typed message that comes back. That covers
 * defaults for missing fields, null for commands without a decoder, and no codec at all for an
 * unknown version or a missing body.
 */
package tv.belsario.sync.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.RemoteDeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class SyncMessageCodecV1Test {

    private final SyncMessageCodecV1 codec = SyncMessageCodecV1.getInstance();

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    private static SyncMessage decode(String json) throws Exception {
        JSONObject message = new JSONObject(json);
        // If no codec matches, calling decode here would throw NullPointerException, so the
        // no-codec cases call getCodec directly.
        return SyncCodecFactory.getCodec(message).decode(message);
    }

    @Test
    public void encodesAHelloWithThisDevicesHeader() throws Exception {
        HelloMessage hello = new HelloMessage();
        hello.setSenderID(TestIdentity.DEVICE_ID);
        hello.setSenderType(TestIdentity.SENDER_TYPE);
        hello.setTitle("Title");

        JSONObject encoded = codec.encode(hello);

        // The header holds the device ID, the message's tx and ss values, the device name, and the
        // sender type and role from TestIdentity.
        JSONObject header = encoded.getJSONObject("h");
        assertEquals(TestIdentity.DEVICE_ID, header.getString("id"));
        assertEquals(hello.getHeader().tx, header.getInt("tx"));
        assertEquals(hello.getHeader().ss, header.getString("ss"));
        assertEquals(RemoteDeviceUtils.getRemoteDeviceName(), header.getString("nm"));
        assertEquals("mobile", header.getString("ty"));
        assertEquals("phone", header.getString("st"));
        JSONObject body = encoded.getJSONObject("b");
        assertEquals(1, body.getInt("vers"));
        JSONObject cmd = body.getJSONObject("cmd");
        assertEquals("channel", cmd.getString("ns"));
        assertEquals("hello", cmd.getString("name"));
        assertEquals("req", cmd.getString("type"));
        // A message with no parameter omits the param key entirely rather than writing an empty
        // value.
        assertFalse(cmd.has("param"));
        // vip is written as the string false, not a JSON boolean; the hello decoder reads the
        // string true as a video in progress.
        assertEquals("false", body.getJSONObject("hstatus").getString("vip"));
        assertEquals(TestIdentity.DEVICE_ID, body.getJSONObject("hstatus").getString("id"));
        assertEquals("Title", body.getJSONObject("vinfoext").getString("title"));
        // tx grows with each message created, so a later HelloMessage has a higher tx than this
        // one.
        assertTrue(new HelloMessage().getHeader().tx > hello.getHeader().tx);
    }

    @Test
    public void encodesEachMessageKindsSections() throws Exception {
        StartMessage start = new StartMessage();
        start.setGUID("video-1");
        start.setVideoURL("https://video/1.m3u8");
        // Cue points are longs; index 1 holds 20, which the encoded array keeps in order.
        start.setCuepoints(new ArrayList<>(Arrays.asList(10L, 20L)));
        start.setDrmType("widevine");
        JSONObject startBody = codec.encode(start).getJSONObject("b");
        assertEquals("start_video", startBody.getJSONObject("cmd").getString("name"));
        assertEquals("app", startBody.getJSONObject("cmd").getString("ns"));
        assertEquals("video-1", startBody.getJSONObject("vinfo").getString("id"));
        assertEquals("https://video/1.m3u8", startBody.getJSONObject("vinfo").getString("url"));
        assertEquals(20L, startBody.getJSONObject("vinfoext").getJSONArray("cuepoints").getLong(1));
        assertEquals("widevine", startBody.getJSONObject("vinfoext").getString("drmtype"));

        // A plain video info message carries no extended info
        assertFalse(codec.encode(new VideoInfoMessage()).getJSONObject("b").has("vinfoext"));

        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("ad_break");
        event.setEventData(new JSONObject().put("length", 30));
        JSONObject einfo = codec.encode(event).getJSONObject("b").getJSONObject("einfo");
        assertEquals("ad_break", einfo.getString("type"));
        assertEquals(30, einfo.getJSONObject("data").getInt("length"));

        SenderTestGetVideoInfoMessage test = new SenderTestGetVideoInfoMessage();
        // A set error is written with its code as method and its text as description; without an
        // error the key is left out.
        test.error = BelsarioError.newError("COMMAND_FAILED", "no video");
        JSONObject testBody = codec.encode(test).getJSONObject("b");
        assertEquals("test", testBody.getJSONObject("cmd").getString("ns"));
        assertTrue(testBody.has("vinfoext"));
        assertEquals("COMMAND_FAILED", testBody.getJSONObject("error").getString("method"));
        assertEquals("no video", testBody.getJSONObject("error").getString("description"));
        assertFalse(codec.encode(new SenderTestGetVideoInfoMessage()).getJSONObject("b").has("error"));

        // The track ID string becomes the enableTrack parameter.
        JSONObject captionsCmd = codec.encode(new ClosedCaptionsMessage("3")).getJSONObject("b").getJSONObject("cmd");
        assertEquals("enableTrack", captionsCmd.getString("name"));
        assertEquals("3", captionsCmd.getString("param"));

        // For changeAudioTrack the string argument becomes the parameter.
        JSONObject audioCmd = codec.encode(new VideoTrackMessage("2", 2)).getJSONObject("b").getJSONObject("cmd");
        assertEquals("changeAudioTrack", audioCmd.getString("name"));
        assertEquals("2", audioCmd.getString("param"));
    }

    @Test
    public void decodesAStatusWithTracksAdAndExtendedInfo() throws Exception {
        SyncMessage message = decode("{\"h\":{\"id\":\"android_tv-1\",\"tx\":4,\"ss\":\"s\",\"ssinfo\":{\"k\":1}},"
                + "\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"video\",\"name\":\"status\",\"type\":\"upd\"},"
                + "\"vinfo\":{\"islive\":true},\"vinfoext\":{\"title\":\"T\",\"subtitle\":\"S\",\"desc\":\"D\",\"imgurl\":\"I\",\"isdvrsupported\":true},"
                + "\"vstatus\":{\"id\":\"v1\",\"st\":\"playing\",\"du\":600,\"po\":61,\"vol\":null,\"caps\":5,"
                + "\"tr\":{\"currentTextTrack\":{\"screenTrackId\":1,\"languageCode\":\"en\"},\"availableTextTracks\":[{\"screenTrackId\":1,\"languageCode\":\"en\"},{\"screenTrackId\":2,\"languageCode\":\"fr\"}],"
                + "\"currentAudioTrack\":{\"screenTrackId\":7,\"languageCode\":\"de\",\"displayName\":\"Deutsch\"},\"availableAudioTracks\":[{\"screenTrackId\":7,\"languageCode\":\"de\",\"displayName\":\"Deutsch\"}]}},"
                + "\"adstatus\":{\"id\":\"ad1\",\"st\":\"playing\",\"du\":30,\"po\":5,\"qu\":2}}}");

        VideoStatusMessage status = (VideoStatusMessage) message;
        assertEquals("android_tv-1", status.getHeader().senderID);
        assertEquals(4, status.getHeader().tx);
        // The ssinfo object is kept on the decoded header as JSON.
        assertEquals(1, status.getHeader().ssInfo.getInt("k"));
        assertEquals("upd", status.getType());
        assertTrue(status.isLive());
        assertEquals("T", status.getTitle());
        assertEquals("S", status.getSubTitle());
        assertTrue(status.isDVRSupported());
        assertEquals("v1", status.getGUID());
        assertEquals("playing", status.getVideoStatus());
        assertEquals(600, status.getVideoDuration());
        assertEquals(61, status.getVideoPosition());
        // A null vol is read as 100.
        assertEquals(100, status.getVolumeLevel());
        // The caps value is read as a set of allowed controls; with 5, play-pause is allowed and
        // seek-forward is not.
        assertTrue(status.mayPlayPause());
        assertFalse(status.maySeekForward());
        assertEquals(2, status.getClosedCaptions().getAvailableTracks().size());
        assertEquals("en", status.getClosedCaptions().getCurrentTextTrack().getLanguageCode());
        assertEquals("Deutsch", status.getAudioTracks().getCurrentAudioTrack().getDisplayName());
        assertEquals(1, status.getAudioTracks().getAvailableTracks().size());
        // The presence of an adstatus section makes hasAd true, and its id, du and qu fill the ad
        // ID, duration and quartile.
        assertTrue(status.hasAd());
        assertEquals("ad1", status.getAdID());
        assertEquals(30, status.getAdDuration());
        assertEquals(2, status.getAdQuartile());
    }

    @Test
    public void decodesHellosAndOllehsWithTheirVideoStatus() throws Exception {
        // One body template, with the command name filled in by String.format, serves both hello
        // and olleh; vip is the string true.
        String body = "\"cmd\":{\"ns\":\"channel\",\"name\":\"%s\",\"type\":\"req\"},"
                + "\"hstatus\":{\"id\":\"android_tv-1\",\"type\":\"tv\",\"vip\":\"true\"},"
                + "\"vinfo\":{\"islive\":true},\"vinfoext\":{\"title\":\"T\"},\"vstatus\":{\"id\":\"v1\",\"po\":12}";

        HelloMessage hello = (HelloMessage) decode("{\"h\":{\"id\":\"android_tv-1\"},\"b\":{\"vers\":1," + String.format(body, "hello") + "}}");
        assertEquals("android_tv-1", hello.getSenderID());
        assertEquals("tv", hello.getSenderType());
        // Because vip is true, the GUID and position are read from vstatus, and the live flag and
        // title from vinfo and vinfoext.
        assertTrue(hello.isVideoInProgress());
        assertEquals("v1", hello.getGUID());
        assertEquals(12, hello.getVideoPosition());
        assertTrue(hello.isLive());
        assertEquals("T", hello.getTitle());

        OllehMessage olleh = (OllehMessage) decode("{\"h\":{\"id\":\"android_tv-1\"},\"b\":{\"vers\":1," + String.format(body, "olleh") + "}}");
        assertEquals("tv", olleh.getSenderType());
        assertEquals("v1", olleh.getGUID());
        assertEquals(12, olleh.getVideoPosition());
        // An olleh still reads the GUID and position but leaves live false and the title empty
        // despite vinfo and vinfoext.
        assertFalse(olleh.isLive());
        assertEquals("", olleh.getTitle());

        // Only vip's value is the quoted true, so the replace turns it into boolean false; with no
        // h section the header is null.
        HelloMessage notPlaying = (HelloMessage) decode("{\"b\":{\"vers\":1," + String.format(body, "hello").replace("\"true\"", "false") + "}}");
        assertFalse(notPlaying.isVideoInProgress());
        assertEquals("", notPlaying.getGUID());
        // With no video in progress the GUID stays at its empty default.
        assertNull(notPlaying.getHeader());
    }

    @Test
    public void decodesEventsTestMessagesAndOtherNames() throws Exception {
        SyncMessageEvent event = (SyncMessageEvent) decode("{\"h\":{},\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"video\",\"name\":\"event\",\"type\":\"req\",\"param\":\"x\"},"
                + "\"einfo\":{\"type\":\"ad_break\",\"data\":{\"length\":30}}}}");
        assertEquals("ad_break", event.getEventName());
        assertEquals(30, event.getEventData().getInt("length"));
        // The cmd param is read onto the event alongside the einfo type and data.
        assertEquals("x", event.getParam());

        assertTrue(decode("{\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"test\",\"name\":\"test_get_video_info\",\"type\":\"req\"}}}")
                instanceof SenderTestGetVideoInfoMessage);
        // Commands without a decoder decode to nothing; unknown names are read as hellos
        assertNull(decode("{\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"video\",\"name\":\"pause\",\"type\":\"req\"}}}"));
        assertSame(HelloMessage.class, decode("{\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"app\",\"name\":\"what_video\",\"type\":\"req\"}}}").getClass());
        // A cmd with no name decodes to null.
        assertNull(decode("{\"b\":{\"vers\":1,\"cmd\":{\"ns\":\"video\"}}}"));

        // getCodec returns null both for a body version of 2 and for a message with no body.
        assertNull(SyncCodecFactory.getCodec(new JSONObject("{\"b\":{\"vers\":2}}")));
        assertNull(SyncCodecFactory.getCodec(new JSONObject("{\"h\":{}}")));
    }
}
