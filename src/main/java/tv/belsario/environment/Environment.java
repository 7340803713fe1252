/*
 * Gives the process one NetworkInfo whose session ID is a random UUID made when the class loads,
 * so every call returns the same ID.
 */
package tv.belsario.environment;

import java.util.UUID;

public class Environment {

    private static final NetworkInfo sNetworkInfo = new NetworkInfo();

    public static NetworkInfo getNetworkInfo() {
        return sNetworkInfo;
    }

    /**
     * The current network session, made once per process.
     */
    public static class NetworkInfo {
        private final String mSessionId = UUID.randomUUID().toString();

        public String getSessionId() {
            return mSessionId;
        }
    }
}
