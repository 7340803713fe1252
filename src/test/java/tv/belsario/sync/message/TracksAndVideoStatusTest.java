/*
 * Checks the sync message classes for video tracks and playback status. Track commands pick their
 * name from the track ID and kind. Text and audio track statuses are parsed from JSON and written
 * back out by VideoTracksHelper. VideoStatusMessage turns capability bits into may* checks and
 * builds a readable summary line.
 */
package tv.belsario.sync.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.utils.VideoTracksHelper;

@RunWith(RobolectricTestRunner.class)
public class TracksAndVideoStatusTest {

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    @Test
    public void trackCommandsAndTrackStatusRoundTrip() throws Exception {
        // A null caption track maps to disableTrack, and its parameter is the empty string rather
        // than null.
        assertEquals("disableTrack", new ClosedCaptionsMessage(null).getName());
        assertEquals("", new ClosedCaptionsMessage(null).getParam());
        // For kind 1 the name depends on the ID: "4" enables the track, while an empty ID disables
        // it just as null does.
        assertEquals("enableTrack", new VideoTrackMessage("4", 1).getName());
        assertEquals("disableTrack", new VideoTrackMessage("", 1).getName());
        // Kind 2 stays changeAudioTrack even for a null ID, whose parameter is again the empty
        // string.
        assertEquals("changeAudioTrack", new VideoTrackMessage(null, 2).getName());
        assertEquals("", new VideoTrackMessage(null, 2).getParam());

        // The fixture carries all four keys, so a full status must serialize back to the same
        // string; since the check compares toString output, the helper must also write the keys in
        // this order.
        JSONObject tr = new JSONObject("{\"currentTextTrack\":{\"screenTrackId\":2,\"languageCode\":\"fr\"},"
                + "\"availableTextTracks\":[{\"screenTrackId\":1,\"languageCode\":\"en\"},{\"screenTrackId\":2,\"languageCode\":\"fr\"}],"
                + "\"currentAudioTrack\":{\"screenTrackId\":5,\"languageCode\":\"de\",\"displayName\":\"Deutsch\"},"
                + "\"availableAudioTracks\":[{\"screenTrackId\":5,\"languageCode\":\"de\",\"displayName\":\"Deutsch\"}]}");
        VideoStatusMessage status = new VideoStatusMessage();
        status.setClosedCaptions(new SyncTextTrackStatus(tr));
        status.setAudioTracks(new SyncAudioTrackStatus(tr));

        assertEquals(tr.toString(), VideoTracksHelper.Companion.getVideoTrackStatus(status).toString());
        // With no tracks at all the helper writes no keys, not even empty ones.
        assertEquals(0, VideoTracksHelper.Companion.getVideoTrackStatus(new VideoStatusMessage()).length());
    }

    @Test
    public void trackStatusReadsOnlyWithACurrentTrackKey() throws Exception {
        // Available tracks alone do not count: without a currentTextTrack key, areTracksAvailable
        // stays false.
        SyncTextTrackStatus noCurrent = new SyncTextTrackStatus(new JSONObject("{\"availableTextTracks\":[{\"screenTrackId\":1}]}"));
        assertFalse(noCurrent.areTracksAvailable());

        SyncTextTrackStatus emptyCurrent = new SyncTextTrackStatus(new JSONObject(
                "{\"currentTextTrack\":{},\"availableTextTracks\":[{\"screenTrackId\":1},\"x\"]}"));
        // An empty current object parses to no current track instead of failing.
        assertNull(emptyCurrent.getCurrentTextTrack());
        // The string "x" still takes a slot in the list, as a track whose ID falls back to -1.
        assertEquals(2, emptyCurrent.getAvailableTracks().size());
        assertEquals(-1, emptyCurrent.getAvailableTracks().get(1).getTrackId());

        SyncAudioTrackStatus audio = new SyncAudioTrackStatus(new JSONObject("{\"availableAudioTracks\":[{\"screenTrackId\":1}]}"));
        assertFalse(audio.areTracksAvailable());
        // A null JSON object is accepted and simply gives no tracks.
        assertFalse(new SyncAudioTrackStatus(null).areTracksAvailable());

        // Only text tracks: "tr" has no audio keys
        VideoStatusMessage status = new VideoStatusMessage();
        // A new message already has a caption status with a mutable list, so a track can be added
        // in place.
        status.getClosedCaptions().getAvailableTracks().add(new SyncTextTrack(3, "es"));
        JSONObject tracks = VideoTracksHelper.Companion.getVideoTrackStatus(status);
        // With available text tracks but no current one, the helper still writes currentTextTrack
        // as an empty object and leaves every audio key out.
        assertEquals(0, tracks.getJSONObject("currentTextTrack").length());
        assertFalse(tracks.has("availableAudioTracks"));
    }

    @Test
    public void capabilitiesAdStatusAndDisplayText() {
        VideoStatusMessage status = new VideoStatusMessage();
        assertFalse(status.mayPlayPause());
        // 0x1A is binary 11010 (2 + 8 + 16), and with it exactly three checks pass: forward seek,
        // captions and volume.
        status.setCapabilities(0x1A);
        assertFalse(status.mayPlayPause());
        assertTrue(status.maySeekForward());
        assertFalse(status.maySeekBackward());
        assertTrue(status.mayShowCaptions());
        assertTrue(status.mayAdjustVolume());
        // Without ad data the quartile reads -1.
        assertEquals(-1, status.getAdQuartile());

        status.setGUID("v1");
        status.setVideoStatus("playing");
        // Only the end of the summary is fixed: the GUID and the status, separated by spaces.
        assertTrue(status.toString().endsWith(" v1 playing"));
        status.setVideoPosition(65);
        status.setVideoDuration(3725);
        // 65 s prints as 1:05 with no hour field, and 3725 s (1 h, 2 min, 5 s) prints as 1:02:05.
        assertTrue(status.toString().endsWith(" v1 playing 1:05/1:02:05"));

        status.setAdStatus("paused");
        status.setAdPosition(5);
        status.setAdDuration(30);
        // Setting the ad fields alone leaves the text unchanged; the ad part appears only once
        // hasAd is true.
        assertTrue(status.toString().endsWith("1:02:05"));
        status.setHasAd(true);
        // The ad part uses the same time format: 5 s as 0:05 and 30 s as 0:30.
        assertTrue(status.toString().endsWith("1:02:05 ad(paused 0:05/0:30)"));
    }
}
