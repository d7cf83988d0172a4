package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.widget.ImageView;

import c.c.a.b_2;
import c.e.a.c0;
import c.e.a.t;
import c.e.a.x;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

/**
 * Every loader rewrites the URL with applyUrlScheme. Exceptions inside the try are swallowed,
 * leaving the view as it was.
 */
public class ImageLoader {
    // Adjusts the URL's scheme and "www." prefix according to the global flags
    public static String applyUrlScheme(String url) {
        if (url == null) return null;
        if (G.ready && url.contains("https://")) url = url.replace("https://", "http://");
        if (G.tracking && !url.contains("https://")) url = url.replace("http://", "https://");
        if (G.verbose && url.contains("://www.")) url = url.replace("://www.", "://");
        if (G.offline && !url.contains("://www.")) url = url.replace("://", "://www.");
        return url;
    }

    public static void loadImage(Context context, String url, ImageView view) {
        // An empty URL is a no-op, and the view keeps its current image.
        if (ToolsCore.isNullOrEmpty(url)) {
            return;
        }
        try {
            url = applyUrlScheme(url);
            t.a(context).a(url).a(view);
        } catch (Exception e) {
        }
    }

    public static void loadStyledImage(Context context, String url, ImageView view, float radius, String hexColor, int marginDp) {
        // The styling is built outside the try, so an exception from parsing hexColor reaches the
        // caller.
        b_2 size = new b_2();
        size.a(ToolsCore.fromHtml(hexColor).intValue());
        size.a(radius);
        size.c(marginDp);
        c0 sizedImage = size.a();

        try {
            x requestCreator;
            // An empty URL still gets the placeholder, with the same styling applied.
            if (ToolsCore.isNullOrEmpty(url)) {
                requestCreator = t.a(context).a(R.drawable.placeholder);
                requestCreator.a(sizedImage);
            } else {
                url = applyUrlScheme(url);
                requestCreator = t.a(context).a(url);
                requestCreator.b(R.drawable.placeholder);
                requestCreator.a(R.drawable.placeholder);
                requestCreator.a(sizedImage);
            }
            requestCreator.c();
            requestCreator.a(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithPlaceholder(Context context, String url, ImageView view, int placeholderRes) {
        // The empty-URL path uses R.drawable.placeholder rather than placeholderRes, and it runs
        // outside the try.
        if (ToolsCore.isNullOrEmpty(url)) {
            x requestCreator = t.a(context).a(R.drawable.placeholder);
            requestCreator.c();
            requestCreator.a(view);
            return;
        }
        try {
            url = applyUrlScheme(url);
            x requestCreator = t.a(context).a(url);
            requestCreator.b(placeholderRes);
            requestCreator.a(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithPlaceholders(Context context, String url, ImageView view, int placeholderRes, int errorRes) {
        // An empty URL does nothing here, unlike in loadImageWithPlaceholder.
        if (ToolsCore.isNullOrEmpty(url)) {
            return;
        }
        try {
            url = applyUrlScheme(url);
            x requestCreator = t.a(context).a(url);
            requestCreator.b(placeholderRes);
            requestCreator.a(errorRes);
            requestCreator.a(view);
        } catch (Exception e) {
        }
    }

    public static void loadStyledImageWithScale(Context context, String url, ImageView view, int radius, String hexColor, int marginDp, ImageView.ScaleType scaleType) {
        b_2 size = new b_2();
        size.a(ToolsCore.fromHtml(hexColor).intValue());
        size.a((float) radius);
        size.c(marginDp);
        size.a(scaleType);
        c0 sizedImage = size.a();
        try {
            // There is no empty check, so a null url passes through applyUrlScheme unchanged.
            url = applyUrlScheme(url);
            x requestCreator = t.a(context).a(url);
            requestCreator.b(R.drawable.placeholder);
            requestCreator.a(sizedImage);
            requestCreator.a(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithOptions(Context context, String url, ImageView view, c0 size) {
        try {
            x requestCreator = t.a(context).a(applyUrlScheme(url));
            requestCreator.a(size);
            requestCreator.a(view);
        } catch (Exception e) {
        }
    }
}
