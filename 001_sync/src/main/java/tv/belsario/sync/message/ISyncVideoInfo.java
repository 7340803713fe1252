/*
 * Accessors for a video's identity, playback URL, display text, live flag, cue points, DRM fields
 * and two free-form JSON objects. VideoInfoMessage stores each value in a field of its own, and
 * VideoStatusMessage replaces the GUID and live-flag accessors with its own fields.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ISyncVideoInfo {

    /**
     * ISyncVideoStatus declares the same getGUID and setGUID, so a class implementing both, such
     * as VideoStatusMessage, has one GUID serving both.
     */
    public String getGUID();
    public void setGUID(String guid);

    public String getVideoURL();
    public void setVideoURL(String contentURL);

    public String getTitle();
    public void setTitle(String videoTitle);

    public String getSubTitle();
    public void setSubTitle(String videoTitle);

    public String getVideoDescription();
    public void setVideoDescription(String videoDescription);

    public String getImageURL();
    public void setImageURL(String imageURL);

    public boolean isLive();
    public void setIsLive(boolean isLive);

    public ArrayList<Long> getCuepoints();
    public void setCuepoints(ArrayList<Long> cuepoints);

    public JSONObject getCustomMetadata();
    public void setCustomMetadata(JSONObject customMetadata);

    public String getProtocolType();
    public void setProtocolType(String protocolType);

    public String getDrmType();
    public void setDrmType(String drmType);

    public String getDrmLicenseURL();
    public void setDrmLicenseURL(String drmLicenseURL);

    public String getDrmCustomData();
    public void setDrmCustomData(String drmCustomData);

    public JSONObject getCustomStreamInfo();
    public void setCustomStreamInfo(JSONObject customStreamInfo);
}
