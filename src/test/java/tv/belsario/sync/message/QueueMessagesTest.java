/*
 * Robolectric tests of queue messages encoded by SyncMessageCodecV1, and of the queue model's
 * rules. The first test checks a queue_start request in four ways: its cmd section, the index of
 * the first item, items written in index order whatever the list order, and each video field's key
 * in vinfo or vinfoext. The second test checks three things: SyncQueueItem ordering by index,
 * SyncVideoInfo defaults, and a queue_insert with no first item and an empty list.
 */
package tv.belsario.sync.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.sync.message.queue.message.QueueInsertMessage;
import tv.belsario.sync.message.queue.message.QueueStartMessage;
import tv.belsario.sync.message.queue.model.SyncQueueInfo;
import tv.belsario.sync.message.queue.model.SyncQueueItem;
import tv.belsario.sync.message.video.SyncVideoInfo;

@RunWith(RobolectricTestRunner.class)
public class QueueMessagesTest {

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    /**
     * Builds an item whose title is derived from its GUID, so each one is distinct without a full
     * builder.
     */
    private static SyncQueueItem item(int index, String guid) {
        return new SyncQueueItem(index, new SyncVideoInfo.Builder().setGuid(guid).setTitle("Title " + guid).build());
    }

    @Test
    public void encodesAQueueStartWithItsItemsInOrder() throws Exception {
        // Every builder field is set, so each key the encoder writes for a video can be checked.
        SyncVideoInfo video = new SyncVideoInfo.Builder()
                .setGuid("v2").setTitle("Two").setDescription("Second").setImageUrl("https://img/2")
                .setLive(true).setVideoStreamUrl("https://video/2.mpd").setVideoStreamProtocolType("dash")
                .setAdCuePoints(new JSONArray().put(15)).setCustomMetadata(new JSONObject().put("genre", "news"))
                .setCustomStreamInfo(new JSONObject().put("cdn", "a")).setDrmType("widevine")
                .setDrmLicenseUrl("https://license").setCustomDrmData("token").build();
        SyncQueueItem second = new SyncQueueItem(1, video);
        SyncQueueItem first = item(0, "v1");

        // The list is given as second then first; the asserts below expect the encoded items in
        // index order, 0 then 1.
        JSONObject body = SyncMessageCodecV1.getInstance()
                .encode(new QueueStartMessage(new SyncQueueInfo(second, Arrays.asList(second, first)))).getJSONObject("b");

        JSONObject cmd = body.getJSONObject("cmd");
        assertEquals("queue_start", cmd.getString("name"));
        assertEquals("video", cmd.getString("ns"));
        assertEquals("req", cmd.getString("type"));
        JSONObject queue = body.getJSONObject("queue");
        // first holds the index of the item passed as the queue's first, which is 1 here.
        assertEquals(1, queue.getInt("first"));
        JSONArray items = queue.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(0, items.getJSONObject(0).getInt("index"));
        assertEquals("v1", items.getJSONObject(0).getJSONObject("vinfo").getString("id"));
        JSONObject item = items.getJSONObject(1);
        assertEquals(1, item.getInt("index"));
        assertEquals("v2", item.getJSONObject("vinfo").getString("id"));
        // The stream URL and live flag go under vinfo; titles, images, cue points, DRM and custom
        // data go under vinfoext.
        assertEquals("https://video/2.mpd", item.getJSONObject("vinfo").getString("url"));
        assertTrue(item.getJSONObject("vinfo").getBoolean("islive"));
        JSONObject vinfoext = item.getJSONObject("vinfoext");
        assertEquals("Two", vinfoext.getString("title"));
        assertEquals("Second", vinfoext.getString("desc"));
        assertEquals("https://img/2", vinfoext.getString("imgurl"));
        assertEquals(15, vinfoext.getJSONArray("cuepoints").getInt(0));
        assertEquals("news", vinfoext.getJSONObject("custommetadata").getString("genre"));
        assertEquals("dash", vinfoext.getString("protocoltype"));
        assertEquals("widevine", vinfoext.getString("drmtype"));
        assertEquals("https://license", vinfoext.getString("drmlicenseurl"));
        assertEquals("token", vinfoext.getString("drmcustomdata"));
        assertEquals("a", vinfoext.getJSONObject("customstreaminfo").getString("cdn"));
    }

    @Test
    public void queueRules() throws Exception {
        List<SyncQueueItem> items = new ArrayList<>(Arrays.asList(item(2, "c"), item(0, "a"), item(1, "b")));
        // Sorting uses SyncQueueItem's own ordering; indexes 2, 0, 1 come out as 0, 1, 2.
        Collections.sort(items);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(items.get(0).getIndex(), items.get(1).getIndex(), items.get(2).getIndex()));
        // Comparison looks only at the index, so two items at index 1 with different GUIDs compare
        // as 0.
        assertEquals(0, item(1, "x").compareTo(item(1, "y")));

        // A builder with nothing set yields an empty GUID and an empty cue point array rather than
        // null.
        SyncVideoInfo defaults = new SyncVideoInfo.Builder().build();
        assertEquals("", defaults.getGuid());
        assertEquals(0, defaults.getAdCuePoints().length());

        JSONObject body = SyncMessageCodecV1.getInstance()
                .encode(new QueueInsertMessage(new SyncQueueInfo(null, new ArrayList<>()))).getJSONObject("b");
        assertEquals("queue_insert", body.getJSONObject("cmd").getString("name"));
        // A null first item is encoded as -1, and an empty list as an empty items array.
        assertEquals(-1, body.getJSONObject("queue").getInt("first"));
        assertEquals(0, body.getJSONObject("queue").getJSONArray("items").length());
    }
}
