package tv.belsario.sync.message.video;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are final and set only through Builder, but the JSON fields point to the same objects the
 * builder held, so editing those objects later changes every instance built from them.
 */
public class SyncVideoInfo {
    @NonNull private final String guid;
    @NonNull private final String title;
    @NonNull private final String description;
    @NonNull private final String imageUrl;
    private final boolean isLive;
    @NonNull private final JSONObject customMetadata;
    @NonNull private final String videoStreamUrl;
    @NonNull private final String videoStreamProtocolType;
    @NonNull private final JSONArray adCuePoints;
    @NonNull private final JSONObject customStreamInfo;
    @NonNull private final String drmType;
    @NonNull private final String drmLicenseUrl;
    @NonNull private final String customDrmData;

    /**
     * Takes the builder's current values; later setter calls on the same builder do not affect
     * this instance, except through shared JSON objects.
     */
    private SyncVideoInfo(@NonNull Builder builder) {
        this.guid = builder.guid;
        this.title = builder.title;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
        this.isLive = builder.isLive;
        this.customMetadata = builder.customMetadata;
        this.videoStreamUrl = builder.videoStreamUrl;
        this.videoStreamProtocolType = builder.videoStreamProtocolType;
        this.adCuePoints = builder.adCuePoints;
        this.customStreamInfo = builder.customStreamInfo;
        this.drmType = builder.drmType;
        this.drmLicenseUrl = builder.drmLicenseUrl;
        this.customDrmData = builder.customDrmData;
    }

    @NonNull
    public String getGuid() {
        return guid;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLive() {
        return isLive;
    }

    /**
     * Returns the stored object itself; changes made through it are visible to every holder.
     */
    @NonNull
    public JSONObject getCustomMetadata() {
        return customMetadata;
    }

    @NonNull
    public String getVideoStreamUrl() {
        return videoStreamUrl;
    }

    @NonNull
    public String getVideoStreamProtocolType() {
        return videoStreamProtocolType;
    }

    /**
     * Returns the stored array itself, which is empty when cue points were never set.
     */
    @NonNull
    public JSONArray getAdCuePoints() {
        return adCuePoints;
    }

    @NonNull
    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    @NonNull
    public String getDrmType() {
        return drmType;
    }

    @NonNull
    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    @NonNull
    public String getCustomDrmData() {
        return customDrmData;
    }


    /**
     * This is a builder class for {@link SyncVideoInfo}.
     * Each property of {@link SyncVideoInfo} is described in this class.
     */
    public static class Builder {
        // This is the video id for the video that will play on the remote.
        @NonNull private String guid = "";
        // This is the video title for the video that will play on the remote.
        @NonNull private String title = "";
        /*
         Optional.
         This is the video description for the video that will play on the remote.
         */
        @NonNull private String description = "";
        /*
         Optional.
         This is the image url for the video that will play on the remote.
         */
        @NonNull private String imageUrl = "";
        // This indicates if the video is live.
        private boolean isLive = false;
        /*
          Optional.
          Custom metadata for the video.
         */
        @NonNull private JSONObject customMetadata = new JSONObject();
        // This is the video streaming URL.
        @NonNull private String videoStreamUrl = "";
        // This specifies the streaming protocol type.
        @NonNull private String videoStreamProtocolType = "";
        /*
          Optional.
          These are the ad cue points.
         */
        @NonNull private JSONArray adCuePoints = new JSONArray();
        /*
          Optional.
          These are the custom video data that the app wants to pass to the remote
         */
        @NonNull private JSONObject customStreamInfo = new JSONObject();
        /*
          Optional.
          This specifies the DRM type of the stream.
         */
        @NonNull private String drmType = "";
        /*
         Optional.
         This specifies the URL for license server.
         */
        @NonNull private String drmLicenseUrl = "";
        /*
         Optional.
         This specifies custom DRM data.
         */
        @NonNull private String customDrmData = "";

        /**
         * Unset text fields stay empty strings and unset JSON fields stay empty containers, so
         * getters return null only if a setter was handed null.
         */
        public Builder() {}

        /**
         * Each setter returns this builder so calls can be chained before build().
         */
        @NonNull
        public Builder setGuid(@NonNull String guid) {
            this.guid = guid;
            return this;
        }

        @NonNull
        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder setImageUrl(@NonNull String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Stays false when never called.
         */
        @NonNull
        public Builder setLive(boolean live) {
            isLive = live;
            return this;
        }

        @NonNull
        public Builder setCustomMetadata(@NonNull JSONObject customMetadata) {
            // Stores the reference, not a copy; the caller and any built instance share this
            // object.
            this.customMetadata = customMetadata;
            return this;
        }

        @NonNull
        public Builder setVideoStreamUrl(@NonNull String videoStreamUrl) {
            this.videoStreamUrl = videoStreamUrl;
            return this;
        }

        @NonNull
        public Builder setVideoStreamProtocolType(@NonNull String videoStreamProtocolType) {
            this.videoStreamProtocolType = videoStreamProtocolType;
            return this;
        }

        @NonNull
        public Builder setAdCuePoints(@NonNull JSONArray adCuePoints) {
            // Held by reference like the other JSON values.
            this.adCuePoints = adCuePoints;
            return this;
        }

        @NonNull
        public Builder setCustomStreamInfo(@NonNull JSONObject customStreamInfo) {
            this.customStreamInfo = customStreamInfo;
            return this;
        }

        @NonNull
        public Builder setDrmType(@NonNull String drmType) {
            this.drmType = drmType;
            return this;
        }

        @NonNull
        public Builder setDrmLicenseUrl(@NonNull String drmLicenseUrl) {
            this.drmLicenseUrl = drmLicenseUrl;
            return this;
        }

        @NonNull
        public Builder setCustomDrmData(@NonNull String customDrmData) {
            this.customDrmData = customDrmData;
            return this;
        }

        /**
         * Performs no validation: guid, title and stream URL may still be empty. The builder can
         * be reused for several instances, each taking the values current at call time.
         */
        public SyncVideoInfo build() {
            return new SyncVideoInfo(this);
        }
    }
}
