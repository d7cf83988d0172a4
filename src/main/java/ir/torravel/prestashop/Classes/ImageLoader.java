/*
 * Static helpers that load a remote image into an ImageView with Picasso after rewriting the URL
 * with applyUrlScheme. The variants differ in what they show for an empty URL, in which
 * placeholder and error drawables they set, and in whether they fit the image to the view or apply
 * a rounded, bordered transformation from RoundedTransformationBuilder. Exceptions raised inside
 * each try block are caught and dropped.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

public class ImageLoader {
    // Adjusts the URL's scheme and "www." prefix according to the global flags
    public static String applyUrlScheme(String url) {
        // A null URL is returned as is.
        if (url == null) return null;
        if (G.forceHttp && url.contains("https://")) url = url.replace("https://", "http://");
        if (G.forceHttps && !url.contains("https://")) url = url.replace("http://", "https://");
        if (G.stripWww && url.contains("://www.")) url = url.replace("://www.", "://");
        if (G.addWww && !url.contains("://www.")) url = url.replace("://", "://www.");
        return url;
    }

    public static void loadImage(Context context, String url, ImageView view) {
        // A null or empty URL returns before any request, leaving the view's current image.
        if (ToolsCore.isNullOrEmpty(url)) {
            return;
        }
        try {
            url = applyUrlScheme(url);
            Picasso.with(context).load(url).into(view);
        } catch (Exception e) {
        }
    }

    public static void loadStyledImage(Context context, String url, ImageView view, float radius, String hexColor, int borderWidthDp) {
        // The styling is built outside the try; fromHtml gives 0 for a missing or invalid colour.
        RoundedTransformationBuilder builder = new RoundedTransformationBuilder();
        builder.borderColor(ToolsCore.fromHtml(hexColor).intValue());
        builder.cornerRadiusDp(radius);
        builder.borderWidthDp(borderWidthDp);
        Transformation transformation = builder.build();

        try {
            RequestCreator requestCreator;
            // For an empty URL the placeholder drawable is loaded with the same rounded transform,
            // so it looks like a styled image.
            if (ToolsCore.isNullOrEmpty(url)) {
                requestCreator = Picasso.with(context).load(R.drawable.placeholder);
                requestCreator.transform(transformation);
            } else {
                url = applyUrlScheme(url);
                requestCreator = Picasso.with(context).load(url);
                // The same drawable serves as the loading placeholder and as the error image.
                requestCreator.placeholder(R.drawable.placeholder);
                requestCreator.error(R.drawable.placeholder);
                requestCreator.transform(transformation);
            }
            // fit applies to both branches and resizes the result to the view's measured bounds.
            requestCreator.fit();
            requestCreator.into(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithPlaceholder(Context context, String url, ImageView view, int placeholderRes) {
        // An empty URL loads the fixed placeholder drawable, not placeholderRes, and this happens
        // outside the try block.
        if (ToolsCore.isNullOrEmpty(url)) {
            RequestCreator requestCreator = Picasso.with(context).load(R.drawable.placeholder);
            requestCreator.fit();
            requestCreator.into(view);
            return;
        }
        try {
            url = applyUrlScheme(url);
            RequestCreator requestCreator = Picasso.with(context).load(url);
            requestCreator.placeholder(placeholderRes);
            requestCreator.into(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithPlaceholders(Context context, String url, ImageView view, int placeholderRes, int errorRes) {
        // An empty URL returns without touching the view.
        if (ToolsCore.isNullOrEmpty(url)) {
            return;
        }
        try {
            url = applyUrlScheme(url);
            RequestCreator requestCreator = Picasso.with(context).load(url);
            requestCreator.placeholder(placeholderRes);
            requestCreator.error(errorRes);
            requestCreator.into(view);
        } catch (Exception e) {
        }
    }

    public static void loadStyledImageWithScale(Context context, String url, ImageView view, int radius, String hexColor, int borderWidthDp, ImageView.ScaleType scaleType) {
        // Unlike loadStyledImage, the radius is an int and the scale type goes into the
        // transformation. There is no empty-URL branch, and fit is not called.
        RoundedTransformationBuilder builder = new RoundedTransformationBuilder();
        builder.borderColor(ToolsCore.fromHtml(hexColor).intValue());
        builder.cornerRadiusDp(radius);
        builder.borderWidthDp(borderWidthDp);
        builder.scaleType(scaleType);
        Transformation transformation = builder.build();
        try {
            url = applyUrlScheme(url);
            RequestCreator requestCreator = Picasso.with(context).load(url);
            requestCreator.placeholder(R.drawable.placeholder);
            requestCreator.transform(transformation);
            requestCreator.into(view);
        } catch (Exception e) {
        }
    }

    public static void loadImageWithOptions(Context context, String url, ImageView view, Transformation transformation) {
        try {
            // The caller supplies the transformation, and the URL is not checked for emptiness
            // first.
            RequestCreator requestCreator = Picasso.with(context).load(applyUrlScheme(url));
            requestCreator.transform(transformation);
            requestCreator.into(view);
        } catch (Exception e) {
        }
    }
}
