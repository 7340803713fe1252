/*
 * Mutable message in the "video" namespace that describes one video and extends the base sync
 * message with plain fields behind the ISyncVideoInfo accessors, plus a LUID and a track list. On
 * a freshly built message, every getter that SyncMessageCodecV1.encode reads returns a non-null
 * value: empty strings, an empty cue-point list or empty JSON objects. The codec reads these
 * getters to write the vinfo and vinfoext blocks. When decoding, it writes back through the
 * ISyncVideoInfo setters.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoInfoMessage extends SyncMessage implements ISyncVideoInfo {

    // Video GUID
    protected String mVideoGUID;
    /**
     * Identifier outside the ISyncVideoInfo contract. Like the GUID it starts as "?", and the V1
     * encoder never writes it.
     */
    protected String mVideoLUID;
    // Video Title
    protected String mVideoTitle;
    // Video subtitle
    protected String mVideoSubTitle;
    // Video Image URL
    protected String mVideoImageURL;
    // Video description
    protected String mVideoDescription;
    // Video URL to launch
    protected String mVideoURL;

    /**
     * The V1 encoder sends this next to the URL in the vinfo block, but only for hello and
     * video-info messages, not for queue items.
     */
    protected String mDeeplink;
    // boolean: islive
    protected boolean mIsLive;

    // Dvr support
    protected boolean mIsDVRSupported;
    // ArrayList: cuepoints
    protected ArrayList<Long> mCuepoints;
    // JSONObject: customMetadata
    protected JSONObject mCustomMetadata;

    /**
     * The protocol and DRM strings below go out in vinfoext only when the encoder includes
     * extended info. That is for start and test-get-video-info messages. Each starts as an empty
     * string.
     */
    protected String mProtocolType;

    protected String mDRMType;

    protected String mDRMLicenseURL;

    protected String mDRMCustomData;

    protected JSONObject mCustomStreamInfo;

    /**
     * Holds structured track descriptions. The constructor leaves it null, unlike mCurrentTracks,
     * which the encoder writes into vinfoext under the key "tracks".
     */
    protected List<VideoTrackInfo> tracks;
    protected JSONObject mCurrentTracks;

    /**
     * Namespace "video" and type "req" are preset, so a message that is encoded without further
     * setup still carries a valid cmd block. The GUID and LUID start as "?" rather than empty.
     */
    public VideoInfoMessage() {
        super();
        mNamespace = "video";
        mType = "req";
        mVideoGUID = "?";
        mVideoLUID = "?";
        mVideoTitle = "";
        mVideoImageURL = "";
        mVideoDescription = "";
        mVideoURL = "";
        mDeeplink = "";
        mIsLive = false;
        mIsDVRSupported = false;
        mCuepoints = new ArrayList<Long>();
        mCustomMetadata = new JSONObject();
        mProtocolType = "";
        mDRMType = "";
        mDRMLicenseURL = "";
        mDRMCustomData = "";
        mCustomStreamInfo = new JSONObject();
        mCurrentTracks = new JSONObject();
    }

    @Override
    public String getGUID() {
        return mVideoGUID;
    }

    @Override
    public void setGUID(String vGUID) {
        mVideoGUID = vGUID;
    }

    public String getLUID() {
        return mVideoLUID;
    }
    public void setLUID(String vLUID) { mVideoLUID = vLUID;}

    @Override
    public String getVideoURL() {
        return mVideoURL;
    }

    @Override
    public void setVideoURL(String vURL) {
        mVideoURL = vURL;
    }

    @Override
    public String getDeeplink() {
        return mDeeplink;
    }

    @Override
    public void setDeeplink(String deeplink) {
        mDeeplink = deeplink;
    }

    @Override
    public String getTitle() {
        return mVideoTitle;
    }

    @Override
    public void setTitle(String title) {
        mVideoTitle = title;
    }


    @Override
    public String getSubTitle() {
        // Can return null, because the constructor never assigns the subtitle. The encoder does
        // not send it, but decodeExtendedVideoInfo can set it.
        return mVideoSubTitle;
    }

    @Override
    public void setSubTitle(String title) {
        mVideoSubTitle = title;
    }


    @Override
    public String getVideoDescription() {
        return mVideoDescription;
    }

    @Override
    public void setVideoDescription(String description) {
        mVideoDescription = description;
    }

    @Override
    public String getImageURL() {
        return mVideoImageURL;
    }

    @Override
    public void setImageURL(String imageURL) {
        mVideoImageURL = imageURL;
    }


    @Override
    public boolean isLive() {
        return mIsLive;
    }

    @Override
    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }


    @Override
    public boolean isDVRSupported() {return mIsDVRSupported;}

    @Override
    public void setIsDVRSupported(boolean isDVRSupported) {
        mIsDVRSupported = isDVRSupported;
    }


    @Override
    public ArrayList<Long> getCuepoints() {
        return mCuepoints;
    }

    @Override
    public void setCuepoints(ArrayList<Long> cuepoints) {
        // Keeps the caller's list reference without copying. The encoder passes whatever is stored
        // here to JSONUtils.toJSONArray.
        mCuepoints = cuepoints;
    }

    @Override
    public JSONObject getCustomMetadata() {
        return mCustomMetadata;
    }

    @Override
    public void setCustomMetadata(JSONObject customMetadata) {
        // Stored by reference. The encoder embeds this same JSONObject instance in vinfoext, so
        // later edits to the object change what the next encode sends.
        mCustomMetadata = customMetadata;
    }

    @Override
    public String getProtocolType() {
        return mProtocolType;
    }

    @Override
    public void setProtocolType(String protocolType) {
        mProtocolType = protocolType;
    }

    @Override
    public String getDrmType() {
        return mDRMType;
    }

    @Override
    public void setDrmType(String drmType) {
        mDRMType = drmType;
    }

    @Override
    public String getDrmLicenseURL() {
        return mDRMLicenseURL;
    }

    @Override
    public void setDrmLicenseURL(String licenseURL) {
        mDRMLicenseURL = licenseURL;
    }

    @Override
    public String getDrmCustomData() {
        return mDRMCustomData;
    }

    @Override
    public void setDrmCustomData(String drmCustomData) {
        mDRMCustomData = drmCustomData;
    }

    @Override
    public JSONObject getCustomStreamInfo() {
        return mCustomStreamInfo;
    }

    @Override
    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        mCustomStreamInfo = customStreamInfo;
    }

    /**
     * Returns null unless setTracks has been called, since the constructor does not create a list.
     */
    public List<VideoTrackInfo> getTracks() {
        return tracks;
    }

    public void setTracks(List<VideoTrackInfo> tracks) {
        this.tracks = tracks;
    }

    @Override
    public JSONObject getCurrentTracks() {
        return mCurrentTracks;
    }

    @Override
    public void setCurrentTracks(JSONObject currentTracks) {
        // The JSONObject set here is what the encoder writes as vinfoext "tracks". The list from
        // setTracks is not used for that key.
        mCurrentTracks = currentTracks;
    }
}
