package tv.belsario.sync.message;

/**
 * The ad playing in a video, if any: ID, status, duration, position and quartile.
 */
public interface ISyncAdStatus {

    boolean hasAd();
    void setHasAd(boolean hasAd);

    String getAdID();
    void setAdID(String adId);

    String getAdStatus();
    void setAdStatus(String adStatus);

    long getAdDuration();
    void setAdDuration(long duration);

    long getAdPosition();
    void setAdPosition(long position);

    int getAdQuartile();
    void setAdQuartile(int quartile);
}
