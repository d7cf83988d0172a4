/*
 * Shows either a web page from the url extra or an HTML fragment from the html extra in a WebView,
 * with the title extra in the toolbar. A url takes priority over html. buildPage wraps a fragment
 * in a full document that sets the app font, text direction and colour. openOutside hands links
 * without a web-like scheme to other apps, and the progress bar follows each page load. Back moves
 * through the WebView history before closing the screen.
 */
package ir.torravel.prestashop.Activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

import java.net.URISyntaxException;

/**
 * In-app page. Extras: "url" (a page to load) or "html" (content to show), and "title".
 */
public class WebViewActivity extends ApiActivity {
    private WebView webView;

    /**
     * The same page frame as the HTML blocks of HomeLayoutBuilder: the app font from the assets,
     * the text direction of the shop and its default text colour.
     */
    private String buildPage(String html) {
        // The colour rule is added only when the configured colours exist and default_text_fg
        // passes isHtmlColor; otherwise the body uses the WebView's default text colour.
        String color = G.getConfiguration().colors != null && ToolsCore.isHtmlColor(G.getConfiguration().colors.default_text_fg) ?
                "color: " + G.getConfiguration().colors.default_text_fg + ";" : "";
        // The fragment is inserted as it is, inside a body whose dir attribute follows G.isRtl().
        return "<!DOCTYPE html><html><head>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                "<style type='text/css'>" +
                "@font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                "body { font-family: MyFont; text-align: justify; font-size: 13px; " + color + " }" +
                "img, video, iframe { max-width: 100%; height: auto; }" +
                "</style></head><body dir='" + (G.isRtl() ? "rtl" : "ltr") + "'>" + html + "</body></html>";
    }

    /**
     * Links that are not web pages (tel:, mailto:, intent:, the app's own scheme) go to the app
     * that handles them instead of the WebView.
     */
    private boolean openOutside(String url) {
        // Returning false lets the WebView load the URL itself; returning true means this method
        // has handled it.
        if (url == null) return false;
        // Lowered only for the scheme checks; the original url is what gets parsed.
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
                || lower.startsWith("data:") || lower.startsWith("file:") || lower.startsWith("javascript:"))
            return false;
        try {
            // For example, tel:123 becomes an ACTION_VIEW intent, while a link starting with
            // intent: is parsed with URI_INTENT_SCHEME into the intent it describes.
            Intent intent = lower.startsWith("intent:") ?
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME) :
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            ToolsCore.operationFailed();
        }
        // Returns true even when starting the activity failed, so the WebView never tries to load
        // a scheme it cannot show.
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = findViewById(R.id.webViewContent);
        // These settings apply to every page loaded here, both remote url pages and built HTML
        // fragments.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the page passes through openOutside; web-like links stay
                // in the WebView.
                return openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at each page start and hidden at each finish, so redirects and followed
                // links show the bar again.
                showProgressBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressBar();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_web_view);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        String html = getIntent().getStringExtra("html");
        HomeLayoutBuilder.setupToolbarTitle(this, title == null ? "" : title);
        // The page has no empty view: only the progress bar of bindViews is bound.
        progressBar = findViewById(R.id.commonProgressBar);
        // The bound progress bar is tinted before any load can show it.
        HomeLayoutBuilder.tintProgressBar(progressBar);
        setupWebView();

        if (!ToolsCore.isNullOrWhiteSpace(url)) {
            // The url is trimmed and loaded even when html is also given.
            webView.loadUrl(url.trim());
        } else if (html != null) {
            // html may be an empty string here; only a null value falls through to the failure
            // branch.
            webView.loadDataWithBaseURL(null, buildPage(html), "text/html", "UTF-8", null);
        } else {
            // Nothing to show.
            ToolsCore.operationFailed();
            finish();
        }
    }
}
