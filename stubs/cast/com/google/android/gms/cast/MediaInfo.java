// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

/**
 * A media item to load, named by its content ID.
 */
public class MediaInfo {

    private final String mContentId;

    MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public static class Builder {
        private final String mContentId;

        public Builder(String contentId) {
            mContentId = contentId;
        }

        public MediaInfo build() {
            return new MediaInfo(mContentId);
        }
    }
}
