/*
 * Each constructor stamps a header with the device ID, a transaction number and a session ID. The
 * transaction counter and the session ID are shared by every subclass in the process. Subclasses
 * set the name, namespace and type in their own constructors, and param starts as "NONE".
 * setHeader() swaps the whole stamped header.
 */
package tv.belsario.sync.message;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.config.api.ConfigManager;

/**
 * Base of every sync message: a command (name, namespace, type, param) and a header. A new
 * message's header carries this device's ID, the next transaction number of this process and the
 * process's session ID.
 */
public abstract class SyncMessage {

    /**
     * incrementAndGet gives the first message tx 1 and the next tx 2 across all threads and
     * subclasses; past Integer.MAX_VALUE it wraps to negative.
     */
    private static final AtomicInteger sNextTx = new AtomicInteger();
    /**
     * It is made once when the class loads and is a separate UUID from Environment's network
     * session ID.
     */
    private static final String sSessionID = UUID.randomUUID().toString();

    protected String mName;
    protected String mNamespace;
    protected String mType;
    protected String mParam = "NONE";
    protected String mStatus;

    private SyncMessageHeader mHeader;

    public SyncMessage() {
        mHeader = new SyncMessageHeader();
        // The ID is read at construction, so a message built before configure() gets a null
        // senderID in place of the "" default.
        mHeader.senderID = ConfigManager.getInstance().getDeviceID();
        mHeader.tx = sNextTx.incrementAndGet();
        mHeader.ss = sSessionID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public SyncMessageHeader getHeader() {
        return mHeader;
    }

    public void setHeader(SyncMessageHeader header) {
        mHeader = header;
    }

    @Override
    public String toString() {
        // A new HelloMessage prints as "HelloMessage channel/hello/req".
        return String.format("%s %s/%s/%s", getClass().getSimpleName(), mNamespace, mName, mType);
    }
}
