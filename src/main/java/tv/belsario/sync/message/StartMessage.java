package tv.belsario.sync.message;

/**
 * Asks the other side to start the video it describes.
 */
public class StartMessage extends VideoInfoMessage {

    public StartMessage() {
        mNamespace = "app";
        mName = "start_video";
        mType = "req";
    }
}
