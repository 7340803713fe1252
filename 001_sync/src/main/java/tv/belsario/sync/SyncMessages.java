package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

/**
 * Builds and reads sync protocol messages as JSON of the form {"h": header, "b": body}. Wire keys
 * are short strings, and several share a value ("id", "type", "st"), so a key only has meaning
 * inside the node it belongs to.
 */
public class SyncMessages
{
	public static final String LOG_TAG = SyncMessages.class.getSimpleName();

	/**
	 * Parsed form of the hstatus node. vip is the string "true" or "false", not a boolean, and
	 * stays "false" when the sender omits it.
	 */
	public static class HelloStatus
	{
		public String id;
		public String type;
		public String vip = "false";
	}

	public static final String HEADER = "h";   // attribute in proto to contain header
	public static final String BODY = "b";   // attribute in proto to contain body

	public static final String SENDER_ID = "id"; // attribute in header that holds sender id
	public static final String SENDER_TX = "tx"; // attribute in header that holds transaction id
	public static final String SENDER_SESSION = "ss"; // attribute in header that holds session id
	public static final String SENDER_SESSION_INFO = "ssinfo"; // attribute in header that holds extended sender session info
    public static final String SENDER_NAME = "nm"; // attribute in header that holds sender name
    public static final String SENDER_TYPE = "ty"; // attribute in header that holds sender type
    public static final String SENDER_SUBTYPE = "st"; // attribute in header that holds sender subtype

	public static final String VERS = "vers"; // attribute in proto to contain version
	public static final int VERS1 = 1; // value of version 1

	public static final String CMD = "cmd"; // attribute to contain command
	public static final String TYPE = "type"; // attribute in cmd to contain message type
	public static final String REQ = "req"; // attribute is a request
	public static final String RSP = "rsp"; // attribute is a response
    public static final String UPD = "upd"; // attribute is a update
    public static final String INT = "int"; // attribute is a interrupt message
	public static final String PARAM = "param"; // attribute in command to contain parameters
    public static final String PARAM_NONE = "NONE"; // param value when no others are specified

	public static final String NAMESPACE = "ns"; // attribute in cmd to contain namespace
	public static final String NAME = "name"; // attribute in cmd to contain command name
	public static final String NS_CHANNEL = "channel"; // namespace for channel
	public static final String NS_APP = "app"; // namespace for app
	public static final String NS_VIDEO = "video"; // namespace for video

    public static final String EVENT_INFO = "einfo"; // event information object
    public static final String EVENT_TYPE = "type";  // type of the event
    public static final String EVENT_DATA = "data";  // data of the event

    public static final String CMD_HELLO = "hello"; // hello command
	public static final String CMD_OLLEH = "olleh"; // response to hello command

	public static final String HELLO_STATUS = "hstatus"; // node in payload of hello command has status
	public static final String HELLO_ID = "id"; // node in hstatus that contains id for sender
	public static final String HELLO_TYPE = "type"; // node in status node that contains the topology of the sender
	public static final String HELLO_VIP = "vip"; // node in status node that contains whether sender credentials have been validated ("true" or "false")

	public static final String CMD_START_VIDEO = "start_video"; // convenience parameter
	public static final String CMD_WHAT_VIDEO = "what_video"; // convenience parameter
	public static final String CMD_STATUS = "status"; // status update
	public static final String CMD_PLAY = "play"; // play update
	public static final String CMD_PAUSE = "pause"; // pause update
	public static final String CMD_SEEK = "seek"; // seek update
	public static final String CMD_STOP = "stop"; // stop update
	public static final String CMD_MUTE = "mute"; // mute audio
	public static final String CMD_UNMUTE = "unmute"; // unmute audio
	public static final String CMD_VOL_UP = "vol_up"; // volume up
	public static final String CMD_VOL_DOWN = "vol_down"; // volume down
	public static final String CMD_EXIT = "exit"; // exit
    public static final String CMD_CC_ENABLE = "enableTrack"; // enable cc
    public static final String CMD_CC_DISABLE = "disableTrack"; // disable cc

    public static final String CMD_TEST_GET_VIDEO_INFO = "test_get_video_info"; // command to test get video info implementation
    public static final String CMD_LAUNCH_APPLET = "launch_applet"; // command to launch applet

	public static final String VIDEO_INFO = "vinfo"; // node that contains video information
	public static final String VIDEO_ID = "id"; // node in vinfo node that has id of video
	public static final String VIDEO_URL = "url"; // node in vinfo node that has url of video
	public static final String VIDEO_IS_LIVE = "islive"; // "true" or "false" string
	public static final String VIDEO_INFO_EXTENSION = "vinfoext"; // node in vinfo node that has custom extension of video info
	public static final String VIDEO_TITLE = "title"; // node in vinfext node that has title of video
	public static final String VIDEO_SUBTITLE = "subtitle"; // node in vinfext node that has subtitle of video
	public static final String VIDEO_DESCRIPTION = "desc"; // node in vinfext node that has description of video
	public static final String VIDEO_IMAGE_URL = "imgurl"; // node in vinfext node that has url of image for video
	public static final String VIDEO_CUE_POINTS = "cuepoints"; // JSON array in vinfext node at same level as mediablocks node
                                                               // that contains a CuePoint JSON object for every position at which we want
                                                               // a cue point event to fire
	public static final String VIDEO_CUSTOM_METADATA = "custommetadata"; // JSON map possible in vinfext node that contains any custom metadata to send to center
	public static final String VIDEO_CLOSED_CAPTIONS = "tr"; // JSON array in vinfext node that contains closed caption information

    public static final String CC_AVAILABLE_TRACKS = "availableTextTracks"; // JSON array in status update node that contains info track list
    public static final String CC_CURRENT_TEXT_TRACK = "currentTextTrack"; // JSON object in status update node that contains info about track displayed
    public static final String CC_SCREEN_TRACK_ID = "screenTrackId"; // ID of track in screen
    public static final String CC_LANGUAGE_CODE = "languageCode"; // ISO-639-1 code of language

	public static final String PROTOCOL_TYPE = "protocoltype"; // hls or mp4
	public static final String DRM_TYPE = "drmtype"; // drmtype, e.g. fairplay
	public static final String DRM_LICENSE_URL = "drmlicenseurl"; // drm license url
	public static final String DRM_CUSTOM_DATA = "drmcustomdata"; // drm custom data for license url if needed
	public static final String CUSTOM_STREAM_INFO = "customstreaminfo"; // custom stream info for player if needed

	public static final String VIDEO_STATUS = "vstatus"; // node that contains video status information
	public static final String VIDEO_PLAYBACK_STATUS = "st"; // node in vstatus node that contains play status (play, pause, stop, etc.)
	public static final String VIDEO_DURATION = "du"; // node in vstatus node that contains duration of video in seconds
    public static final String VIDEO_POSITION = "po"; // node in vstatus node that contains position of video in seconds
    public static final String VIDEO_VOLUME = "vol"; // node in vstatus node that contains volume of video in percent
    public static final String VIDEO_CAPS = "caps"; // node in vstatus node that contains video capabilities
	public static final String VIDEO_CC_INFO = "ccinfo"; // node in vstatus node that contains CC info
	public static final String VIDEO_CC_TYPE = "cctype"; // node in ccinfo node that contains CC type
	public static final String VIDEO_CC_URL = "ccurl"; // node in ccinfo node that contains CC url
	public static final String VIDEO_CC_AVAILABLE = "ccavailable"; // node in ccinfo node that contains if CC available
	public static final String VIDEO_CC_ENABLED = "ccenabled"; // node in ccinfo node that contains if CC enabled

	public static final String AD_STATUS = "adstatus"; // node that contains ad status information
	public static final String AD_QUARTILE = "qu"; // node in adinfo node that contains ad quartile
	public static final String AD_COMPANION_IMAGE_URL = "ad_companion_image_url"; // node in adinfo node that contains companion image url
    public static final String AD_COMPANION_CLICK_URL = "ad_companion_click_url"; // node in adinfo node that contains companion click url

	public static final String CARD_STATUS = "cstatus"; // node that contains card status information
	public static final String CARD_ID = "id"; // node in cstatus node that contains card information

    public static final String ERROR = "error";

	/**
	 * Returns null instead of throwing if a put fails, so callers must check for null before
	 * sending. A null header or body leaves that key out, and isValid then rejects the message.
	 */
	public static JSONObject createMessage(JSONObject header, JSONObject body)
	{
		JSONObject message = new JSONObject();
		try
		{
			message.put(HEADER,header);
			message.put(BODY, body);
		}
		catch (Exception e)
		{
			message = null;
		}

		return message;
	}

	/**
	 * The sender id is this device's ID from ConfigManager. A null sessionid removes the "ss" key
	 * rather than storing null, and such a header fails isValid. Returns null if any put fails.
	 */
	public static JSONObject createHeader(int txid, String sessionid)
	{
		JSONObject header = new JSONObject();
		try
		{
			header.put(SENDER_ID, ConfigManager.getInstance().getDeviceID());
			header.put(SENDER_TX, txid);
			header.put(SENDER_SESSION, sessionid);
		}
		catch (Exception e)
		{
			header = null;
		}
		return header;
	}

	/**
	 * For example, ("video", "play", REQ, PARAM_NONE) gives
	 * {"vers":1,"cmd":{"ns":"video","name":"play","type":"req","param":"NONE"}}. vers is always
	 * VERS1, which matches the check in isValid. A null argument leaves its key out, and
	 * getCmdParam then reads "".
	 */
	public static JSONObject createBodyWithCmd(String ns, String name, String req, String param)
	{
		JSONObject body = new JSONObject();
		JSONObject cmd = new JSONObject();

		try
		{
			body.put(VERS,VERS1);
			body.put(CMD,cmd);
			cmd.put(NAMESPACE,ns);
			cmd.put(NAME,name);
			cmd.put(TYPE,req);
			cmd.put(PARAM, param);
		}
		catch (Exception e)
		{
			body = null;
		}

		return body;
	}

	/**
	 * Checks run in a fixed order and the first failure returns false: header with id, tx and ss;
	 * Fire TV sender; body with vers and cmd; version; then hello status. Any JSONException, such
	 * as "h" or "b" not being an object, also yields false. message must be non-null.
	 */
	public static boolean isValid(JSONObject message)
	{
		try
		{
			// Check header
			if (!message.has(SyncMessages.HEADER))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing header"));
				return false;
			}

			JSONObject header = message.getJSONObject(SyncMessages.HEADER);

			if (!(header.has(SyncMessages.SENDER_ID) &&
					header.has(SyncMessages.SENDER_TX) &&
					header.has(SyncMessages.SENDER_SESSION)))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing sender id or tx or ss in header"));
				return false;
			}
			
			// The prefix test ignores case, so both "FireTV..." and "firetv..." ids are rejected.
			if (header.getString(SyncMessages.SENDER_ID).toLowerCase().startsWith("firetv")) {
				// Ignore all messages whose sender id marks them as coming from Fire TV
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message from Fire TV: " + header.getString(SyncMessages.SENDER_ID)));
				return false;
			}
			
			// Check body
			if (!message.has(SyncMessages.BODY))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing body"));
				return false;
			}

			JSONObject body = message.getJSONObject(SyncMessages.BODY);

			if (!(body.has(SyncMessages.VERS) &&
					body.has(SyncMessages.CMD)))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing vers or cmd in body"));
				return false;
			}
			
			// getInt also accepts a numeric string, so "1" passes as well as 1. Any other version
			// is rejected.
			if (false == (body.getInt(SyncMessages.VERS) == SyncMessages.VERS1))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message vers must equal \'1\'"));
				return false;
			}

			// Check if this is a hello status message & if so, reject it if it is a screen message
			if (!body.has(SyncMessages.HELLO_STATUS))
			{
				return true;
			}
			HelloStatus hs = getHelloStatus(body);
			// getHelloStatus returns null only when hstatus is present but unreadable, for example
			// when it is not an object.
			if (null == hs)
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Error parsing hello status properties"));
				return false;				
			}
			// A hello with no type passes. Only the type "screen", in any case, is rejected.
			if (null != hs.type && hs.type.equalsIgnoreCase("screen"))
			{
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Hello message came from screen device"));
				return false;
			}

			return true;
		}
		catch(JSONException e)
		{
			return false;
		}
	}

    /**
     * These header getters never throw. A missing or unreadable field yields a null sender id, a
     * tx id of -1 or the session id "DEFAULT".
     */
    public static String getSenderID(JSONObject message)
    {
        String senderid;
        try
        {
            JSONObject header = message.getJSONObject(HEADER);
            senderid = header.getString(SENDER_ID);
        }
        catch (Exception e)
        {
            senderid = null;
        }
        return senderid;
    }

	/**
	 * -1 is returned both for a missing tx and for one that is not a number.
	 */
	public static int getTXID(JSONObject message)
	{
		int txid;
		try
		{
			JSONObject header = message.getJSONObject(HEADER);
			txid = header.getInt(SENDER_TX);
		}
		catch (Exception e)
		{
			txid = -1;
		}
		return txid;
	}

    public static String getSessionID(JSONObject jsonObject)
    {
        String sessionid;
        try
        {
            JSONObject header = jsonObject.getJSONObject(HEADER);
            sessionid = header.getString(SENDER_SESSION);
        }
        catch (Exception e)
        {
            sessionid = "DEFAULT";
        }
        return sessionid;
    }

	/**
	 * Returns the body object held by message itself, so changes to it show up in message. Returns
	 * null when "b" is missing or is not an object.
	 */
	public static JSONObject getBody(JSONObject message)
	{
		JSONObject body = new JSONObject();
		JSONObject tempbody = new JSONObject();
		try
		{
			tempbody = message.getJSONObject(BODY);
			body = tempbody;
		}
		catch (Exception e)
		{
			body = null;
		}

		return body;
	}

	/**
	 * Logs the whole cmd node at info level on every call. Returns null when cmd or ns is missing.
	 */
	public static String getCmdNS(JSONObject body)
    {
		String namespace;
		try
		{
			JSONObject cmd = body.getJSONObject(CMD);
			Logger.i(LOG_TAG, cmd.toString());
			namespace = cmd.getString(NAMESPACE);
			if(namespace == null) {
				Logger.d(LOG_TAG, "NS is null!");
			}
		}
		catch (Exception e)
		{
			namespace = null;
			Logger.d(LOG_TAG, e.toString());
		}

		return namespace;
	}

	public static String getCmdName(JSONObject body)
	{
		String name;
		try
		{
			JSONObject cmd = body.getJSONObject(CMD);
			name = cmd.getString(NAME);
		}
		catch (Exception e)
		{
			name = null;
		}

		return name;
	}

	/**
	 * Unlike the other cmd getters, a missing cmd or param gives "" rather than null. body itself
	 * must be non-null, since nothing is caught here.
	 */
	public static String getCmdParam(JSONObject body)
	{
		JSONObject cmd = body.optJSONObject(CMD);
		if (null != cmd)
		{
			return cmd.optString(PARAM);
		}
		else
		{
			return "";
		}
	}

	public static String getCmdType(JSONObject body)
	{
		String type;
		try
		{
			JSONObject cmd = body.getJSONObject(CMD);
			type = cmd.getString(TYPE);
		}
		catch (Exception e)
		{
			type = null;
		}

		return type;
	}


	/**
	 * Adds hstatus to body in place and returns that same object, or null if a put fails. A null
	 * id or type leaves that key out; vip is always written.
	 */
	public static JSONObject addHelloStatus(JSONObject body, SyncMessages.HelloStatus hs)
	{
		JSONObject helloStatus =  new JSONObject();

		try
		{
			helloStatus.put(HELLO_ID,hs.id);
			helloStatus.put(HELLO_TYPE,hs.type);
			helloStatus.put(HELLO_VIP, hs.vip);
			body.put(HELLO_STATUS, helloStatus);
		}
		catch (Exception e)
		{
			body = null;
		}
		return body;
	}

	/**
	 * With no hstatus this returns a default HelloStatus (null id and type, vip "false"). It
	 * returns null only when hstatus exists but can't be read, or when body is null.
	 */
	public static SyncMessages.HelloStatus getHelloStatus(JSONObject body)
	{
		SyncMessages.HelloStatus helloStatus = new SyncMessages.HelloStatus();
		try
		{
            if (!body.has(SyncMessages.HELLO_STATUS)) {
                return helloStatus;
            }

			JSONObject hs = (JSONObject)body.getJSONObject(HELLO_STATUS);

			if (hs.has(HELLO_ID))
			{
				helloStatus.id = hs.getString(HELLO_ID);
			}

			if (hs.has(HELLO_TYPE))
			{
				helloStatus.type = hs.getString(HELLO_TYPE);
			}

            // Older senders may not send the vip attribute
            if (hs.has(HELLO_VIP))
            {
                // getString turns a JSON boolean true into "true", so vip stays a string either
                // way.
                helloStatus.vip = hs.getString(HELLO_VIP);
            }

		}
		catch (Exception e)
		{
			helloStatus = null;
		}
		return helloStatus;
	}

}
