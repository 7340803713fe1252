package tv.belsario.sync.channel.extensions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;

/**
 * Drops a received message that was already let through: the same sender ID, session and tx,
 * whether it came twice on one channel or once on each of two. Only the most recent
 * MAX_REMEMBERED messages are remembered.
 */
public class DuplicateCheckExtension extends BaseChannelExtension {

    private static final int MAX_REMEMBERED = 256;

    private Set<String> mReceived;

    public DuplicateCheckExtension(BaseChannel channel) {
        super(channel);
    }

    @Override
    protected void extent() {
        mReceived = Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > MAX_REMEMBERED;
            }
        }));
    }

    @Override
    protected boolean beforeReceive(SyncMessage message) {
        SyncMessageHeader header = message.getHeader();
        if (null == header) {
            return true;
        }
        return mReceived.add(header.senderID + "|" + header.ss + "|" + header.tx);
    }
}
