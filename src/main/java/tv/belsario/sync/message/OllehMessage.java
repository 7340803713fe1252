package tv.belsario.sync.message;

/**
 * The answer to a hello, with the same content.
 */
public class OllehMessage extends HelloMessage {

    public OllehMessage() {
        mName = "olleh";
        mType = "rsp";
    }
}
