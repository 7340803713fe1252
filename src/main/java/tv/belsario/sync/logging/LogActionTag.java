/*
 * Each constant carries a fixed short text that toString() returns, which differs from name(). For
 * example, ActionDropReceive prints as "DropRecv".
 */
package tv.belsario.sync.logging;

/**
 * The actions that channel logs name; toString() is the short text shown in "[...]".
 */
public enum LogActionTag {
    ActionConnect("Connect"),
    ActionDisconnect("Disconnect"),
    ActionSend("Send"),
    ActionReceive("Receive"),
    /**
     * This text is upper case, unlike the others.
     */
    ActionDrop("DROP"),
    ActionConnectSuccess("ConnectOK"),
    ActionConnectFailure("ConnectFail"),
    ActionOnDisconnection("Disconnected"),
    ActionSendFail("SendFail"),
    ActionDropReceive("DropRecv"),
    ActionSocketConnect("SockConnect"),
    ActionSocketDisconnect("SockDiscon"),
    ActionSocketOpen("SockOpen"),
    ActionSocketClosed("SockClosed");

    private final String mText;

    LogActionTag(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        // valueOf() parses by constant name, not by this text, so "ConnectOK" does not map back to
        // a constant through it.
        return mText;
    }
}
