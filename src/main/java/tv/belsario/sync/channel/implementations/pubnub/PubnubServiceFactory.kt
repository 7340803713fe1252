/*
 * Keeps one PubnubService per distinct combination of subscribe, publish and encryption keys,
 * creating it on first request and reusing it afterwards.
 */
package tv.belsario.sync.channel.implementations.pubnub

import tv.belsario.config.api.ChannelConfig
import tv.belsario.utils.Logger

object PubnubServiceFactory {
    private val LOG_TAG: String = PubnubServiceFactory::class.java.simpleName

    // Map from Pubnub keys to Pubnub service
    private val mServiceMap: MutableMap<String, PubnubService> = HashMap()

    /**
     * Synchronized so two concurrent callers cannot both miss the map and create separate services
     * for one key.
     */
    @JvmStatic
    @Synchronized
    fun getOrCreateService(channelKeys: ChannelConfig): PubnubService {
        val key = generateKey(channelKeys)

        var service: PubnubService? = mServiceMap[key]
        if (service == null) {
            Logger.d(LOG_TAG, "Creating new PubnubService for key: " + key)
            service = PubnubService(channelKeys)
            mServiceMap[key] = service
        } else {
            Logger.d(LOG_TAG, "Reusing existing PubnubService for key: " + key)
        }

        return service
    }

    private fun generateKey(channelKeys: ChannelConfig): String {
        // Configs with equal values for all three fields map to the same service.
        return channelKeys.mSubKey + "|" + channelKeys.mPubKey + "|" + channelKeys.mEncryptionKey
    }
}
