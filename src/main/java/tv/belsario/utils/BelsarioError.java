/*
 * Instances come only from the two newError factories because the constructor is private, and both
 * fields are final.
 */
package tv.belsario.utils;

/**
 * An error code (GENERIC_ERROR, BAD_ARGS, JSON_ERROR, COMMAND_FAILED, WEB_SOCKET_ERROR) with an
 * optional message.
 */
public class BelsarioError {

    private final String mError;
    private final String mMessage;

    private BelsarioError(String error, String message) {
        mError = error;
        mMessage = message;
    }

    public static BelsarioError newError(String error) {
        return new BelsarioError(error, "");
    }

    public static BelsarioError newError(String error, String message) {
        return new BelsarioError(error, message);
    }

    public String getError() {
        return mError;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // Joins code and message with ": ", so newError("JSON_ERROR", "bad body") prints
        // "JSON_ERROR: bad body", and a null message prints as "null".
        return mError + ": " + mMessage;
    }
}
