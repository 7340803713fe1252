/*
 * Holds the three keys a channel needs, as public mutable fields that the constructor fills.
 */
package tv.belsario.config.api;

/**
 * The PubNub keys of a channel.
 */
public class ChannelConfig {

    public String mPubKey;
    public String mSubKey;
    public String mEncryptionKey;

    public ChannelConfig(String pubKey, String subKey, String encryptionKey) {
        mPubKey = pubKey;
        mSubKey = subKey;
        mEncryptionKey = encryptionKey;
    }
}
