/*
 * A video request message holding the fields of ISyncVideoInfo, with one getter and setter per
 * field, on top of the namespace and type set in the constructor. The constructor gives every
 * field except the subtitle a non-null default, so getters return empty strings, an empty list or
 * empty JSON objects until a setter replaces them. Subclasses such as VideoStatusMessage and
 * SenderTestGetVideoInfoMessage start from these defaults and then set their own name, namespace
 * or fields.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoInfoMessage extends SyncMessage implements ISyncVideoInfo {

    /**
     * Protected, so subclasses can also read and write these fields directly, without the setters.
     */
    protected String mVideoGUID;
    protected String mVideoTitle;
    protected String mVideoSubTitle;
    protected String mVideoImageURL;
    protected String mVideoDescription;
    protected String mVideoURL;
    protected boolean mIsLive;
    protected ArrayList<Long> mCuepoints;
    protected JSONObject mCustomMetadata;
    protected String mProtocolType;
    protected String mDRMType;
    protected String mDRMLicenseURL;
    protected String mDRMCustomData;
    protected JSONObject mCustomStreamInfo;

    public VideoInfoMessage() {

        mNamespace = "video";
        mType = "req";

        // The GUID starts as "?", not as an empty string like the text fields.
        mVideoGUID = "?";

        // mVideoSubTitle gets no value here, so getSubTitle returns null until setSubTitle runs.
        mVideoTitle = "";
        mVideoImageURL = "";
        mVideoDescription = "";
        mVideoURL = "";
        mIsLive = false;

        // Cue points and both JSON objects start empty but non-null; their setters accept null and
        // store it as given.
        mCuepoints = new ArrayList<>();

        mCustomMetadata = new JSONObject();

        mProtocolType = "";
        mDRMType = "";
        mDRMLicenseURL = "";
        mDRMCustomData = "";

        mCustomStreamInfo = new JSONObject();
    }


    // ISyncVideoInfo
    @Override
    public String getGUID() {
        return mVideoGUID;
    }

    @Override
    public void setGUID(String videoGUID) {
        mVideoGUID= videoGUID;
    }

    @Override
    public String getVideoURL() {
        return mVideoURL;
    }

    @Override
    public void setVideoURL(String videoURL) {
        mVideoURL = videoURL;
    }

    @Override
    public String getTitle() {
        return mVideoTitle;
    }

    @Override
    public void setTitle(String videoTitle) { mVideoTitle = videoTitle;  }

    @Override
    public String getSubTitle() {
        return mVideoSubTitle;
    }

    @Override
    public void setSubTitle(String videoTitle) { mVideoSubTitle = videoTitle;  }

    @Override
    public String getVideoDescription() {
        return mVideoDescription;
    }

    @Override
    public void setVideoDescription(String videoDescription) { mVideoDescription = videoDescription;  }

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

    /**
     * Returns the stored list itself, so a caller adding to it changes this message; the JSON
     * getters hand out their stored objects the same way.
     */
    @Override
    public ArrayList<Long> getCuepoints() {
        return mCuepoints;
    }

    @Override
    public void setCuepoints(ArrayList<Long> cuepoints) {
        mCuepoints = cuepoints;
    }

    @Override
    public JSONObject getCustomMetadata() {
        return mCustomMetadata;
    }

    @Override
    public void setCustomMetadata(JSONObject customMetadata) {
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
    public void setDrmType(String DRMType) {
        mDRMType = DRMType;
    }

    @Override
    public String getDrmLicenseURL() {
        return mDRMLicenseURL;
    }

    @Override
    public void setDrmLicenseURL(String DRMLicenseURL) {
        mDRMLicenseURL = DRMLicenseURL;
    }

    @Override
    public String getDrmCustomData() {
        return mDRMCustomData;
    }

    @Override
    public void setDrmCustomData(String DRMCustomData) {
        mDRMCustomData = DRMCustomData;
    }

    @Override
    public JSONObject getCustomStreamInfo() {
        return mCustomStreamInfo;
    }

    @Override
    public void setCustomStreamInfo(JSONObject customStreamInfo) { mCustomStreamInfo = customStreamInfo; }
}
