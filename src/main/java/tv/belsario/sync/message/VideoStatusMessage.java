/*
 * A status message that combines video state, player capabilities, ad state, and text and audio
 * track status, exposed through ISyncVideoStatus and ISyncAdStatus. It inherits the video info
 * fields but keeps its own GUID and live flag, so getGUID and isLive here never read the values
 * held in VideoInfoMessage's fields. toString builds a one-line summary that adds playback and ad
 * times only when both the position and the duration behind them are positive.
 */
package tv.belsario.sync.message;

import tv.belsario.utils.StringUtils;

public class VideoStatusMessage extends VideoInfoMessage implements ISyncVideoStatus, ISyncAdStatus {

    // video status

    private String mGUID = "";
    private String mVideoStatus = "";

    private long mVideoDuration = 0;
    private long mVideoPosition = 0;

    /**
     * Volume starts at 100; setVolumeLevel stores any int without range checks.
     */
    private int mVolumeLevel = 100;

    /**
     * Hides VideoInfoMessage.mIsLive; isLive and setIsLive here use this field, and the inherited
     * field keeps false.
     */
    private boolean mIsLive = false;

    // capabilities of player interface


    private int mCapabilities;

    // ad status

    private boolean mHasAd = false;

    private String mAdID = "";
    private String mAdStatus = "";

    private long mAdPosition = 0;
    private long mAdDuration = 0;

    private int mAdQuartile = -1;

    // track status
    private SyncTextTrackStatus mSyncTextTrackStatus;
    private SyncAudioTrackStatus mSyncAudioTrackStatus;

    /**
     * The track statuses start empty rather than null. setClosedCaptions and setAudioTracks can
     * replace them with any value, including null.
     */
    public VideoStatusMessage() {
        mSyncTextTrackStatus = new SyncTextTrackStatus();
        mSyncAudioTrackStatus = new SyncAudioTrackStatus();
    }

    // ISyncVideoStatus
    @Override
    public String getGUID() {
        // Returns this class's GUID, which starts empty; the "?" default from VideoInfoMessage is
        // not seen through this getter.
        return mGUID;
    }

    @Override
    public void setGUID(String guid) {
        mGUID = guid;
    }

    @Override
    public String getVideoStatus() {
        return mVideoStatus;
    }

    @Override
    public void setVideoStatus(String videoStatus) {
        mVideoStatus = videoStatus;
    }

    @Override
    public long getVideoDuration() {
        return mVideoDuration;
    }

    @Override
    public void setVideoDuration(long videoDuration) { mVideoDuration = videoDuration;}

    @Override
    public long getVideoPosition() {
        return mVideoPosition;
    }

    @Override
    public void setVideoPosition(long videoPosition) {
        mVideoPosition = videoPosition;
    }

    @Override
    public int getVolumeLevel() {
        return mVolumeLevel;
    }

    @Override
    public void setVolumeLevel(int volumeLevel) { mVolumeLevel = volumeLevel;}

    @Override
    public void setClosedCaptions(SyncTextTrackStatus sctStatus) {
        this.mSyncTextTrackStatus = sctStatus;
    }

    @Override
    public SyncTextTrackStatus getClosedCaptions() {
        return this.mSyncTextTrackStatus;
    }

    @Override
    public void setAudioTracks(SyncAudioTrackStatus audioTrackStatus) {
        this.mSyncAudioTrackStatus = audioTrackStatus;
    }

    @Override
    public SyncAudioTrackStatus getAudioTracks() {
        return this.mSyncAudioTrackStatus;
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
    public int getCapabilities() {
        return mCapabilities;
    }

    @Override
    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * Worked example: capabilities 0x0B (1+2+8) makes mayPlayPause, maySeekForward and
     * mayShowCaptions true, and maySeekBackward and mayAdjustVolume false.
     */
    @Override
    public boolean mayPlayPause() {
        return (mCapabilities & 1) == 1;
    }

    @Override
    public boolean maySeekForward() {
        return (mCapabilities & 2) == 2;
    }

    @Override
    public boolean maySeekBackward() {
        return (mCapabilities & 4) == 4;
    }

    @Override
    public boolean mayShowCaptions() {
        return (mCapabilities & 8) == 8;
    }

    @Override
    public boolean mayAdjustVolume() {
        return (mCapabilities & 0x10) == 0x10;
    }

    // ISyncAdStatus
    @Override
    public boolean hasAd() {
        return mHasAd;
    }

    @Override
    public void setHasAd(boolean hasAd) {
        mHasAd = hasAd;
    }

    @Override
    public String getAdID() {
        return mAdID;
    }

    @Override
    public void setAdID(String adId) {
        mAdID = adId;
    }

    @Override
    public String getAdStatus() {
        return mAdStatus;
    }

    @Override
    public void setAdStatus(String adStatus) { mAdStatus = adStatus;}

    @Override
    public long getAdDuration() { return mAdDuration; }

    @Override
    public void setAdDuration(long duration) { mAdDuration = duration; }

    @Override
    public long getAdPosition() { return mAdPosition; }

    @Override
    public void setAdPosition(long position) { mAdPosition = position; }

    @Override
    public int getAdQuartile() { return mAdQuartile; }

    @Override
    public void setAdQuartile(int quartile) {
        mAdQuartile = quartile;
    }

    /**
     * Starts from the inherited toString and appends GUID and status, then position/duration,
     * then, when hasAd is set, ad status with ad position/duration. Each time pair is added only
     * if both of its values are above 0, so position 0 with duration 600 adds no video times.
     */
    public String toString() {
        String buffer = super.toString();

        buffer = String.format("%s %s %s", buffer, mGUID, mVideoStatus);

        if (mVideoPosition > 0 && mVideoDuration > 0) {
            // The long values are cast to int for getDisplayTimeText, so values beyond int range
            // wrap before formatting.
            buffer = String.format("%s %s/%s", buffer, StringUtils.getDisplayTimeText((int)mVideoPosition), StringUtils.getDisplayTimeText((int)mVideoDuration));
        }

        if (mHasAd) {
            // With hasAd true but ad position or duration at 0, nothing about the ad is appended,
            // not even its status.
            if (mAdPosition > 0 && mAdDuration > 0) {
                buffer = String.format("%s ad(%s %s/%s)", buffer, mAdStatus,
                        StringUtils.getDisplayTimeText((int)mAdPosition), StringUtils.getDisplayTimeText((int)mAdDuration));
            }
        }

        return buffer;
    }

}
