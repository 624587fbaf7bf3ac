package app.loader.error;

/**
 * Why loading an image into a view failed; handed to LoadingListener.onLoadingFailed.
 */
public class FailReason {
}
