package app.loader.listener;

import android.graphics.Bitmap;
import android.view.View;

import app.loader.error.FailReason;

/**
 * Receives each stage of loading one image URI into a view. Every callback gets both the URI and
 * the view, so one listener can tell many concurrent loads apart.
 */
public interface LoadingListener{

    /**
     * A view is associated with specified URI, and data starts be displayed into it.
     *
     * @param view     View for image
     */
    void onLoadingStarted(String imageUri, View view);

    /**
     * A view is associated with specified URI, but data is failed to display into it.
     */
    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    /**
     * @param imageUri      Uri associated with image
     * @param view          View for image
     * @param loadedImage   Bitmap loaded from URI
     */
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /**
     * Loading for the specified URI into the view was cancelled.
     */
    void onLoadingCancelled(String imageUri, View view);
}
