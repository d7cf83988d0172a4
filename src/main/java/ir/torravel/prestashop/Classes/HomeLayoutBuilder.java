/*
 * Builds a home screen from a list of layout descriptions, and holds static styling helpers that
 * color windows, toolbars, buttons, text and progress bars from the configuration returned by
 * G.getConfiguration(). An instance is created with the layouts, a CartAwareActivity and a
 * vertical LinearLayout. render posts to the container so its measured width is known, and then
 * buildLayouts walks the entries in order, appending one section per entry: banner rows, slide
 * show, product slider with optional header, manufacturer carousel or a category widget. Item
 * widths come from that container width divided by a count or percentage chosen by screen size.
 * The static font, default text color and recycled-view pool are shared by every builder, and the
 * WebView helpers swap a TextView for a WebView that renders given HTML in a fixed page template.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.res.ResourcesCompat;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.google.android.material.tabs.TabLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.enums.ScreenSize;
import ir.torravel.prestashop.productlist.CategoryGridAdapter;
import ir.torravel.prestashop.productlist.ManufacturerGridAdapter;
import ir.torravel.prestashop.productlist.PathAdapter;
import ir.torravel.prestashop.productlist.ProductAdapter;
import ir.torravel.prestashop.productlist.SubcategoryGridAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeLayoutBuilder {
    /**
     * Converted to pixels once, at class load. smallSpacing (8 dp) pads slider and grid edges and
     * separates sections; tinySpacing (4 dp) pads RecyclerView sides and the more button
     * vertically.
     */
    private final static int smallSpacing = ToolsCore.dpToPx(8);
    private final static int tinySpacing = ToolsCore.dpToPx(4);
    /**
     * Entries in display order; buildLayouts appends one section per entry in this order.
     */
    private ArrayList<LayoutCore.Layout> layouts;
    /**
     * Creates every view, inflates templates and receives click navigation such as openProduct.
     */
    private CartAwareActivity activity;
    /**
     * Vertical parent that every section is appended to; the builder never removes its existing
     * children.
     */
    private LinearLayout container;
    /**
     * Fixed at construction; each section reads its mobile, phablet or tablet settings from it,
     * and any value other than Mobile or Phablet falls to the tablet settings.
     */
    private ScreenSize screenSize;
    /**
     * Pixel width read inside render's posted runnable. It is 0 until then, so the add methods
     * only work correctly when reached from there.
     */
    private int containerWidth;
    /**
     * Loaded on the first loadFont call and reused afterwards, whatever context later calls pass.
     */
    private static Typeface font = null;
    /**
     * Handed to every product slider RecyclerView. sharedPoolOwner records the activity the pool
     * belongs to, weakly, so it does not hold that activity in memory.
     */
    private static RecyclerView.RecycledViewPool sharedRecycledPool = null;
    private static WeakReference<Activity> sharedPoolOwner = null;
    /**
     * Parsed on the first applyDefaultTextColor call and not read from the configuration again
     * after that.
     */
    private static Integer defaultTextColor = null;
    /**
     * Chooses the default button background or its disabled variant, with the 3 dp rounding of
     * createBackground.
     */
    private static GradientDrawable createButtonBackground(boolean enabled) {
         return createBackground(
                enabled ?
                        G.getConfiguration().colors.default_button_bg :
                        G.getConfiguration().colors.default_button_disabled_bg);
    }
    /**
     * Shorthand for a rounded rectangle with a fixed 3 dp corner radius.
     */
    public static GradientDrawable createBackground(String backgroundColor){
        return createRoundedBackground(backgroundColor, 3);
    }

    /**
     * cornerRadius is in dp and converted here. When ToolsCore.fromHtml yields 0 for the color,
     * the drawable comes back with no shape, radius or color set.
     */
    public static GradientDrawable createRoundedBackground(String backgroundColor, int cornerRadius){
        GradientDrawable shape = new GradientDrawable();

        int bg_color = ToolsCore.fromHtml(backgroundColor);
        if(bg_color == 0) {
            return shape;
        }

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(ToolsCore.dpToPx(cornerRadius));
        shape.setColor(bg_color);

        return shape;

    }
    /**
     * Unlike createRoundedBackground, the fill is applied whatever the parsed color is.
     * strokeWidth goes to setStroke unconverted, so it is in pixels, while cornerRadius is in dp.
     */
    public static GradientDrawable createBorderedBackground(String backgroundColor, int cornerRadius, String borderColor, int strokeWidth){
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(ToolsCore.dpToPx(cornerRadius));
        shape.setColor(ToolsCore.fromHtml(backgroundColor));
        shape.setStroke(strokeWidth, ToolsCore.fromHtml(borderColor));

        return shape;

    }

    /**
     * The TextView's parent must be a LinearLayout, or the cast throws. With no parent, null is
     * returned and nothing changes. Otherwise the new WebView takes the text view's slot and
     * layout params, the text view is removed, and the WebView is returned.
     */
    public static WebView replaceTextWithWebView(
            Activity activity, TextView textView, String html, String customStyle)
    {
        LinearLayout textParentView = (LinearLayout) textView.getParent();
        if (textParentView == null) {
            return null;
        }
        int indexOfChild = textParentView.indexOfChild(textView);

        // Not focusable, not clickable, and long presses are consumed, so the content behaves like
        // static text with no selection menu.
        WebView webView = new WebView(activity);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setOnLongClickListener(view -> true);

        // The format placeholders are filled in order with the custom CSS rule, the body direction
        // and the HTML body, and doubled percent signs become literal percent signs. Images,
        // videos and iframes are capped at the page width, and the font comes from the bundled
        // asset file.
        String page = "<!DOCTYPE html><html><head>" +
                "   <style type='text/css'>" +
                "       @font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                "       body { font-family: MyFont; text-align: justify; }" +
                "       img, Video, iframe { max-width: 100%%; height: auto; }" +
                "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
                "       %1s" +
                "   </style>" +
                "</head><body dir='%2s'>%3s</body></html>";

        // An is_rtl of 1 gives rtl; any other value gives ltr.
        String direction = G.getLocalization().is_rtl == 1 ? "rtl" : "ltr";
        html = String.format(page, customStyle,direction, html);

        // Links are stripped so the content cannot navigate away
        html = html.replaceAll("</?a\\b[^>]*>", "");

        // Loaded with no base URL and an empty history URL, as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");

        // Added at the text view's index, which pushes the text view one slot later until it is
        // removed below, so the order of siblings is kept.
        textParentView.addView(webView, indexOfChild);

        // Reusing the text view's params gives the WebView the same width, height and weight.
        webView.setLayoutParams(textView.getLayoutParams());

        textParentView.removeView(textView);

        applyLocale(activity);

        return webView;
    }
    /**
     * Uses fa when the localization is RTL and en otherwise, and sets that locale's layout
     * direction on the activity's current resource Configuration before passing it to
     * createConfigurationContext.
     */
    public static void applyLocale(Activity activity){
        String language = G.getLocalization().is_rtl == 1 ? "fa" : "en";
        Locale locale = new Locale(language);

        Configuration config = activity.getResources().getConfiguration();

        config.setLayoutDirection(locale);

        activity.createConfigurationContext(config);
    }

    /**
     * Uses a 13 px body font. The configured text color is added only when ToolsCore.isHtmlColor
     * accepts it; an accepted "#333333" produces the rule "body { font-size: 13px; color:
     * #333333}".
     */
    public static void replaceTextWithStyledWebView(Activity activity, TextView textView, String html) {
        replaceTextWithWebView(
                activity,
                textView,
                html,
                ToolsCore.isHtmlColor(G.getConfiguration().colors.default_text_fg) ?
                        String.format("body { font-size: 13px; color: %s}", G.getConfiguration().colors.default_text_fg) :
                        "body { font-size: 13px; }");
    }

    /**
     * The window background is set to white before show, and the soft keyboard is requested only
     * when showKeyboard is true. A dialog whose window is null is still shown, only unstyled.
     */
    public static void showDialog(AlertDialog dialog, boolean showKeyboard){
        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            if (showKeyboard) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        dialog.show();

    }
    /**
     * Same color choice as styleMainButton, applied to a plain Button.
     */
    public static void styleButton(Button button, boolean enabled) {
        button.setBackground(createButtonBackground(enabled));
        button.setTextColor(ToolsCore.fromHtml( enabled ?
                G.getConfiguration().colors.default_button_fg :
                G.getConfiguration().colors.default_button_disabled_fg));
    }


    /**
     * Does nothing when no progress foreground color is configured. The tint runs in a posted
     * runnable so the bar has been measured, because the optional background's corner radius is
     * half the measured width.
     */
    public static void tintProgressBar(ProgressBar progressBar) {
        if(ToolsCore.isNullOrEmpty(G.getConfiguration().colors.progress_bar_fg)) {
            return;
        }
        progressBar.post(() -> {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            // SRC_IN keeps the drawable's shape and replaces its pixels' color with the configured
            // one.
            progressDrawable.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.progress_bar_fg), PorterDuff.Mode.SRC_IN);

            if(!ToolsCore.isNullOrEmpty(G.getConfiguration().colors.progress_bar_bg)) {
                progressBar.setBackground(createRoundedBackground(
                        G.getConfiguration().colors.progress_bar_bg,
                        progressBar.getMeasuredWidth() / 2));
            }
        });
    }

    /**
     * If getFont returns null, the field stays null and the next call tries again.
     */
    public static Typeface loadFont(Context context){
        if(font == null) {
            font = ResourcesCompat.getFont(context, R.font.iran_sans);
        }
        return font;
    }

    /**
     * All text views styled here share the one cached value, so later configuration changes do not
     * reach them.
     */
    public static void applyDefaultTextColor(TextView textView) {
        if(defaultTextColor == null) {
            defaultTextColor = ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg);
        }
        textView.setTextColor(defaultTextColor);
    }
    /**
     * Sets the text first, then the cached default color.
     */
    public static void setStyledText(TextView textView, String text){
        textView.setText(text);
        applyDefaultTextColor(textView);
    }

    /**
     * MainActivity gets home_window_bg and any other activity gets window_bg. Status and
     * navigation bar colors are set only on Lollipop and later, where
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint those bars. The toolbar and action
     * bar steps are skipped when those are absent, so an activity without R.id.toolbar gets only
     * the window colors.
     */
    public static void applyWindowTheme(AppCompatActivity activity){
        Window window = activity.getWindow();
        if (window != null) {
            if(activity instanceof MainActivity) {
                window.getDecorView().setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.home_window_bg));
            } else {
                window.getDecorView().setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.window_bg));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary_dark));
                window.setNavigationBarColor(ToolsCore.fromHtml(G.getConfiguration().colors.navigation_bar));
            }
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if(toolbar != null) {
            toolbar.setTitleTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            // Inserts 99 after the '#', so #112233 becomes #99112233: the header color with a
            // leading alpha byte in Android's #AARRGGBB notation.
            toolbar.setSubtitleTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons.replace("#", "#99")));

            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                // SRC_ATOP tints only the navigation icon's visible pixels.
                navigationIcon.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        ActionBar actionBar = activity.getSupportActionBar();
        // Needs a support action bar already set, which setupToolbarTitle arranges before calling
        // this method.
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ToolsCore.fromHtml(G.getConfiguration().colors.primary)));
        }
    }

    /**
     * Returns unchanged when the activity has no R.id.toolbar view; otherwise writes the text into
     * the action bar's subtitle.
     */
    static void setActionBarTitle(AppCompatActivity activity, String title){
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if(toolbar == null) return;

        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    /**
     * Unselected tabs use the alpha-prefixed header color, as in applyWindowTheme. The selected
     * tab and the indicator use the full header color, on the primary background.
     */
    public static void styleTabLayout(TabLayout tabLayout){
        tabLayout.setTabTextColors(
                ToolsCore.fromHtml(G.getConfiguration().colors.header_icons.replace("#", "#99")),
                ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        tabLayout.setSelectedTabIndicatorColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        tabLayout.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
    }

    /**
     * Same color choice as styleButton, for the app's CustomButton type.
     */
    public static void styleMainButton(CustomButton button, boolean enabled) {
        button.setBackground(createButtonBackground(enabled));
        button.setTextColor(ToolsCore.fromHtml(enabled ?
                G.getConfiguration().colors.default_button_fg :
                G.getConfiguration().colors.default_button_disabled_fg));
    }
    /**
     * Icon buttons use their own enabled and disabled color pairs and a fixed 8 dp padding on
     * every side.
     */
    public static void styleIconButton(CustomButton button, boolean enabled) {
        int padding = ToolsCore.dpToPx(8);

        ConfigurationCore.Colors colors = G.getConfiguration().colors;

        button.setBackground(createBackground(enabled ? colors.icon_button_bg : colors.icon_button_disabled_bg));
        button.setTextColor(ToolsCore.fromHtml(enabled ?
                G.getConfiguration().colors.icon_button_fg :
                G.getConfiguration().colors.icon_button_disabled_fg));

        button.setPadding(padding, padding, padding, padding);
    }

    /**
     * Reads the enabled or disabled triple button pair from the configuration on every call.
     */
    public static void styleTripleButton(CustomButton button, boolean enabled) {
        if(enabled) {
            button.setBackground(createBackground(G.getConfiguration().colors.triple_button_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.triple_button_fg));
        } else {
            button.setBackground(createBackground(G.getConfiguration().colors.triple_button_disabled_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.triple_button_disabled_fg));
        }
    }

    /**
     * Adds one horizontal RecyclerView of products to any ViewGroup. Item width is containerWidth
     * minus smallSpacing, divided by the count for this screen size: at 1080 px with smallSpacing
     * of 22 px and 2 items, (1080 - 22) / 2 = 529 px. A count of 0 or less divides by 1, and a
     * height of 0 or less falls back to 250 dp.
     */
    public static void addProductSlider(CartAwareActivity activity, ViewGroup container, LayoutCore.Layout layout, ScreenSize screenSize, int containerWidth){
        int itemsPerRow, heightDp;
        switch (screenSize) {
            case Mobile :
                itemsPerRow = layout.product_slider_items_in_mobile;
                heightDp = layout.product_slider_height_in_mobile;
                break;
            case Phablet :
                itemsPerRow = layout.product_slider_items_in_phablet;
                heightDp = layout.product_slider_height_in_phablet;
                break;
            default:
                itemsPerRow = layout.product_slider_items_in_tablet;
                heightDp = layout.product_slider_height_in_tablet;
                break;
        }
        int width = (containerWidth - smallSpacing) / (itemsPerRow > 0 ? itemsPerRow : 1);
        int height = ToolsCore.dpToPx(heightDp <= 0 ? 250 : heightDp);

        // The pool is static, so every product slider of one activity, across all builders, shares
        // recycled item views. Another activity gets a new pool, so no view of an old one is kept
        // or reused.
        if(sharedRecycledPool == null || sharedPoolOwner.get() != activity) {
            sharedRecycledPool = new RecyclerView.RecycledViewPool();
            sharedPoolOwner = new WeakReference<>(activity);
        }
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setRecycledViewPool(sharedRecycledPool);

        // The list's own size does not depend on its items, since its height is fixed by the
        // layout params below.
        recyclerView.setHasFixedSize(true);
        // With clipping off, items scroll through the tinySpacing side padding instead of being
        // cut at it.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(tinySpacing, 0, tinySpacing, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ToolsCore.dpToPx(250));
        recyclerView.setLayoutParams(layoutParams);

        // For aligned sliders, a part is hidden only when no product has it
        boolean hidePackInfo = false, hidePrice = false, hideOldPrice = false, hideAvailability = false;
        // Each flag starts true and is cleared by the first product that has that part. Price and
        // old price count only for products whose can_display_price is 1. Sliders that are not
        // aligned pass all four flags as false.
        if (layout.aligned == 1) {
            hidePackInfo = hidePrice = hideOldPrice = hideAvailability = true;
            for (ProductCore.ProductItem item : layout.products) {
                if(!ToolsCore.isNullOrEmpty(item.pack_info)) {
                    hidePackInfo = false;
                }
                if(!ToolsCore.isNullOrEmpty(item.availability_display)) {
                    hideAvailability = false;
                }
                if(item.can_display_price == 1) {
                    if(!ToolsCore.isNullOrEmpty(item.price_display)) {
                        hidePrice = false;
                    }
                    if(!ToolsCore.isNullOrEmpty(item.old_price_display)) {
                        hideOldPrice = false;
                    }
                }
            }
        }

        recyclerView.setAdapter(new ProductAdapter(activity, layout, width, height, hidePackInfo, hidePrice, hideOldPrice, hideAvailability));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // Prefetches as many items as the per-row count when the list first scrolls into view.
        layoutManager.setInitialPrefetchItemCount(itemsPerRow);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(recyclerView);
    }

    /**
     * Lays banners out in rows whose cells are percentages of the container width, one ImageView
     * per banner. Nothing is added when there is no group, no banner list, or no banner passes the
     * filter below.
     */
    private void addBannerGroup(LayoutCore.Layout layout) {
        LayoutCore.BannerGroup bannerGroup = layout.banner_group;

        if (bannerGroup == null || bannerGroup.banners == null) {
            return;
        }

        // Banners are grouped into rows whose widths add up to at most 100 percent
        ArrayList<ArrayList<LayoutCore.BannerGroup.BannerCell>> bannerCells = new ArrayList<>();
        ArrayList<Integer> bannerIndices = new ArrayList<>();
        int rowIndex = -1;
        int usedWidth = 100;
        for(int i = 0; i < bannerGroup.banners.size(); i++) {
            LayoutCore.Banner banner = bannerGroup.banners.get(i);

            int widthInPercent, height;
            switch (screenSize) {
                case Mobile:
                    widthInPercent = banner.width_in_mobile;
                    height = banner.height_in_mobile;
                    break;
                case Phablet:
                    widthInPercent = banner.width_in_phablet;
                    height = banner.height_in_phablet;
                    break;
                default:
                    widthInPercent = banner.width_in_tablet;
                    height = banner.height_in_tablet;
                    break;
            }

            // Skips banners with zero width for this screen size, and banners whose image has a
            // zero dimension, since the image's aspect ratio is divided by below.
            if(widthInPercent == 0 || banner.image.width == 0 || banner.image.height == 0) {
                continue;
            }

            // Maps each kept cell, in order, back to its index in banners, because skipped banners
            // leave gaps.
            bannerIndices.add(i);

            // A new row starts when this banner would push the row past 100 percent.
            // usedWidth starts at 100, so the first kept banner always opens row 0 and
            // rowIndex is never -1 at the get() below. Widths 50, 50, 60 give rows [50, 50] and
            // [60]. A banner wider than 100 still gets a row of its own.
            if(usedWidth > 0 && usedWidth + widthInPercent > 100) {
                bannerCells.add(new ArrayList<>());
                usedWidth = 0;
                rowIndex++;
            }

            LayoutCore.BannerGroup.BannerCell cell = bannerGroup.new BannerCell();
            cell.widthInPercent = widthInPercent;
            cell.height = ToolsCore.dpToPx(height);
            bannerCells.get(rowIndex).add(cell);

            usedWidth += widthInPercent;
        }

        // Every banner was skipped, so no empty column is added.
        if(bannerCells.size() == 0) return;

        // A vertical column of rows, padded by the group's start, top, end and bottom values in
        // dp.
        LinearLayout bannerRowParentLayout = new LinearLayout(activity);
        bannerRowParentLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerRowParentLayout.setOrientation(LinearLayout.VERTICAL);
        bannerRowParentLayout.setPaddingRelative(
                ToolsCore.dpToPx(bannerGroup.padding_start),
                ToolsCore.dpToPx(bannerGroup.padding_top),
                ToolsCore.dpToPx(bannerGroup.padding_end),
                ToolsCore.dpToPx(bannerGroup.padding_bottom));

        // Width available inside the group's start and end padding.
        int width = containerWidth - ToolsCore.dpToPx(bannerGroup.padding_start) - ToolsCore.dpToPx(bannerGroup.padding_end);
        // Tracks the tallest cell of the current row and is reset after each row.
        int height = 0;
        // Runs across all rows. Cells were created in banner order, so this index stays aligned
        // with bannerIndices.
        int bannerIndex = 0;
        for(int i = 0; i < bannerCells.size(); i++) {
            LinearLayout bannerRowLayout = new LinearLayout(activity);
            bannerRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            bannerRowLayout.setGravity(Gravity.CENTER);

            // Spacing sits only between cells, so a row of n cells loses n - 1 gaps. At a width of
            // 1000 px with three cells and 16 px spacing, realWidth is 968 px, and a 25 percent
            // cell gets 242 px.
            int realWidth = width - (bannerCells.get(i).size() - 1) * ToolsCore.dpToPx(bannerGroup.horizontal_spacing);
            for(int j = 0; j < bannerCells.get(i).size(); j++){

                int bannerListIndex = bannerIndices.get(bannerIndex);
                LayoutCore.BannerGroup.BannerCell bannerCell = bannerCells.get(i).get(j);
                LayoutCore.Banner banner = bannerGroup.banners.get(bannerListIndex);

                int marginStart = j == 0 ? 0: ToolsCore.dpToPx(bannerGroup.horizontal_spacing);

                int cellWidth = bannerCell.widthInPercent * realWidth / 100;
                // A height of 0 is derived from the image's ratio: a 1200 x 400 image in a 540 px
                // cell gets 540 * 400 / 1200 = 180 px. Otherwise the configured height, already in
                // pixels, is used.
                int cellHeight = bannerCell.height == 0 ? banner.image.height * cellWidth / banner.image.width : bannerCell.height;
                if(cellHeight > height) height = cellHeight;

                ImageView imageView = new ImageView(activity);
                imageView.setBackgroundColor(ToolsCore.fromHtml(banner.color_bg));
                // Cells match the row height, which is the tallest cell in that row.
                LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                                cellWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                cellLayoutParams.setMarginStart(marginStart);
                imageView.setLayoutParams(cellLayoutParams);

                ImageView.ScaleType scale_type = ImageView.ScaleType.FIT_CENTER;
                // Scale type matters only for a fixed height. A derived height already matches the
                // image's ratio, so FIT_CENTER is kept.
                if(bannerCell.height != 0) {
                    switch (banner.scale_type){
                        case LayoutCore.ImageScaleTypes.CENTER_CROP:
                            scale_type = ImageView.ScaleType.CENTER_CROP;
                            break;
                        case LayoutCore.ImageScaleTypes.FIT_XY:
                            scale_type = ImageView.ScaleType.FIT_XY;
                            break;
                        default:
                            scale_type = ImageView.ScaleType.FIT_CENTER;
                            break;
                    }
                }

                // An action not listed here sets no listener, and the banner is then not
                // clickable.
                switch (banner.action){
                    case LayoutCore.ImageBase.Actions.CATEGORY:
                        imageView.setOnClickListener(v ->
                                ToolsCore.gotoCategoryPage(activity, banner.id_object, banner.name));
                        break;

                    case LayoutCore.ImageBase.Actions.PRODUCT:
                        imageView.setOnClickListener(v ->
                                activity.openProduct(banner.id_object, banner.name));
                        break;

                    case LayoutCore.ImageBase.Actions.URL_APP:
                    case LayoutCore.ImageBase.Actions.URL_BROWSER:
                        imageView.setOnClickListener(v -> banner.openLink(activity));
                        break;

                    case LayoutCore.ImageBase.Actions.MANUFACTURER:
                        imageView.setOnClickListener(v ->
                                ToolsCore.gotoManufacturerPage(activity, banner.id_object, banner.name));
                        break;

                    case LayoutCore.ImageBase.Actions.SPECIAL_PRODUCTS:
                        imageView.setOnClickListener(v -> ToolsCore.gotoSpecialProducts(activity));
                        break;

                    case LayoutCore.ImageBase.Actions.BEST_SELLER_PRODUCTS:
                        imageView.setOnClickListener(v -> ToolsCore.gotoBestSellerProducts(activity));
                        break;

                    case LayoutCore.ImageBase.Actions.NEW_PRODUCTS:
                        imageView.setOnClickListener(v -> ToolsCore.gotoNewProducts(activity));
                        break;

                    case LayoutCore.ImageBase.Actions.TAG:
                        imageView.setOnClickListener(v ->
                                ToolsCore.gotoTagPage(activity, banner.tag));
                        break;
                }

                bannerRowLayout.addView(imageView);
                // Loaded with the banner's corner radius and the chosen scale type, after the view
                // has joined its row.
                ImageLoader.loadStyledImageWithScale(activity, banner.image.url, imageView, 0, null, banner.corner_radius, scale_type );
                bannerIndex++;
            }

            // Vertical spacing goes above every row except the first.
            int marginTop = i == 0 ? 0 : ToolsCore.dpToPx(bannerGroup.vertical_spacing);
            LinearLayout.LayoutParams bannerRowLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            height);
            bannerRowLayoutParams.setMargins(0, marginTop, 0, 0);
            bannerRowLayout.setLayoutParams(bannerRowLayoutParams);
            bannerRowParentLayout.addView(bannerRowLayout);

            height = 0;
        }

        container.addView(bannerRowParentLayout);
    }

    /**
     * Works like replaceTextWithWebView, with the same parent, slot and null-return rules. It also
     * enables JavaScript and DOM storage, turns each video element into a translated "Play video"
     * button, and routes that button's clicks through a JavaScript interface to VideoViewActivity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static WebView replaceTextWithVideoWebView(
            Activity activity, TextView textView, String html, String customStyle)
    {
        LinearLayout textParentView = (LinearLayout) textView.getParent();
        if (textParentView == null) {
            return null;
        }
        int indexOfChild = textParentView.indexOfChild(textView);

        WebView webView = new WebView(activity);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setOnLongClickListener(view -> true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String page = "<!DOCTYPE html><html><head>" +
                "   <style type='text/css'>" +
                "       @font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                "       body { font-family: MyFont; text-align: justify; }" +
                "       img, Video, iframe { max-width: 100%%; height: auto; }" +
                "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
                "       %1s" +
                "   </style>" +
                "</head><body dir='%2s'>%3s</body></html>";

        String direction = G.getLocalization().is_rtl == 1 ? "rtl" : "ltr";
        html = String.format(page, customStyle,direction, html);

        html = html.replaceAll("</?a\\b[^>]*>", "");

        // Only the videos of this content can be opened from the page
        final Set<String> videoUrls = new HashSet<>();
        // (?s) lets . cross line breaks. The lazy .*? stops at the first src attribute and the
        // first closing </video>, and group 1 captures the double-quoted src value. Video tags
        // without a double-quoted src match neither here nor in the replacement, so they are left
        // in the page.
        Matcher videoMatcher = Pattern.compile("(?s)<video.*?src=\"([^\"]*)\".*?</video>").matcher(html);
        while (videoMatcher.find()) {
            String videoUrl = videoMatcher.group(1);
            videoUrls.add(videoUrl);
            // Both the raw and the HTML-decoded form are stored. The browser decodes entities such
            // as &amp; in the onclick attribute before passing the string to JavaScript, so the
            // decoded form is what reaches performClick.
            videoUrls.add(Html.fromHtml(videoUrl).toString());
        }

        // Videos are replaced by a button that opens the video player
        html = html.replaceAll("(?s)<video.*?src=\"([^\"]*)\".*?</video>",
                String.format(
                        "<button " +
                                "style=\"display: block; margin: 10px auto; padding: 20px;\" " +
                                "onclick=\"jbutton.performClick('$1');\" >" +
                                "%s" +
                                "</button>",
                        Tr.trans("Play video")));
        // The set and the buttons come from the same HTML and the same pattern, so each button's
        // URL argument is one of the stored forms.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");

        textParentView.addView(webView, indexOfChild);

        webView.setLayoutParams(textView.getLayoutParams());

        textParentView.removeView(textView);

        applyLocale(activity);

        // Exposed as "jbutton", the name the buttons' onclick calls, and only methods marked
        // @JavascriptInterface are reachable from page script. A null URL, or one not collected
        // above, is ignored; any other URL goes to VideoViewActivity under the "url" extra.
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void performClick(String url){
                if (url == null || !videoUrls.contains(url)) {
                    return;
                }
                Intent intent = new Intent(activity, VideoViewActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        }, "jbutton");

        return webView;
    }

    /**
     * On Lollipop and later, colors the task's entry in the recent apps screen with the primary
     * color, with no label or icon given. Any exception here is caught, so callers never see one.
     */
    public static void setTaskColor(Activity activity){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ActivityManager.TaskDescription taskDescription =
                        new ActivityManager.TaskDescription(null, null,
                        ToolsCore.fromHtml(G.getConfiguration().colors.primary));
                activity.setTaskDescription(taskDescription);
            }
        }catch (Exception ex){

        }
    }
    /**
     * Uses the configured heading color instead of the default text color.
     */
    public static void setHeadingText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));
    }
    /**
     * setSupportActionBar must run before getSupportActionBar can return the toolbar-backed bar,
     * and applyWindowTheme runs last so it can color that bar. Without R.id.toolbar, nothing is
     * done at all, including the window theming.
     */
    public static void setupToolbarTitle(AppCompatActivity activity, String title){
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if(toolbar == null) return;

        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
        applyWindowTheme(activity);
    }
    /**
     * SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat, so older versions get the same
     * flags without it. Both sets hide the navigation and status bars and let content lay out
     * behind them with stable insets.
     */
    public static void enableImmersiveMode(View decorView) {
        decorView.setSystemUiVisibility(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ?
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN

                        :

                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

    }

    /**
     * Inflated with the container as parent for its layout params but not attached, then added
     * explicitly below. A tap opens the categories page with a null second argument.
     */
    private void addCategoryButton(LayoutCore.Layout layout) {
        CardView categoryButton = (CardView) activity.getLayoutInflater().inflate(R.layout.categories_button, container, false);
        categoryButton.setCardBackgroundColor(ToolsCore.fromHtml(layout.color_bg));

        TextView categoryName = categoryButton.findViewById(R.id.categoriesButtonTextView);
        TextView categoryIcon = categoryButton.findViewById(R.id.categoriesButtonIcon);

        categoryIcon.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        categoryName.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        categoryName.setText(layout.name);

        container.addView(categoryButton);

        categoryButton.setOnClickListener(v -> ToolsCore.gotoCategories(activity, null));
    }

    /**
     * slide_group is read without a null check, so a "slide" entry must carry one. An empty or
     * missing slide list adds nothing.
     */
    private void addSlideShow(LayoutCore.Layout layout) {
        LayoutCore.SlideGroup slideGroup = layout.slide_group;
        if(slideGroup.slides == null || slideGroup.slides.size() == 0) {
            return;
        }

        int heightDp, height;
        switch (screenSize) {
            case Mobile:
                heightDp = slideGroup.height_in_mobile;
                break;
            case Phablet:
                heightDp = slideGroup.height_in_phablet;
                break;
            default:
                heightDp = slideGroup.height_in_tablet;
                break;
        }

        // Only set when the height is derived from the images and all of them share one size
        boolean sameSizeImages = false;
        // With a height of 0, the tallest slide image, scaled by its own width to the width inside
        // the group's padding, sets the height. Slides of 1200 x 600 and 1200 x 400 in a 1000 px
        // width give 600 * 1000 / 1200 = 500 px. If the tallest image has zero width, the height
        // is 0.
        if(heightDp == 0){
            sameSizeImages = true;
            int maxWidth = slideGroup.slides.get(0).image.width;
            int maxHeight = slideGroup.slides.get(0).image.height;
            for(int i = 1; i < slideGroup.slides.size(); i++){
                LayoutCore.ImageBase slide = slideGroup.slides.get(i);

                if(slide.image.width != maxWidth || slide.image.height != maxHeight) {
                    sameSizeImages = false;
                }

                // Only a strictly taller image replaces the pair, so on ties the earlier slide's
                // width is kept.
                if(slide.image.height > maxHeight){
                    maxHeight = slide.image.height;
                    maxWidth = slide.image.width;
                }
            }

            int width = containerWidth - ToolsCore.dpToPx(slideGroup.padding_start) - ToolsCore.dpToPx(slideGroup.padding_end);
            height = maxWidth < 1 ? 0 : (maxHeight * width / maxWidth);
        } else {
            height = ToolsCore.dpToPx(heightDp);
        }

        SliderLayout slideShow = new SliderLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        // The group's padding values become margins of the slider, converted from dp.
        layoutParams.setMargins(
                0,
                ToolsCore.dpToPx(slideGroup.padding_top),
                0,
                ToolsCore.dpToPx(slideGroup.padding_bottom));
        layoutParams.setMarginStart(ToolsCore.dpToPx(slideGroup.padding_start));
        layoutParams.setMarginEnd(ToolsCore.dpToPx(slideGroup.padding_end));

        slideShow.setLayoutParams(layoutParams);
        slideShow.setIndicatorVisibility(slideGroup.show_indicator == 1 ?
                PagerIndicator.IndicatorVisibility.Visible :
                PagerIndicator.IndicatorVisibility.Invisible);

        boolean showBackground = slideGroup.show_indicator_background == 1;
        for(LayoutCore.ImageBase slide : layout.slide_group.slides) {
            // When all images share one size, the background is transparent and scaling is Fit.
            // The derived height then matches every slide exactly, so no fill color shows.
            // Otherwise each slide uses its own color_bg and scale_type.
            BaseSliderView sliderView = new ColoredSliderView(activity, showBackground, sameSizeImages ? Color.TRANSPARENT : ToolsCore.fromHtml(slide.color_bg));
            BaseSliderView.ScaleType scaleType;
            if(!sameSizeImages) {
                switch (slide.scale_type){
                    case LayoutCore.ImageScaleTypes.CENTER_CROP:
                        scaleType = BaseSliderView.ScaleType.CenterCrop;
                        break;
                    case LayoutCore.ImageScaleTypes.FIT_XY:
                        scaleType = BaseSliderView.ScaleType.Fit;
                        break;
                    default:
                        scaleType = BaseSliderView.ScaleType.CenterInside;
                        break;
                }

            } else {
                scaleType = BaseSliderView.ScaleType.Fit;
            }

            sliderView.image(slide.image.url);
            sliderView.setScaleType(scaleType);

            // Same action mapping as the banners; an unlisted action leaves the slide without a
            // click listener.
            switch (slide.action) {
                case LayoutCore.ImageBase.Actions.CATEGORY:
                    sliderView.setOnSliderClickListener(view ->
                            ToolsCore.gotoCategoryPage(activity, slide.id_object, slide.name));
                    break;

                case LayoutCore.ImageBase.Actions.PRODUCT:
                    sliderView.setOnSliderClickListener(view -> activity.openProduct(slide.id_object, slide.name));
                    break;

                case LayoutCore.ImageBase.Actions.URL_APP:
                case LayoutCore.ImageBase.Actions.URL_BROWSER:
                    sliderView.setOnSliderClickListener(view -> slide.openLink(activity));
                    break;

                case LayoutCore.ImageBase.Actions.MANUFACTURER:
                    sliderView.setOnSliderClickListener(view ->
                            ToolsCore.gotoManufacturerPage(activity, slide.id_object, slide.name));
                    break;

                case LayoutCore.ImageBase.Actions.SPECIAL_PRODUCTS:
                    sliderView.setOnSliderClickListener(view -> ToolsCore.gotoSpecialProducts(activity));
                    break;

                case LayoutCore.ImageBase.Actions.BEST_SELLER_PRODUCTS:
                    sliderView.setOnSliderClickListener(view -> ToolsCore.gotoBestSellerProducts(activity));
                    break;

                case LayoutCore.ImageBase.Actions.NEW_PRODUCTS:
                    sliderView.setOnSliderClickListener(view -> ToolsCore.gotoNewProducts(activity));
                    break;

                case LayoutCore.ImageBase.Actions.TAG:
                    sliderView.setOnSliderClickListener(view -> ToolsCore.gotoTagPage(activity, slide.tag));
                    break;
            }

            slideShow.addSlider(sliderView);
        }

        container.addView(slideShow);
    }

    /**
     * Horizontal list of category tiles. Tile width is containerWidth minus 4 dp on each side,
     * divided by the count for this screen size, with a count below 1 treated as 1. The height
     * comes from the same screen-size choice, with 250 dp used when it is 0 or less.
     */
    private void addCategoryGrid(LayoutCore.Layout layout) {
        int itemsPerRow, heightDp;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                heightDp = layout.height_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                heightDp = layout.height_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                heightDp = layout.height_in_tablet;
                break;
        }

        int padding = ToolsCore.dpToPx(4);
        int width = (containerWidth - padding - padding) / (itemsPerRow < 1 ? 1 : itemsPerRow );
        int height = ToolsCore.dpToPx(heightDp <= 0 ? 250 : heightDp);

        RecyclerView recyclerView = new RecyclerView(activity);

        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(padding, 0, padding, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        layoutParams.setMargins(0, smallSpacing, 0, smallSpacing);
        recyclerView.setLayoutParams(layoutParams);

        CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(
                activity,
                layout.categories,
                width,
                layout.stretch_image == 1,
                layout.display_name == 1,
                layout.name_position);
        recyclerView.setAdapter(categoryAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(recyclerView);
    }

    /**
     * A row of category chips in the layout's colors, as tall as its items. An empty or missing
     * category list adds nothing.
     */
    private void addCategoryStrip(LayoutCore.Layout layout) {
        if(layout.categories == null || layout.categories.size() == 0) {
            return;
        }

        String bgColor = layout.color_bg;
        String color = layout.color_fg;

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(tinySpacing, 0, tinySpacing, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(layoutParams);

        recyclerView.setAdapter(new PathAdapter(activity, layout.categories, false, bgColor, color));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(recyclerView);
    }

    private void addSmallCategorySlider(LayoutCore.Layout layout) {
        int itemsPerRow;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                break;
        }

        // At 1080 px with smallSpacing of 22 px and 4 items, (1080 - 44) / 4 = 259 px per item.
        int width = (containerWidth - smallSpacing - smallSpacing) / (itemsPerRow < 1 ? 1 : itemsPerRow);

        RecyclerView recyclerView = new RecyclerView(activity);

        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(layoutParams);

        SubcategoryGridAdapter subcategoryAdapter =
                new SubcategoryGridAdapter(activity, layout,  width);
        recyclerView.setAdapter(subcategoryAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        CardView cardView = new CardView(activity);
        // The variable is reused for a new params object for the card, since the first one now
        // belongs to the RecyclerView.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        cardView.setLayoutParams(layoutParams);
        cardView.addView(recyclerView);
        container.addView(cardView);
    }

    /**
     * Manufacturer carousel: item width is containerWidth minus smallSpacing on each side, divided
     * by the count for this screen size, with a count of 0 or less treated as 1.
     */
    private void addManufacturerGrid(LayoutCore.Layout layout) {
        int itemsPerRow;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                break;
        }

        int smallPadding = smallSpacing;
        int width = (containerWidth - smallPadding * 2) / (itemsPerRow <= 0 ? 1 : itemsPerRow );

        RecyclerView recyclerView = new RecyclerView(activity);

        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(smallPadding, 0, smallPadding, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, smallSpacing, 0, smallSpacing);
        recyclerView.setLayoutParams(layoutParams);

        ManufacturerGridAdapter manufacturerAdapter =
                new ManufacturerGridAdapter(activity, layout, width);
        recyclerView.setAdapter(manufacturerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        container.addView(recyclerView);
    }

    /**
     * A section with no products adds nothing, not even its header. The header is added only when
     * no_header is 0.
     */
    private void addProductSection(LayoutCore.Layout layout) {
        if(layout.products == null || layout.products.size() == 0) {
            return;
        }

        if (layout.no_header == 0) {
            addProductHeader(layout);
        }

        addProductList(layout);
    }

    /**
     * Calls the static slider builder with this builder's container, screen size and width.
     */
    private void addProductList(LayoutCore.Layout layout) {
        HomeLayoutBuilder.addProductSlider(activity, container, layout, screenSize, containerWidth);
    }

    private void addProductHeader(LayoutCore.Layout layout) {
        ConstraintLayout productListHeader = (ConstraintLayout)
                activity.getLayoutInflater().inflate(R.layout.product_list_header, container, false);

        TextView title = productListHeader.findViewById(R.id.productListHeaderTitle);
        TextView moreButton = productListHeader.findViewById(R.id.productListHeaderMore);

        setStyledText(title, layout.name);

        boolean showMoreButton = (layout.product_display_more == 1);
        if(showMoreButton) {
            // An empty slider type opens category id_category. "news", "specials" and
            // "best_sellers" open those product lists, and any other type hides the button.
            switch (layout.product_slider_type){
                case "":
                    moreButton.setOnClickListener(view ->
                            ToolsCore.gotoCategoryPage(activity, layout.id_category, layout.name));
                    break;
                case "news":
                    moreButton.setOnClickListener(v -> ToolsCore.gotoNewProducts(activity));
                    break;
                case "specials":
                    moreButton.setOnClickListener(v -> ToolsCore.gotoSpecialProducts(activity));
                    break;
                case "best_sellers":
                    moreButton.setOnClickListener(v -> ToolsCore.gotoBestSellerProducts(activity));
                    break;
                default:
                    showMoreButton = false;
                    moreButton.setVisibility(View.GONE);
                    break;
            }
        }

        // The button is styled only when it remains visible; otherwise it is hidden.
        if (showMoreButton) {
            moreButton.setText(layout.product_more_text);
            moreButton.setTextColor(ToolsCore.fromHtml(layout.product_more_fg));

            // Matches createRoundedBackground(product_more_bg, 3), except that the color is
            // applied whatever it parses to.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(ToolsCore.dpToPx(3));
            shape.setColor(ToolsCore.fromHtml(layout.product_more_bg));
            moreButton.setBackground(shape);

            moreButton.setPadding(smallSpacing, tinySpacing, smallSpacing, tinySpacing);
        } else {
            moreButton.setVisibility(View.GONE);
        }

        container.addView(productListHeader);
    }

    /**
     * Entries are handled in list order, so the on-screen order matches layouts. "slider" entries
     * get a header plus a list, and "category_slider" entries dispatch again on layout.type.
     * Unknown layout_type values and unknown category slider types add nothing.
     */
    private void buildLayouts(){
        for(LayoutCore.Layout layout : layouts){
            switch (layout.layout_type) {
                case "banner":
                    addBannerGroup(layout);
                    break;

                case "slider":
                    addProductSection(layout);
                    break;

                case "slide":
                    addSlideShow(layout);
                    break;

                case "manufacturer_slider":
                    addManufacturerGrid(layout);
                    break;

                case "category_slider":
                    switch (layout.type) {
                        case LayoutCore.CategorySliderTypes.SLIDER_SMALL:
                            addSmallCategorySlider(layout);
                            break;
                        case LayoutCore.CategorySliderTypes.SLIDER_LARGE:
                            addCategoryGrid(layout);
                            break;
                        case LayoutCore.CategorySliderTypes.SLIDER_RIBBON:
                            addCategoryStrip(layout);
                            break;
                        case LayoutCore.CategorySliderTypes.BUTTON:
                            addCategoryButton(layout);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only stores references and detects the screen size; nothing is built until render.
     */
    public HomeLayoutBuilder(ArrayList<LayoutCore.Layout> layouts, CartAwareActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        this.layouts = layouts;

        this.screenSize = ToolsCore.detectScreenSize(activity);
    }

    /**
     * Posting defers the build until the container has been laid out, so getWidth returns its real
     * width instead of 0. Each call appends the full set of sections again without clearing the
     * container.
     */
    public void render(){
        container.post(() -> {
            this.containerWidth = container.getWidth();
            buildLayouts();
        });
    }
}
