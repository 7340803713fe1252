/*
 * Defines how to read and write the description of one video: identifiers, URLs, display text,
 * live and DVR flags, cue points, DRM settings and free-form JSON blocks. SyncMessageCodecV1 reads
 * a received vinfoext block and fills an implementation through these setters.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ISyncVideoInfo {

    String getGUID();
    void setGUID(String vGUID);

    String getVideoURL();
    void setVideoURL(String vURL);


    String getDeeplink();
    void setDeeplink(String deeplink);

    String getTitle();
    void setTitle(String title);


    String getSubTitle();
    void setSubTitle(String subTitle);


    String getVideoDescription();
    void setVideoDescription(String videoDescription);


    String getImageURL();
    void setImageURL(String imageURL);

    boolean isLive();
    void setIsLive(boolean isLive);


    boolean isDVRSupported();
    void setIsDVRSupported(boolean isDVRSupported);


    /**
     * Cue points are a mutable list of longs. VideoInfoMessage returns and stores that list
     * itself, so a change made on either side is seen by the other.
     */
    ArrayList<Long> getCuepoints();
    void setCuepoints(ArrayList<Long> cuepoints);

    JSONObject getCustomMetadata();
    void setCustomMetadata(JSONObject customMetadata);

    String getProtocolType();
    void setProtocolType(String protocolType);

    String getDrmType();
    void setDrmType(String drmType);

    String getDrmLicenseURL();
    void setDrmLicenseURL(String licenseURL);

    String getDrmCustomData();
    void setDrmCustomData(String drmCustomData);

    JSONObject getCustomStreamInfo();
    void setCustomStreamInfo(JSONObject customStreamInfo);

    JSONObject getCurrentTracks();
    void setCurrentTracks(JSONObject currentTracks);
}
