package tv.belsario.sync.message;

/**
 * Opens a conversation: who the sender is, and the video it plays, if one is in progress.
 */
public class HelloMessage extends VideoStatusMessage {

    private String mSenderID;
    private String mSenderType;
    private boolean mIsVideoInProgress;

    public HelloMessage() {
        mNamespace = "channel";
        mName = "hello";
        mType = "req";
    }

    public String getSenderID() {
        return mSenderID;
    }

    public void setSenderID(String senderID) {
        mSenderID = senderID;
    }

    public String getSenderType() {
        return mSenderType;
    }

    public void setSenderType(String senderType) {
        mSenderType = senderType;
    }

    public boolean isVideoInProgress() {
        return mIsVideoInProgress;
    }

    public void setVideoInProgress(boolean isVideoInProgress) {
        mIsVideoInProgress = isVideoInProgress;
    }
}
