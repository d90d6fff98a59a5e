package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.obtanix.ponu.webview.ArticleWebView;
import com.obtanix.ponu.webview.PreviewWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * PAGE is the article opened, and NEXT is a link followed inside it, giving a two-entry
     * history to move through.
     */
    private static final String PAGE = "http://feeds.example/equestriadaily/2013/03/parade";
    private static final String NEXT = "http://feeds.example/equestriadaily/2013/03/more";

    @Test
    public void theMorePopupGoesBackAndForwardSharesAndOpensTheBrowserAndTheBackKeyGoesBack() {
        Intent readMore = new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://" + PAGE))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.obtanix.ponu");
        // The preview takes its link from the articleURL extra and is started with isConnected set
        // to 1, and the getUrl assertion shows it then loads PAGE.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), PreviewWebView.class)
                .putExtra("articleURL", PAGE).putExtra("isConnected", 1);
        for (Activity activity : new Activity[] {
                Robolectric.buildActivity(ArticleWebView.class, readMore).setup().get(),
                Robolectric.buildActivity(PreviewWebView.class, preview).setup().get()}) {
            WebView web = (WebView) activity.findViewById(R.id.customWebView);
            assertEquals(PAGE, web.getUrl());
            // the device's part: its web view keeps the history of the page and of a link followed in it
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            shadowOf(web).pushEntryToHistory(PAGE);
            web.loadUrl(NEXT);
            shadowOf(web).pushEntryToHistory(NEXT);
            shadowOf(Looper.getMainLooper()).idle();
            // Once the page-load callbacks have run and the main looper is idle, the loading
            // overlay is gone.
            assertEquals(View.GONE, activity.findViewById(R.id.loading_box_wrapper).getVisibility());

            View popup = more(activity);
            // At the newest history entry, forward is disabled. After going back to PAGE, the
            // first entry, back is disabled in turn.
            assertFalse(popup.findViewById(R.id.webview_forward).isEnabled());
            popup.findViewById(R.id.webview_back).performClick();
            assertEquals(PAGE, web.getUrl());
            assertFalse(more(activity).findViewById(R.id.webview_back).isEnabled());
            more(activity).findViewById(R.id.webview_forward).performClick();
            assertEquals(NEXT, web.getUrl());

            // Share and browser use the article's own URL, PAGE, even though NEXT is the page now
            // shown. The share text adds the suffix " - via Ponu".
            more(activity).findViewById(R.id.webview_share).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(PAGE + " - via Ponu",
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
            more(activity).findViewById(R.id.webview_browser).performClick();
            assertEquals(PAGE, shadowOf(activity).getNextStartedActivity().getDataString());

            // The first back key press steps the web view back to PAGE and keeps the activity
            // open. At the first entry, a second press finishes it.
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(PAGE, web.getUrl());
            assertFalse(activity.isFinishing());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void withNoLinkTheWebViewsSayNothingIsToDisplayAndOpenNoBrowser() {
        // A view intent with no data, and a preview started with no extras, both give the
        // nothing-to-display toast.
        Intent noData = new Intent(Intent.ACTION_VIEW).putExtra(Browser.EXTRA_APPLICATION_ID, "com.obtanix.ponu");
        for (Activity activity : new Activity[] {
                Robolectric.buildActivity(ArticleWebView.class, noData).setup().get(),
                Robolectric.buildActivity(PreviewWebView.class).setup().get()}) {
            assertEquals(":( Nothing to display unfortunately.", ShadowToast.getTextOfLatestToast());
            // Without a link, the browser button starts no activity.
            more(activity).findViewById(R.id.webview_browser).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void closeFinishesTheWebView() {
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), PreviewWebView.class)
                .putExtra("articleURL", PAGE).putExtra("isConnected", 1);
        Activity activity = Robolectric.buildActivity(PreviewWebView.class, preview).setup().get();
        activity.findViewById(R.id.webview_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the more popup by clicking its button and returns the content view of the popup window
     * shown most recently in the application, which is the one just opened.
     */
    private static View more(Activity activity) {
        activity.findViewById(R.id.webview_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
