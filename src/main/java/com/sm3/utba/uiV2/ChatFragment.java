/*
 * Shows a chat page in a WebView inside a fragment. onCreate fetches the AppHelper for the host
 * activity. onCreateView inflates a shared list-item layout, hides every view except the first
 * WebView, and configures that one. onViewCreated then loads the page and sets its initial zoom.
 * Links tapped in the page go through the WebViewClient, which hands tel: and mailto: links to
 * other apps. Views come from an id-keyed cache that onDestroyView empties, so a recreated view
 * hierarchy never gets views from the old one.
 */
package com.sm3.utba.uiV2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.helper.AppHelper;
import app.webview.FullscreenChromeClient;

import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;

import java.util.HashMap;
import java.util.Objects;

public final class ChatFragment extends Fragment {
    /**
     * Set in onCreate; onCreateView and onViewCreated read it, so they depend on onCreate having
     * run first.
     */
    private AppHelper fileController;
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Returns the view with this id from the fragment's current root and remembers it per id.
     * While getView() is null (before the view exists or after it is destroyed) it returns null
     * without caching. A lookup that finds nothing stores null, so the next call searches again.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        fileController = MDApplication.getDatabaseFor(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.detail_list_item, container, false);
        // The layout holds two images and two WebViews; all but DetailListItemWebV1 are set to
        // GONE (8), so they take no space.
        View findViewById = view.findViewById(R.id.DetailListItemImgLoc);
        ((ImageView) findViewById).setVisibility(8);
        View findViewById2 = view.findViewById(R.id.DetailListItemImgV);
        ((ImageView) findViewById2).setVisibility(8);
        View findViewById3 = view.findViewById(R.id.DetailListItemWebV2);
        ((WebView) findViewById3).setVisibility(8);
        AppHelper controller = this.fileController;
        int[] screenSize = controller.getScreenSize();
        WebView bdWebView1 = (WebView) view.findViewById(R.id.DetailListItemWebV1);
        bdWebView1.setVisibility(0);
        bdWebView1.setBackgroundColor(0);
        bdWebView1.setVerticalScrollBarEnabled(false);
        bdWebView1.setVerticalFadingEdgeEnabled(false);
        bdWebView1.setHorizontalScrollBarEnabled(false);
        bdWebView1.setHorizontalFadingEdgeEnabled(false);
        WebSettings webSettings = bdWebView1.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        bdWebView1.setWebViewClient(new WebViewClient() {
            // Delegates to WebViewClient's default, which forwards the request's URL to the String
            // overload below, so both paths get the same link handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Phone and mail links open the dialer or mail app; other links load in this WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Objects.requireNonNull(url);
                Fragment fragment;
                Intent intent;
                // Every branch returns true, so the WebView never loads the URL on its own;
                // ordinary links are loaded by the explicit loadUrl. For example, "tel:123" builds
                // an ACTION_DIAL intent, which opens the dialer with the number filled in but does
                // not place the call.
                if (url.startsWith("tel:")) {
                    fragment = ChatFragment.this;
                    intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                } else {
                    if (!url.startsWith("mailto:")) {
                        Objects.requireNonNull(view);
                        view.loadUrl(url);
                        return true;
                    }
                    fragment = ChatFragment.this;
                    intent = new Intent("android.intent.action.SENDTO", Uri.parse(url));
                }
                try {
                    fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; stay on the page.
                }
                return true;
            }
        });
        // Requires an attached activity; FullscreenChromeClient receives it together with the
        // first two entries of the helper's screen size array.
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        bdWebView1.setWebChromeClient(new FullscreenChromeClient(activity, screenSize[0], screenSize[1]));
        webSettings.setPluginState(WebSettings.PluginState.ON);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy and are dropped here, because the
        // fragment instance can outlive its view.
        clearViewCache();
    }

    /**
     * findCachedView resolves through getView(), which by this callback already returns the view
     * built in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((WebView) findCachedView(ResourceIds.DetailListItemWebV1)).loadUrl("https://dev.appserver.example/chat.html");
        AppHelper controller = this.fileController;
        // The scaled density is rounded up before multiplying: 2.625 becomes 3 and gives 270, and
        // exactly 2.0 gives 180.
        int pageZoom = ((int) Math.ceil((double) controller.getScaledDensity())) * 90;
        // setInitialScale takes a percentage; the zoom is multiplied by the view's horizontal
        // scale truncated to an int, so a scaleX of 1.0 leaves the value unchanged.
        WebView webView = (WebView) findCachedView(ResourceIds.DetailListItemWebV1);
        ((WebView) findCachedView(ResourceIds.DetailListItemWebV1)).setInitialScale(pageZoom * ((int) webView.getScaleX()));
    }
}
