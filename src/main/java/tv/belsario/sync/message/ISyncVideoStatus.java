/*
 * Accessors for a player's reported state: GUID, status text, duration, position, volume, caption
 * and audio track status, live flag, and a capability bit set that the may methods test.
 */
package tv.belsario.sync.message;

public interface ISyncVideoStatus {

    public String getGUID();
    public void setGUID(String guid);

    public String getVideoStatus();
    public void setVideoStatus(String videoStatus);

    public long getVideoDuration();
    public void setVideoDuration(long videoDuration);

    public long getVideoPosition();
    public void setVideoPosition(long videoPosition);

    public int getVolumeLevel();
    public void setVolumeLevel(int volumeLevel);

    public void setClosedCaptions(SyncTextTrackStatus sct);

    public SyncTextTrackStatus getClosedCaptions();

    public void setAudioTracks(SyncAudioTrackStatus audioTrackStatus);

    public SyncAudioTrackStatus getAudioTracks();

    public boolean isLive();
    public void setIsLive(boolean isLive);

    // Player control capability information
    public int getCapabilities();
    public void setCapabilities(int capabilities);
    /**
     * In VideoStatusMessage each may method tests one capabilities bit: 1 play/pause, 2 seek
     * forward, 4 seek backward, 8 captions, 0x10 volume.
     */
    public boolean mayPlayPause();
    public boolean maySeekForward();
    public boolean maySeekBackward();
    public boolean mayShowCaptions();
    public boolean mayAdjustVolume();


}
