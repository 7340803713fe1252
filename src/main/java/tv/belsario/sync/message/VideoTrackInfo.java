package tv.belsario.sync.message;

/**
 * One track of a video.
 */
public class VideoTrackInfo {
}
