/*
 * Shows an article either as a live page in an embedded WebView or, when offline, as a locally
 * stored image in a zoomable view; three extras of the launching intent decide which. onCreate
 * binds the views and the more-button popup of back, forward, share and browser actions. It then
 * reads the article address, image name and connection flag, removing each key from the intent
 * after reading it. Only a flag of 1 together with a non-null address loads the page, and every
 * other combination shows the stored image. urlToOpen serves the popup's share and browser actions
 * in either mode.
 */
package com.obtanix.ponu.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtanix.ponu.R;

import java.io.File;

public class PreviewWebView extends Activity {
    private Button closeButton;
    private ImageButton moreButton;
    private WebView webview;
    private PopupWindow popupWindow;
    /**
     * Raised by the popup's touch interceptor when an outside touch near the top will also reach
     * the more button. The next more-button click just lowers it and returns.
     */
    private boolean moreButtonDoublePress = false;
    private RelativeLayout loadingBox;
    private ZoomableImageView zoomImage;
    private String urlToOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ponuwebview);
        webview = (WebView) findViewById(R.id.customWebView);
        closeButton = (Button) findViewById(R.id.webview_close);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        moreButton = (ImageButton) findViewById(R.id.webview_more);
        moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swallows exactly one click after the interceptor raised the flag, so tapping the
                // more button while the popup is open closes it instead of reopening it.
                if (moreButtonDoublePress) {
                    moreButtonDoublePress = false;
                    return;
                }

                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.webview_share_popup, null);

                // Each open builds a new popup. The field points at the newest one, which the
                // touch interceptor and the action listeners dismiss.
                popupWindow = new PopupWindow(popupView,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(v);
                popupWindow.setTouchInterceptor(new OnTouchListener() {

                    public boolean onTouch(View view, MotionEvent event) {

                        // A release outside the view's hit rectangle closes the popup and is
                        // consumed. A release inside returns false, so button clicks go through.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Rect r = new Rect(0, 0, 0, 0);
                            view.getHitRect(r);
                            boolean contains = r.contains((int) event.getX(), (int) event.getY());
                            if (!contains) {
                                popupWindow.dismiss();
                                return true;
                            }

                        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            // With outside touches enabled, taps beyond the popup arrive here. A
                            // tap at y 150 just dismisses, while one at y 40 also raises the flag
                            // below.
                            if (event.getY() > 60) {
                                popupWindow.dismiss();
                                return true;
                            }

                            // A touch above the popup hit the more button; keep it from reopening the popup
                            moreButtonDoublePress = true;
                            popupWindow.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

                ImageButton backButton = (ImageButton) popupView.findViewById(R.id.webview_back);
                // Back and forward availability is read once, when the popup opens. An unavailable
                // action is disabled and shown with a different image.
                if (!webview.canGoBack()) {
                    backButton.setEnabled(false);
                    backButton.setImageResource(R.drawable.ic_action_back_trans);
                }
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webview.goBack();
                        popupWindow.dismiss();
                    }
                });

                ImageButton forwardButton = (ImageButton) popupView.findViewById(R.id.webview_forward);
                if (!webview.canGoForward()) {
                    forwardButton.setEnabled(false);
                    forwardButton.setImageResource(R.drawable.ic_action_forward_trans);
                }
                forwardButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webview.goForward();
                        popupWindow.dismiss();
                    }
                });

                Button shareButton = (Button) popupView.findViewById(R.id.webview_share);
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing also works offline, because urlToOpen is set from the extra
                        // whatever the connection flag says.
                        shareIt(urlToOpen);
                        popupWindow.dismiss();
                    }
                });

                Button browserButton = (Button) popupView.findViewById(R.id.webview_browser);
                browserButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no page to show there is nothing to open.
                        if (urlToOpen != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                            startActivity(browserIntent);
                        }
                        popupWindow.dismiss();
                    }
                });

            }
        });

        zoomImage = (ZoomableImageView) findViewById(R.id.defaultZoomImageView);

        loadingBox = (RelativeLayout) findViewById(R.id.loading_box_wrapper);


        // Without extras nothing is read, and only the toast at the end is shown.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            String currArticleURL = extras.getString("articleURL");
            // Each key is read into a local before it is removed, so a later getIntent() no longer
            // carries these extras while this method keeps their values.
            getIntent().removeExtra("articleURL");

            String imgURL = extras.getString("imgURL");
            getIntent().removeExtra("imgURL");

            // A missing flag reads as 0, so an intent without it takes the offline branch.
            int isConnected = extras.getInt("isConnected");
            getIntent().removeExtra("isConnected");

            urlToOpen = currArticleURL;

            // Example: flag 1 with an address loads the page. Flag 1 with no address, or flag 0
            // with an address, shows the stored image instead.
            if (isConnected == 1 && urlToOpen != null) {
                // Once loading finishes, this puts the page title on the close button and hides
                // the loading overlay.
                webview.setWebViewClient(new ArticleWebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        closeButton.setText(view.getTitle());
                        loadingBox.setVisibility(View.GONE);
                    }
                });
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webview.getSettings().setAllowFileAccess(true);
                webview.getSettings().setDomStorageEnabled(true);
                webview.getSettings().setJavaScriptEnabled(true);

                webview.setWebChromeClient(new WebChromeClient() {

                });


                webview.loadUrl(urlToOpen);
            } else {

                // Offline: show the locally stored image instead of the page
                webview.setVisibility(View.GONE);
                zoomImage.setVisibility(View.VISIBLE);

                // The path is the external storage root, then a fixed content folder, then the
                // imgURL extra as given. A missing extra is concatenated as the text "null".
                File sdCard = Environment.getExternalStorageDirectory();
                String imageInSD = sdCard.getAbsolutePath() + "/ponu/content/" + imgURL;
                // decodeFile returns null when the file is absent or cannot be decoded, and the
                // view is then given a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(imageInSD);

                zoomImage.setImageBitmap(bitmap);

                closeButton.setText("No Internet Connection");

                Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection!",
                        Toast.LENGTH_LONG);
                toast.show();
                // No page will finish loading in this branch, so the overlay is hidden here
                // directly.
                loadingBox.setVisibility(View.GONE);
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), ":( Nothing to display unfortunately.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Builds an explicit intent flagged CLEAR_TOP. Callers add the articleURL, imgURL and
     * isConnected extras that onCreate reads; with no extras at all, only the toast appears.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PreviewWebView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Shares the link as plain text through a chooser, with a fixed subject and suffix. For a null
     * link the chooser still opens, but no subject or text is attached.
     */
    private void shareIt(String articleLink) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (articleLink != null) {
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Article");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, articleLink + " - via Ponu");
        }
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the activity's own teardown and loads an empty HTML document into the
        // WebView.
        webview.loadData("", "text/html", "utf-8");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In offline mode the WebView never loaded anything, so back finishes the activity.
        // Online, back steps through the page history first, and both cases consume the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

}
