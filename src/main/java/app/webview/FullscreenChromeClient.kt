/*
 * Shows a WebView's custom view, such as fullscreen video, by adding it to the activity's decor
 * view at a fixed size, and restores the window when it is hidden. onShowCustomView saves the
 * system UI flags, requested orientation and callback. onHideCustomView puts these back and clears
 * them, so the two calls must alternate.
 */
package app.webview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/**
 * Fullscreen Chrome Client for WebView
 */
class FullscreenChromeClient(
    private val activity: Activity,
    private val width: Int,
    private val height: Int
) : android.webkit.WebChromeClient() {

    private var customView: View? = null
    private var savedSystemUiVisibility: Int = 0
    private var savedOrientation: Int = 0
    private var customViewCallback: CustomViewCallback? = null

    override fun getDefaultVideoPoster(): Bitmap? {
        return BitmapFactory.decodeResource(activity.resources, 2130837573)
    }

    override fun onHideCustomView() {
        (activity.window.decorView as FrameLayout).removeView(customView)
        customView = null
        activity.window.decorView.systemUiVisibility = savedSystemUiVisibility
        activity.requestedOrientation = savedOrientation
        // The !! needs a prior show: hiding with no saved callback throws.
        customViewCallback!!.onCustomViewHidden()
        customViewCallback = null
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second show while one is displayed hides the current view instead, and the new view
        // and callback are not kept.
        if (customView != null) {
            onHideCustomView()
            return
        }
        customView = view
        customView!!.setBackgroundColor(0x9F000000.toInt())
        savedSystemUiVisibility = activity.window.decorView.systemUiVisibility
        savedOrientation = activity.requestedOrientation
        customViewCallback = callback
        (activity.window.decorView as FrameLayout)
            .addView(customView, FrameLayout.LayoutParams(width, height))
        // Replaces all saved flags with only the light status bar flag; onHideCustomView restores
        // the saved value.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
