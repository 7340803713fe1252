/*
 * Wraps a channel and retries its connect after a failure or a disconnection, hiding drops it
 * recovers from from the caller. connect() resets the shared state and calls doConnect, which
 * hands the inner channel a fresh callback. A failure schedules doRetry through AsyncManager, and
 * its task increments noOfRetriesAttempted and calls doConnect again. All callbacks and the
 * scheduled task share the flags and the counter, and exitRecovery resets the counter and cancels
 * any pending task.
 */
package tv.belsario.sync.channel.extensions;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.logging.LogActionTag;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ConnectionRecoveryExtension retries connect attempts (called by controller)
 * 1) After a connect success that follows retries, recovery is exited without notifying success again;
 *    a success that ends the retries of a first connect is the one reported
 * 2) After connect failure/disconnection, retry connection for a max of 3 times with a 1 sec gap
 */

public class ConnectionRecoveryExtension extends BaseChannelExtension {

    private static final String LOG_TAG = "ConnectionRecoveryExtension";

    /**
     * With three retries, the inner connect runs at most four times per failure episode: the first
     * attempt, then retries about 1, 2 and 3 seconds after the first failure, plus the time each
     * attempt takes to fail.
     */
    private static final int MAX_RETRIES = 3;
    private static final long GAP_BW_RETRIES = 1 * 1000;
    private static final long FIRST_RETRY_DEBOUNCE = 1 * 1000;

    /**
     * Set by disconnect() and cleared by connect(). While it is true, every callback from the
     * inner channel is dropped, including those from callbacks created by earlier doConnect calls.
     */
    private boolean isDisconnectCalled = false;
    /**
     * Set once the caller has heard of a success, and cleared by connect().
     */
    private boolean isConnectionSuccessSent = false;
    /**
     * Incremented only when a scheduled retry runs, so it is 0 during the first attempt and during
     * normal connected operation.
     */
    private int noOfRetriesAttempted = 0;
    private Future<?> recoveryTask;

    public ConnectionRecoveryExtension(BaseChannel channelToBeExtended) {
        super(channelToBeExtended);
    }

    @Override
    protected void extent() {

    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback channelStatusCallback) {
        mConnectionCallback = channelStatusCallback;
        isDisconnectCalled = false;
        isConnectionSuccessSent = false;
        // Cancels a retry left over from an earlier session so it cannot fire a second connect
        // alongside this one.
        exitRecovery();
        doConnect();
    }

    /**
     * Each call registers a new anonymous callback with the inner channel. All of these callbacks
     * read and write the same fields of this extension.
     */
    private void doConnect() {
        mExtendedChannel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "[" + LogActionTag.ActionConnectSuccess + "] isDisconnectCalled = " + isDisconnectCalled + " noOfRetriesAttempted " + noOfRetriesAttempted);
                if (!isDisconnectCalled) {
                    // A success on the first attempt is reported upward. A success after
                    // retries resets the count and cancels any pending retry, and notifies the
                    // caller only if it has not heard of a success yet.
                    if (noOfRetriesAttempted == 0) {
                        sendConnectionSuccessUp();
                    } else {
                        // A disconnection after a reported success that is then recovered takes
                        // this branch with the flag already set, so the caller never hears of the
                        // drop.
                        if (!isConnectionSuccessSent) {
                            sendConnectionSuccessUp();
                        }
                        exitRecovery();
                    }
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError connectionFailureError) {
                Logger.d(LOG_TAG, "[" + LogActionTag.ActionConnectFailure + "] isDisconnectCalled = " + isDisconnectCalled + " noOfRetriesAttempted " + noOfRetriesAttempted);
                if (!isDisconnectCalled) {
                    if (noOfRetriesAttempted >= MAX_RETRIES) {
                        sendConnectionFailureUp(connectionFailureError);
                        exitRecovery();
                    } else {
                        doRetry();
                    }
                }
            }

            @Override
            public void onDisconnection(BelsarioError disconnectError) {
                Logger.d(LOG_TAG, "[" + LogActionTag.ActionOnDisconnection + "] isDisconnectCalled = " + isDisconnectCalled + " noOfRetriesAttempted " + noOfRetriesAttempted);
                if (!isDisconnectCalled) {
                    // Failure and disconnection follow the same rule: below the limit they
                    // schedule a retry, and at the limit they report upward and reset the counter.
                    if (noOfRetriesAttempted >= MAX_RETRIES) {
                        sendDisconnectionUp(disconnectError);
                        exitRecovery();
                    } else {
                        doRetry();
                    }
                }
            }
        });
    }

    private void sendConnectionSuccessUp() {
        log(LogActionTag.ActionConnectSuccess.toString(), "", Logger.TYPE.INFO);
        isConnectionSuccessSent = true;
        if (null != mConnectionCallback) {
            mConnectionCallback.onConnectionSuccess();
        }
    }

    private void sendConnectionFailureUp(BelsarioError connectionError) {
        log(LogActionTag.ActionConnectFailure.toString(), "", Logger.TYPE.INFO);
        if (null != mConnectionCallback) {
            mConnectionCallback.onConnectionFailure(connectionError);
        }
    }

    private void sendDisconnectionUp(BelsarioError disconnectError) {
        // The incoming error only feeds the log message. The caller always receives a new error
        // with code "WEB_SOCKET_ERROR".
        String disconnectErrorMessage = (null != disconnectError) ? disconnectError.getMessage() : "";
        log(LogActionTag.ActionOnDisconnection.toString(), disconnectErrorMessage, Logger.TYPE.INFO);
        if (null != mConnectionCallback) {
            mConnectionCallback.onDisconnection(
                    BelsarioError.newError("WEB_SOCKET_ERROR", "onDisconnect from WebSocket"));
        }
    }


    private void doRetry() {
        // Cancelling with false stops a retry that has not started, but it does not interrupt one
        // that is already running.
        if (null != recoveryTask) {
            recoveryTask.cancel(false);
        }
        long time = 0;
        // The first retry uses FIRST_RETRY_DEBOUNCE and later ones use GAP_BW_RETRIES; both are
        // 1000 ms.
        if (noOfRetriesAttempted != 0) {
            time = GAP_BW_RETRIES;
        } else {
            time = FIRST_RETRY_DEBOUNCE;
        }
        recoveryTask = AsyncManager.scheduleTask(new Runnable() {

            @Override
            public void run() {
                // The counter rises before the attempt, so when the third retry fails, the
                // callback sees 3 and reports the failure instead of retrying.
                noOfRetriesAttempted++;
                Logger.d(LOG_TAG, "Retrying connect, retry number = " + noOfRetriesAttempted);
                doConnect();
            }
        }, time, TimeUnit.MILLISECONDS);
    }

    @Override
    public void disconnect() {
        // The flag is set before cancelling and delegating, so any callback that the inner
        // disconnect triggers is ignored.
        isDisconnectCalled = true;
        exitRecovery();
        super.disconnect();
    }

    private void exitRecovery() {
        Logger.d(LOG_TAG, "Exit recovery");
        noOfRetriesAttempted = 0;
        if (null != recoveryTask) {
            recoveryTask.cancel(false);
            recoveryTask = null;
        }
    }

}
