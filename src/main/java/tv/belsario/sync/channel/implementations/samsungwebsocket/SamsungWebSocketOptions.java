/*
 * Holds one web socket URL, fixed when constructed and read back through getWsURL().
 */
package tv.belsario.sync.channel.implementations.samsungwebsocket;

public class SamsungWebSocketOptions {

    private final String mWsURL;

    public SamsungWebSocketOptions(String wsURL) {
        mWsURL = wsURL;
    }

    public String getWsURL() {
        return mWsURL;
    }
}
