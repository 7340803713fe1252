/*
 * Defines the JSON wire format for sync messages and the helpers that build, check and read it. A
 * message is {"h": header, "b": body}; the header carries the device ID from ConfigManager, a
 * transaction number and a session ID, and the body carries "vers" plus a "cmd" object with "ns",
 * "name", "type" and "param". A sender builds a message with createHeader and createBodyWithCmd,
 * optionally calls addHelloStatus on the body, then joins them with createMessage. A receiver
 * calls isValid first, then reads fields with the getters. Those getters return null, -1,
 * "DEFAULT" or "" instead of throwing.
 */
package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

public class SyncMessages {
    public static final String LOG_TAG = SyncMessages.class.getSimpleName();

    /* Header / BODY */
    public static final String HEADER = "h";
    public static final String BODY = "b";

    /**
     * Keys read from the header object. "id" is also the key value of HELLO_ID, VIDEO_ID and
     * CARD_ID, and "st" is shared with VIDEO_PLAYBACK_STATUS; this does not clash because each key
     * lives in a different JSON object.
     */
    public static final String SENDER_ID = "id";
    public static final String SENDER_TX = "tx";
    public static final String SENDER_SESSION = "ss";
    public static final String SENDER_SESSION_INFO = "ssinfo";
    public static final String SENDER_NAME = "nm";
    public static final String SENDER_TYPE = "ty";
    public static final String SENDER_SUBTYPE = "st";

    public static final String VERS = "vers";
    /**
     * The only version that isValid accepts; any other "vers" value fails validation.
     */
    public static final int VERS1 = 1;

    public static final String CMD = "cmd";
    /**
     * Inside "cmd" this key holds the kind of command, one of the REQ, RSP, UPD or INT values. It
     * has the same string as EVENT_TYPE and HELLO_TYPE, but those belong to other objects.
     */
    public static final String TYPE = "type";
    public static final String REQ = "req";
    public static final String RSP = "rsp";
    public static final String UPD = "upd";
    public static final String INT = "int";

    public static final String PARAM = "param";
    public static final String PARAM_NONE = "NONE";

    /* cmd members */
    public static final String NAMESPACE = "ns";
    public static final String NAME = "name";
    /**
     * Values placed under NAMESPACE in the cmd object to tell which area a command targets.
     */
    public static final String NS_CHANNEL = "channel";
    public static final String NS_APP = "app";
    public static final String NS_VIDEO = "video";

    /* Commands */

    public static final String CMD_EVENT = "event";
    public static final String EVENT_INFO = "einfo";
    public static final String EVENT_TYPE = "type";
    public static final String EVENT_DATA = "data";

    /* Device Info */

    public static final String REMOTE_INFO = "remoteinfo";

    /* Hellos - cmd */

    public static final String CMD_HELLO = "hello";
    public static final String CMD_OLLEH = "olleh";
    /**
     * Optional body member; when present, isValid parses it and rejects hellos whose type is
     * "screen".
     */
    public static final String HELLO_STATUS = "hstatus";
    public static final String HELLO_ID = "id";
    public static final String HELLO_TYPE = "type";
    public static final String HELLO_VIP = "vip";

    /* App level commands */
    public static final String CMD_START_VIDEO = "start_video";
    public static final String CMD_WHAT_VIDEO = "what_video";

    /* Video commands */
    public static final String CMD_STATUS = "status";
    public static final String CMD_PLAY = "play";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_SEEK = "seek";
    public static final String CMD_SKIP_NEXT = "skip_next";
    public static final String CMD_SKIP_PREV = "skip_prev";
    public static final String CMD_STOP = "stop";
    public static final String CMD_MUTE = "mute";
    public static final String CMD_UNMUTE = "unmute";
    public static final String CMD_VOL_UP = "vol_up";
    public static final String CMD_VOL_DOWN = "vol_down";
    public static final String CMD_EXIT = "exit";
    public static final String CMD_CC_ENABLE = "enableTrack";
    public static final String CMD_CC_DISABLE = "disableTrack";
    public static final String CMD_TEST_GET_VIDEO_INFO = "test_get_video_info";
    public static final String CMD_CHANGE_AUDIO_TRACK = "changeAudioTrack";

    /* Applet level commands */
    public static final String CMD_LAUNCH_APPLET = "launch_applet";

    /* Video object */

    public static final String VIDEO_INFO = "vinfo";
    public static final String VIDEO_ID = "id";

    public static final String VIDEO_URL = "url";
    public static final String VIDEO_IS_LIVE = "islive";

    public static final String VIDEO_DEEPLINK = "deeplink";

    public static final String VIDEO_INFO_EXTENSION = "vinfoext";
    public static final String VIDEO_TITLE = "title";
    public static final String VIDEO_SUBTITLE = "subtitle";
    public static final String VIDEO_DESCRIPTION = "desc";
    public static final String VIDEO_IMAGE_URL = "imgurl";
    public static final String VIDEO_CUE_POINTS = "cuepoints";
    public static final String VIDEO_CUSTOM_METADATA = "custommetadata";
    public static final String IS_DVR_SUPPORTED = "isdvrsupported";

    /* Video Track Info objects */
    public static final String VIDEO_TRACKS = "tr";

    public static final String CC_AVAILABLE_TRACKS = "availableTextTracks";
    public static final String CC_CURRENT_TEXT_TRACK = "currentTextTrack";

    public static final String AUDIO_AVAILABLE_TRACKS = "availableAudioTracks";
    public static final String AUDIO_CURRENT_AUDIO_TRACK = "currentAudioTrack";

    public static final String SCREEN_TRACK_ID = "screenTrackId";
    public static final String LANGUAGE_CODE = "languageCode";
    public static final String DISPLAY_NAME = "displayName";


    public static final String PROTOCOL_TYPE = "protocoltype";
    public static final String DRM_TYPE = "drmtype";
    public static final String DRM_LICENSE_URL = "drmlicenseurl";
    public static final String DRM_CUSTOM_DATA = "drmcustomdata";

    public static final String CUSTOM_STREAM_INFO = "customstreaminfo";
    public static final String TRACKS = "tracks";

    /* Video Status object */
    public static final String VIDEO_STATUS = "vstatus";

    public static final String VIDEO_PLAYBACK_STATUS = "st";
    public static final String VIDEO_DURATION = "du";
    public static final String VIDEO_POSITION = "po";
    public static final String VIDEO_VOLUME = "vol";
    public static final String VIDEO_CAPS = "caps";

    /* Video CC Status object */
    public static final String VIDEO_CC_INFO = "ccinfo";
    public static final String VIDEO_CC_TYPE = "cctype";
    public static final String VIDEO_CC_URL = "ccurl";
    public static final String VIDEO_CC_AVAILABLE = "ccavailable";
    public static final String VIDEO_CC_ENABLED = "ccenabled";

    /* Ad Status object */
    public static final String AD_STATUS = "adstatus";
    public static final String AD_QUARTILE = "qu";
    public static final String AD_COMPANION_IMAGE_URL = "ad_companion_image_url";
    public static final String AD_COMPANION_CLICK_URL = "ad_companion_click_url";

    /* Card Status object */
    public static final String CARD_STATUS = "cstatus";
    public static final String CARD_ID = "id";

    /* Error object */
    public static final String ERROR = "error";

    /**
     * Wraps a prepared header and body under the "h" and "b" keys. Returns null if either put
     * throws, so callers must check before sending.
     */
    public static JSONObject createMessage(JSONObject header, JSONObject body) {
        JSONObject message = new JSONObject();
        try {
            message.put(HEADER, header);
            message.put(BODY, body);

            return message;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The sender ID always comes from ConfigManager's device ID, not from the caller. Together
     * with txid and sessionid this fills the three fields that isValid requires. Returns null on
     * any exception.
     */
    public static JSONObject createHeader(int txid, String sessionid) {
        JSONObject header = new JSONObject();
        try {
            header.put(SENDER_ID, ConfigManager.getInstance().getDeviceID());
            header.put(SENDER_TX, txid);
            header.put(SENDER_SESSION, sessionid);

            return header;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds {"vers":1,"cmd":{"ns":ns,"name":name,"type":req,"param":param}}. The req argument is
     * stored under TYPE. Returns null on failure.
     */
    public static JSONObject createBodyWithCmd(String ns, String name, String req, String param) {

        JSONObject body = new JSONObject();
        JSONObject cmd = new JSONObject();

        try {
            // Build body
            body.put(VERS, VERS1);

            // Append cmd
            body.put(CMD, cmd);
            // The cmd object is already attached to body, but the following puts still show up in
            // body. body holds a reference to this same object, not a snapshot of it.
            cmd.put(NAMESPACE, ns);
            cmd.put(NAME, name);
            cmd.put(TYPE, req);
            cmd.put(PARAM, param);

            return body;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is logged at info level.
     * The order is: header present, header has id/tx/ss, sender not excluded, body present, body
     * has vers and cmd, vers equals 1, and an optional hello status that parses and whose type is
     * not "screen". Only the presence of cmd is checked here, not its contents.
     */
    public static boolean isValid(JSONObject message) {
        // Checks for required tokens to validate message

        try {
            // Check message header
            if (!message.has(HEADER)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing header"));
                return false;
            }

            JSONObject header = message.getJSONObject(HEADER);

            // Check message header sender id, tx, session
            if (!header.has(SENDER_ID) || !header.has(SENDER_TX) || !header.has(SENDER_SESSION)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing sender id or tx or ss in header"));
                return false;
            }

            // The sender ID is lower-cased and rejected if it starts with "firetv". For example
            // "FireTV-1234" fails and "phone-1" passes.
            if (header.getString(SENDER_ID).toLowerCase().startsWith("firetv")) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message from Fire TV: " + header.getString(SENDER_ID)));
                return false;
            }

            // Check message body
            if (!message.has(BODY)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing body"));
                return false;
            }

            JSONObject body = message.getJSONObject(BODY);

            // Check message body fields vers, cmd
            if (!body.has(VERS) ||
                    !body.has(CMD)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing vers or cmd in body"));
                return false;
            }

            // check vers
            if (body.getInt(VERS) != VERS1) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message vers must equal '1'"));
                return false;
            }

            // If we have a hello status, ensure it's valid
            if (!body.has(HELLO_STATUS)) {
                // A body without a hello status needs no further checks and is valid.
                return true;
            }

            // getHelloStatus returns null only when reading the hello fields throws, for example
            // when hstatus is not a JSON object.
            HelloStatus helloStatus = getHelloStatus(body);
            if (null == helloStatus) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Error parsing hello status properties"));
                return false;
            }

            // Validate that the Hello message (info block) is not from a screen
            if (null != helloStatus.type
                    && helloStatus.type.equalsIgnoreCase("screen")) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Hello message came from screen device"));
                return false;
            }

            return true;

        } catch (JSONException e) {

            // This is reached when a field exists but has the wrong type. Examples are "h" not
            // being an object, or "vers" not being convertible to an int.
            return false;
        }

    }

    /**
     * Returns null when the header or its id is missing, so callers can tell an unreadable sender
     * apart from a real one.
     */
    public static String getSenderID(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER);
            return header.getString(SENDER_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 when the header or tx is missing or not numeric. A tx of -1 therefore cannot be
     * told apart from a failure.
     */
    public static int getTXID(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER);
            return header.getInt(SENDER_TX);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns "DEFAULT" rather than null when the session cannot be read, so messages without a
     * session still map to one session key.
     */
    public static String getSessionID(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER);
            return header.getString(SENDER_SESSION);
        } catch (Exception e) {
            return "DEFAULT";
        }
    }

    /**
     * Returns null if the message has no "b" object.
     */
    public static JSONObject getBody(JSONObject message) {
        try {
            return message.getJSONObject(BODY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs the whole cmd object at info level on every call before reading "ns". Any exception is
     * logged at debug level and turned into null.
     */
    public static String getCmdNS(JSONObject body) {
        try {
            JSONObject cmd = body.getJSONObject(CMD);
            Logger.i(LOG_TAG, cmd.toString());
            String ns = cmd.getString(NAMESPACE);
            if (ns == null) {
                Logger.d(LOG_TAG, "NS is null!");
            }
            return ns;
        } catch (Exception e) {
            Logger.d(LOG_TAG, e.toString());
            return null;
        }
    }

    public static String getCmdName(JSONObject body) {
        try {
            JSONObject cmd = body.getJSONObject(CMD);
            return cmd.getString(NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses opt lookups, so it never throws for a missing cmd or param. It returns "" when cmd is
     * absent, and optString also yields "" when param is absent.
     */
    public static String getCmdParam(JSONObject body) {
        JSONObject cmd = body.optJSONObject(CMD);
        if (null != cmd)
            return cmd.optString(PARAM);
        else
            return "";
    }

    /**
     * Returns the cmd's "type" value (for example the REQ or RSP value), or null if cmd or type is
     * missing.
     */
    public static String getCmdType(JSONObject body) {
        try {
            JSONObject cmd = body.getJSONObject(CMD);
            return cmd.getString(TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    /* Hello Status */

    public static JSONObject addHelloStatus(JSONObject body, HelloStatus hs) {
        // Writes the given status under HELLO_STATUS by changing the caller's body in place, and
        // returns that same body. It returns null if a put throws.
        JSONObject helloStatus = new JSONObject();
        try {
            helloStatus.put(HELLO_ID, hs.id);
            helloStatus.put(HELLO_TYPE, hs.type);
            helloStatus.put(HELLO_VIP, hs.vip);

            body.put(HELLO_STATUS, helloStatus);
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a HelloStatus even when the body has no hstatus; in that case id and type stay null
     * and vip stays "false". Each inner field is copied only if its key is present.
     */
    public static HelloStatus getHelloStatus(JSONObject body) {
        HelloStatus helloStatus = new HelloStatus();
        try {
            if (body.has(HELLO_STATUS)) {
                JSONObject hs = body.getJSONObject(HELLO_STATUS);

                if (hs.has(HELLO_ID))
                    helloStatus.id = hs.getString(HELLO_ID);
                if (hs.has(HELLO_TYPE))
                    helloStatus.type = hs.getString(HELLO_TYPE);
                if (hs.has(HELLO_VIP))
                    helloStatus.vip = hs.getString(HELLO_VIP);
            }
            return helloStatus;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plain holder for the hello status fields. vip is kept as a string, both when written and
     * when parsed.
     */
    public static class HelloStatus {
        public String id;
        public String type;
        /**
         * Stays "false" unless a parsed hello status carries a vip value.
         */
        public String vip = "false";
    }
}
