/*
 * Converts sync messages to and from version-1 JSON, where each message is an object with a header
 * "h" and a body "b" whose "cmd" block names the command. encode chooses the body layout from the
 * message's runtime class (hello, video info, event or queue). It fills the header partly from the
 * message's header and partly from this device's identity. decode reads the header and dispatches
 * the body on cmd.name to a per-command decoder. It then attaches the header to the result. Shared
 * helpers for the cmd, vstatus, vinfoext and adstatus blocks are reused across those decoders.
 */
package tv.belsario.sync.message.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncAudioTrackStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoInfoMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.sync.message.queue.message.QueueMessage;
import tv.belsario.sync.message.queue.model.SyncQueueInfo;
import tv.belsario.sync.message.queue.model.SyncQueueItem;
import tv.belsario.sync.message.video.SyncVideoInfo;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;
import tv.belsario.utils.RemoteDeviceUtils;

public class SyncMessageCodecV1 implements ISyncMessageCodec {

    public static final String LOG_TAG = "SyncMessageCodecV1";

    /**
     * Builds the codec on the first call and returns that same instance afterwards. Sharing one
     * instance works because the codec keeps no per-message fields.
     */
    public static SyncMessageCodecV1 getInstance() {

        if (null == instance) {
            instance = new SyncMessageCodecV1();
        }

        return instance;
    }

    private static SyncMessageCodecV1 instance = null;

    @Override
    public JSONObject encode(SyncMessage message) throws JSONException {

        // vers and cmd are written for every message class. The class-specific blocks are added
        // after them.
        JSONObject body = new JSONObject();
        body.put("vers", SyncMessages.VERS1);
        body.put("cmd", encodeCommand(message));

        // The vinfoext lines below cast a HelloMessage to VideoInfoMessage, which throws
        // ClassCastException unless a hello is also a VideoInfoMessage. For the same reason this
        // test must stay ahead of the VideoInfoMessage branch, which would otherwise claim hellos.
        if (message instanceof HelloMessage) {

            JSONObject hstatus = new JSONObject();
            hstatus.put("id", ((HelloMessage) message).getSenderID());
            hstatus.put("type", ((HelloMessage) message).getSenderType());
            // vip goes out as the string "true" or "false". decodeHello reads it back with
            // getBoolean, which org.json accepts for those two strings.
            hstatus.put("vip", String.valueOf(((HelloMessage) message).isVideoInProgress()));
            body.put("hstatus", hstatus);

            JSONObject vinfo = new JSONObject();
            vinfo.put("id", ((HelloMessage) message).getGUID());
            vinfo.put("url", ((HelloMessage) message).getVideoURL());
            vinfo.put("deeplink", ((HelloMessage) message).getDeeplink());
            vinfo.put("islive", ((HelloMessage) message).isLive());
            body.put("vinfo", vinfo);

            JSONObject vinfoext = new JSONObject();
            vinfoext.put("title", ((VideoInfoMessage) message).getTitle());
            vinfoext.put("desc", ((VideoInfoMessage) message).getVideoDescription());
            vinfoext.put("imgurl", ((VideoInfoMessage) message).getImageURL());
            body.put("vinfoext", vinfoext);

        } else if (message instanceof VideoInfoMessage) {

            JSONObject vinfo = new JSONObject();
            vinfo.put("id", ((VideoInfoMessage) message).getGUID());
            vinfo.put("url", ((VideoInfoMessage) message).getVideoURL());
            vinfo.put("islive", ((VideoInfoMessage) message).isLive());
            vinfo.put("deeplink", ((VideoInfoMessage) message).getDeeplink());
            body.put("vinfo", vinfo);

            // Only start and test-get-video-info messages carry the full vinfoext. Any other
            // VideoInfoMessage sends just id, url, islive and deeplink.
            if (shouldIncludeExtendedInfo(message)) {
                JSONObject vinfoext = new JSONObject();
                vinfoext.put("title", ((VideoInfoMessage) message).getTitle());
                vinfoext.put("desc", ((VideoInfoMessage) message).getVideoDescription());
                vinfoext.put("imgurl", ((VideoInfoMessage) message).getImageURL());
                vinfoext.put("cuepoints", JSONUtils.toJSONArray(((VideoInfoMessage) message).getCuepoints()));
                vinfoext.put("isdvrsupported", ((VideoInfoMessage) message).isDVRSupported());
                vinfoext.put("custommetadata", ((VideoInfoMessage) message).getCustomMetadata());
                vinfoext.put("protocoltype",((VideoInfoMessage) message).getProtocolType());
                vinfoext.put("drmtype",((VideoInfoMessage) message).getDrmType());
                vinfoext.put("drmlicenseurl",((VideoInfoMessage) message).getDrmLicenseURL());
                vinfoext.put("drmcustomdata",((VideoInfoMessage) message).getDrmCustomData());
                vinfoext.put("customstreaminfo",((VideoInfoMessage) message).getCustomStreamInfo());
                // The "tracks" key carries the current-tracks JSON object, not the VideoTrackInfo
                // list.
                vinfoext.put("tracks",((VideoInfoMessage) message).getCurrentTracks());
                body.put("vinfoext", vinfoext);
            }

        } else if (message instanceof SyncMessageEvent) {

            JSONObject einfo = new JSONObject();
            einfo.put("type", ((SyncMessageEvent) message).getEventName());
            einfo.put("data", ((SyncMessageEvent) message).getEventData());
            body.put("einfo", einfo);

        } else if (message instanceof QueueMessage) {

            body.put("queue", encodeQueue(((QueueMessage) message).getSyncQueueInfo()));
        }

        // This check sits outside the else-if chain, so the error block is added on top of
        // whatever body layout the message already got. It is added only when error is non-null.
        if (message instanceof SenderTestGetVideoInfoMessage) {
            if (null != ((SenderTestGetVideoInfoMessage)message).error) {
                body.put("error", ((SenderTestGetVideoInfoMessage)message).encodeError());
            }
        }


        // id, ss, ssinfo and tx come from the message's own header, so getHeader must return a
        // header before encoding. nm, ty and st always describe this device, whatever header the
        // message holds.
        JSONObject header = new JSONObject();
        header.put("id", message.getHeader().senderID);
        header.put("nm", RemoteDeviceUtils.getRemoteDeviceName());
        header.put("ss", message.getHeader().ss);
        header.put("ssinfo", message.getHeader().ssInfo);
        header.put("tx", message.getHeader().tx);
        header.put("ty", IDUtils.getMySenderType());
        header.put("st", IDUtils.getMySenderSubType());

        JSONObject encodedMessage = new JSONObject();
        encodedMessage.put("h", header);
        encodedMessage.put("b", body);

        Logger.d(LOG_TAG, "encode msg: " + (null != encodedMessage ? encodedMessage.toString() : "null"));

        return encodedMessage;
    }

    /**
     * Decides whether a VideoInfoMessage gets the full vinfoext block. Only the start and
     * test-get-video-info classes qualify.
     */
    private boolean shouldIncludeExtendedInfo(SyncMessage message) {

        if (message instanceof StartMessage || message instanceof SenderTestGetVideoInfoMessage) {
            return true;
        }

        return false;
    }

    /**
     * {"first": index of the first item or -1, "items": [{"index", "vinfo", "vinfoext"}]}, the
     * items in index order.
     */
    private JSONObject encodeQueue(SyncQueueInfo queueInfo) throws JSONException {

        JSONObject queue = new JSONObject();
        // first is -1 when the queue has no first item, otherwise that item's index. For example,
        // items at indexes 3 and 5 with item 5 first give "first": 5.
        queue.put("first", null != queueInfo.getFirstQueueItem() ? queueInfo.getFirstQueueItem().getIndex() : -1);

        // Sorting a copy leaves the order of the list inside queueInfo untouched. The sort relies
        // on SyncQueueItem's natural ordering.
        List<SyncQueueItem> queueItems = new ArrayList<>(queueInfo.getSyncQueueItems());
        Collections.sort(queueItems);

        JSONArray items = new JSONArray();
        for (SyncQueueItem queueItem : queueItems) {
            SyncVideoInfo video = queueItem.getSyncVideoInfo();

            // Unlike the single-video vinfoext, queue entries omit deeplink, isdvrsupported and
            // tracks. Cue points are put exactly as getAdCuePoints returns them, not through
            // JSONUtils.
            JSONObject vinfo = new JSONObject();
            vinfo.put("id", video.getGuid());
            vinfo.put("url", video.getVideoStreamUrl());
            vinfo.put("islive", video.isLive());

            JSONObject vinfoext = new JSONObject();
            vinfoext.put("title", video.getTitle());
            vinfoext.put("desc", video.getDescription());
            vinfoext.put("imgurl", video.getImageUrl());
            vinfoext.put("cuepoints", video.getAdCuePoints());
            vinfoext.put("custommetadata", video.getCustomMetadata());
            vinfoext.put("protocoltype", video.getVideoStreamProtocolType());
            vinfoext.put("drmtype", video.getDrmType());
            vinfoext.put("drmlicenseurl", video.getDrmLicenseUrl());
            vinfoext.put("drmcustomdata", video.getCustomDrmData());
            vinfoext.put("customstreaminfo", video.getCustomStreamInfo());

            JSONObject item = new JSONObject();
            item.put("index", queueItem.getIndex());
            item.put("vinfo", vinfo);
            item.put("vinfoext", vinfoext);
            items.put(item);
        }
        queue.put("items", items);

        return queue;
    }

    private JSONObject encodeCommand(SyncMessage command) throws JSONException {

        JSONObject encodedCommand = new JSONObject();

        encodedCommand.put("type", command.getType());
        encodedCommand.put("ns", command.getNamespace());
        encodedCommand.put("name", command.getName());
        // A param equal to "NONE" is left out of the cmd block entirely. Any other value, for
        // example "30", is sent as "param".
        if (!"NONE".equals(command.getParam())) {
            encodedCommand.put("param", command.getParam());
        }

        return encodedCommand;
    }

    // -----------------------------------------------------------------------
    // JSON -> Command Decoder
    // -----------------------------------------------------------------------

    /**
     * Decode a sync command from JSONObject
     *
     * @param message - the encoded message with header "h" and body "b"
     * @return the decoded SyncMessage, or null if the body could not be decoded
     */
    @Override
    public SyncMessage decode(JSONObject message) throws JSONException {

        // The header is optional. Without "h", the decoded message receives a null header through
        // setHeader.
        SyncMessageHeader header = null;
        SyncMessage syncMessage = null;

        if (message.has("h")) {
            header = decodeHeader(message.getJSONObject("h"));
        }
        // A body that decodes to null makes decode return null, and the already decoded header is
        // discarded.
        if (message.has("b")) {
            syncMessage = decodeBody(message.getJSONObject("b"));
        }

        if (syncMessage != null) {
            syncMessage.setHeader(header);
        }

        Logger.d(LOG_TAG, "decode msg: " + (null != syncMessage ? syncMessage.toString() : "null"));

        return syncMessage;
    }

    private SyncMessageHeader decodeHeader(JSONObject messageHeader) throws JSONException {

        // Every header key is optional, and missing keys keep SyncMessageHeader's defaults. tx
        // must be numeric, or getInt throws JSONException, which propagates out of decode.
        SyncMessageHeader header = new SyncMessageHeader();

        if (messageHeader.has("id")) {
            header.senderID = messageHeader.getString("id");
        }
        if (messageHeader.has("tx")) {
            header.tx = messageHeader.getInt("tx");
        }
        if (messageHeader.has("ss")) {
            header.ss = messageHeader.getString("ss");
        }
        if (messageHeader.has("ssinfo")) {
            header.ssInfo = messageHeader.optJSONObject("ssinfo");
            // returns null with no fallback value if not found
        }

        return header;
    }

    private SyncMessage decodeBody(JSONObject body) throws JSONException {

        String commandName;
        // the decoded command name
        SyncMessage toReturn = null;

        if (body.has("cmd")) {
            JSONObject command = body.getJSONObject("cmd");

            if (command.has("name")) {
                commandName = command.getString("name");
                // Dispatch depends only on the command name. "hello" and any name not listed here
                // are both decoded as a hello message.
                switch (commandName) {

                    case "olleh":
                        toReturn = decodeOlleh(body);
                        break;
                    case "launch_applet":
                        toReturn = decodeAppletLaunch(body);
                        break;
                    case "start_video":
                        toReturn = decodeVideoStart(body);
                        break;
                    case "status":
                        toReturn = decodeVideoStatusBody(body);
                        break;
                    case "play":
                        toReturn = decodeVideoPlay(body);
                        break;
                    case "pause":
                        toReturn = decodeVideoPause(body);
                        break;
                    case "seek":
                        toReturn = decodeVideoSeek(body);
                        break;
                    case "stop":
                        toReturn = decodeVideoStop(body);
                        break;
                    case "exit":
                        toReturn = decodeVideoExit(body);
                        break;
                    case "mute":
                        toReturn = decodeVideoMute(body);
                        break;
                    case "unmute":
                        toReturn = decodeVideoUnMute(body);
                        break;
                    case "vol_up":
                        toReturn = decodeVideoVolumeUp(body);
                        break;
                    case "vol_down":
                        toReturn = decodeVideoVolumeDown(body);
                        break;
                    case "ccavailable":
                        toReturn = decodeVideoCC(body);
                        break;
                    case "test_get_video_info":
                        toReturn = decodeTestGetVideoInfo(body);
                        break;
                    case "event":
                        toReturn = decodeEvent(body);
                        break;

                    case "hello":
                    default:
                        toReturn = decodeHello(body);
                        break;
                }
            } else {
                // A cmd without a name cannot be dispatched, so null is returned and the whole
                // body is logged.
                toReturn = null;
                Logger.e(LOG_TAG,
                        String.format("Cannot decode SYNC command %s", (null != body ? body.toString() : "NULL")));
            }
        } else {
            Logger.e(LOG_TAG,
                    String.format("Cannot decode SYNC command %s", (null != body ? body.toString() : "NULL")));
        }

        // return the decoded command
        return toReturn;
    }

    /**
     * Builds a HelloMessage from the cmd and hstatus blocks. vstatus, vinfo and vinfoext are read
     * only when hstatus.vip is present and true, so they are ignored when vip is false or absent,
     * even if they were sent.
     */
    private SyncMessage decodeHello(JSONObject body) throws JSONException {

        HelloMessage helloMessage = new HelloMessage();
        boolean isVideoInProgress;

        if (body.has("cmd")) {
            decodeSyncCommand(helloMessage, body.getJSONObject("cmd"));
        }

        // hstatus
        if (body.has("hstatus")) {
            JSONObject hstatus = body.getJSONObject("hstatus");

            // Sender ID
            if (hstatus.has("id")) {
                helloMessage.setSenderID(hstatus.optString("id"));
            }

            // Sender type
            if (hstatus.has("type")) {
                helloMessage.setSenderType(hstatus.getString("type"));
            }

            // Video in progress
            if (hstatus.has("vip")) {
                isVideoInProgress = hstatus.getBoolean("vip");
                helloMessage.setVideoInProgress(isVideoInProgress);

                if (isVideoInProgress) {
                    if (body.has("vstatus")) { // A video is in progress
                        decodeVideoStatus(helloMessage, body.getJSONObject("vstatus"));
                    }

                    // vinfo.islive is applied after vstatus, so when both carry islive the vinfo
                    // value wins. For example, vstatus islive true and vinfo islive false leave
                    // the message not live.
                    if (body.has("vinfo")) {
                        JSONObject vinfo = body.getJSONObject("vinfo");
                        if (vinfo.has("islive")) {
                            helloMessage.setIsLive(vinfo.getBoolean("islive"));
                        }
                    }

                    if (body.has("vinfoext")) { // A video is in progress
                        decodeExtendedVideoInfo(helloMessage, body.getJSONObject("vinfoext"));
                    }
                }
            }
        }

        return helloMessage;
    }

    /**
     * Handles hstatus the same way as decodeHello. With a video in progress, though, only vstatus
     * is read, and any vinfo or vinfoext in an olleh body is ignored.
     */
    private SyncMessage decodeOlleh(JSONObject body) throws JSONException {

        OllehMessage ollehMessage = new OllehMessage();
        boolean isVideoInProgress;

        if (body.has("cmd")) {
            decodeSyncCommand(ollehMessage, body.getJSONObject("cmd"));
        }

        // hstatus
        if (body.has("hstatus")) {
            JSONObject hstatus = body.getJSONObject("hstatus");

            // Sender ID
            if (hstatus.has("id")) {
                ollehMessage.setSenderID(hstatus.optString("id"));
            }

            // Sender type
            if (hstatus.has("type")) {
                ollehMessage.setSenderType(hstatus.getString("type"));
            }

            // Video in progress
            if (hstatus.has("vip")) {
                isVideoInProgress = hstatus.getBoolean("vip");
                ollehMessage.setVideoInProgress(isVideoInProgress);

                if (isVideoInProgress && body.has("vstatus")) // A video is in progress
                {
                    decodeVideoStatus(ollehMessage, body.getJSONObject("vstatus"));
                }
            }
        }

        return ollehMessage;
    }


    private SyncMessage decodeAppletLaunch(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoStart(JSONObject body) {

        return null;
    }

    /**
     * Blocks are applied in the order vinfo, vinfoext, vstatus, so an islive inside vstatus
     * overrides vinfo.islive. This is the reverse of decodeHello.
     */
    private SyncMessage decodeVideoStatusBody(JSONObject body) throws JSONException {

        VideoStatusMessage videoStatusMessage = new VideoStatusMessage();

        if (body.has("cmd")) {
            decodeSyncCommand(videoStatusMessage, body.getJSONObject("cmd"));
        }


        // vinfo - islive
        if (body.has("vinfo")) {
            JSONObject vinfo = body.getJSONObject("vinfo");
            if (vinfo.has("islive")) {
                videoStatusMessage.setIsLive(vinfo.getBoolean("islive"));
            }
        }

        // vinfoext (extended video info)
        if (body.has("vinfoext")) {
            decodeExtendedVideoInfo(videoStatusMessage, body.getJSONObject("vinfoext"));
        }

        // vstatus
        if (body.has("vstatus")) {
            decodeVideoStatus(videoStatusMessage, body.getJSONObject("vstatus"));
        }

        // The ad flag is set by the mere presence of adstatus. The block is then decoded only when
        // hasAd reports the flag.
        videoStatusMessage.setHasAd(body.has("adstatus"));


        // adstatus
        // If the videoStatus message includes Ad status
        if (videoStatusMessage.hasAd()) {
            JSONObject adStatus = body.getJSONObject("adstatus");

            decodeAdStatus(videoStatusMessage, adStatus);
        }

        return videoStatusMessage;
    }


    private SyncMessage decodeVideoPlay(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoPause(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoSeek(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoStop(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoExit(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoMute(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoUnMute(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoVolumeUp(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoVolumeDown(JSONObject body) {

        return null;
    }

    private SyncMessage decodeVideoCC(JSONObject body) {

        return null;
    }

    private SyncMessage decodeTestGetVideoInfo(JSONObject body) throws JSONException {

        SenderTestGetVideoInfoMessage message = new SenderTestGetVideoInfoMessage();

        // optJSONObject gives null for a missing or non-object cmd. Such a body still yields a
        // test message with constructor defaults instead of throwing.
        JSONObject cmd = body.optJSONObject("cmd");
        if (null != cmd) {
            decodeSyncCommand(message, cmd);
        }

        return message;
    }

    /**
     * Decodes the basic cmd portion of any SyncMessage from the JSON body.
     *
     * @param command - SyncMessage we are decoding
     * @param cmd     - cmd portion of the JSONbody
     * @throws JSONException
     */
    private void decodeSyncCommand(SyncMessage command, JSONObject cmd) throws JSONException {

        // Every key is optional. Absent keys keep whatever values the message's constructor set.
        if (cmd.has("type")) {
            command.setType(cmd.getString("type"));
        }
        if (cmd.has("ns")) {
            command.setNamespace(cmd.getString("ns"));
        }
        if (cmd.has("name")) {
            command.setName(cmd.getString("name"));
        }
        if (cmd.has("param")) {
            command.setParam(cmd.getString("param"));
        }
        // st is read with optString, so a non-string status is turned into text rather than
        // rejected.
        if (cmd.has("st")) {
            command.setStatus(cmd.optString("st"));
        }
    }

    /**
     * Decodes the vstatus portion of any ISyncVideoStatus.
     *
     * @param command - ISyncVideoStatus command we are decoding
     * @param vstatus - vstatus portion of the body JSONObject
     * @throws JSONException
     */
    private void decodeVideoStatus(ISyncVideoStatus command, JSONObject vstatus) throws JSONException {
        // Video GUID
        if (vstatus.has("id")) {
            // Fields are applied only when their key exists, so an absent key leaves the value
            // that was on the message before.
            command.setGUID(vstatus.getString("id"));
        }

        // Video Status
        if (vstatus.has("st")) {
            command.setVideoStatus(vstatus.getString("st"));
        }

        // Video Duration
        if (vstatus.has("du")) {
            command.setVideoDuration(vstatus.getLong("du"));
        }

        // Video Position
        if (vstatus.has("po")) {
            command.setVideoPosition(vstatus.getLong("po"));
        }

        // Volume Level
        if (vstatus.has("vol") && !vstatus.isNull("vol")) {
            command.setVolumeLevel(vstatus.getInt("vol"));
        }

        // Track Info
        if (vstatus.has("tr")) {
            // The same tr object is passed to both the text-track status and the audio-track
            // status, and each is built from it separately.
            Logger.i(LOG_TAG, "Decoding video tracks\n " + vstatus.optJSONObject("tr"));
            command.setClosedCaptions(new SyncTextTrackStatus(vstatus.optJSONObject("tr")));
            command.setAudioTracks(new SyncAudioTrackStatus(vstatus.optJSONObject("tr")));
        }

        // Critical capabilities
        if (vstatus.has("caps")) {
            command.setCapabilities(vstatus.getInt("caps"));
        }
        // When present, islive inside vstatus overwrites any value set earlier on the same
        // message.
        if (vstatus.has("islive")) {
            command.setIsLive(vstatus.getBoolean("islive"));
        }
    }

    /**
     * Decodes the vinfoext portion of any ISyncVideoInfo.
     *
     * @param cmd - ISyncVideoInfo command we are decoding
     * @param vinfoext - vinfoext portion of the body JSONObject
     * @throws JSONException
     */
    private void decodeExtendedVideoInfo(ISyncVideoInfo cmd, JSONObject vinfoext) throws JSONException, NullPointerException {
        // title
        if (vinfoext.has("title")) {
            cmd.setTitle(vinfoext.getString("title"));
        }

        // subtitle
        if (vinfoext.has("subtitle")) {
            cmd.setSubTitle(vinfoext.getString("subtitle"));
        }


        // imgurl
        if (vinfoext.has("imgurl")) {
            cmd.setImageURL(vinfoext.getString("imgurl"));
        }

        // desc
        if (vinfoext.has("desc")) {
            cmd.setVideoDescription(vinfoext.getString("desc"));
        }
        // isDVRSupported
        if (vinfoext.has("isdvrsupported")) {
            // optBoolean with a default of false turns a value that cannot be read as a boolean
            // into "no DVR support" instead of throwing.
            cmd.setIsDVRSupported(vinfoext.optBoolean("isdvrsupported", false));
        }
    }

    /**
     * Decodes the adstatus portion of any ISyncAdStatus.
     *
     * @param command  - ISyncAdStatus command we are decoding
     * @param adStatus - adstatus portion of the body JSONObject
     * @throws JSONException
     */
    private void decodeAdStatus(ISyncAdStatus command, JSONObject adStatus) throws JSONException {
        // id
        if (adStatus.has("id")) {
            // Each ad key is optional and missing keys leave the ad fields as they were. du and po
            // are read as longs and qu as an int, and a non-numeric value throws JSONException.
            command.setAdID(adStatus.getString("id"));
        }
        // st - ad status
        if (adStatus.has("st")) {
            command.setAdStatus(adStatus.getString("st"));
        }
        // du - duration
        if (adStatus.has("du")) {
            command.setAdDuration(adStatus.getLong("du"));
        }
        // po - position
        if (adStatus.has("po")) {
            command.setAdPosition(adStatus.getLong("po"));
        }
        // qu - quartile
        if (adStatus.has("qu")) {
            command.setAdQuartile(adStatus.getInt("qu"));
        }
    }

    private SyncMessage decodeEvent(JSONObject body) throws JSONException {

        // Builds an event message from cmd and einfo. einfo.type becomes the event name, the
        // counterpart of encode writing the event name under that key.
        Logger.d(LOG_TAG, "Decode event from " + body);
        SyncMessageEvent eventMessage = new SyncMessageEvent();
        JSONObject eInfo;

        if (body.has("cmd")) {
            decodeSyncCommand(eventMessage, body.getJSONObject("cmd"));
        }

        if (body.has("einfo")) {
            eInfo = body.getJSONObject("einfo");
            if (eInfo.has("type")) {
                eventMessage.setEventName(eInfo.getString("type"));
            }
            if (eInfo.has("data")) {
                // data must be a JSON object. A string or array here makes getJSONObject throw,
                // and the whole decode fails.
                eventMessage.setEventData(eInfo.getJSONObject("data"));
            }
        }

        return eventMessage;
    }
}
