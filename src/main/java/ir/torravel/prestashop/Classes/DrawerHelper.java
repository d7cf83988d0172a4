/*
 * Builds the navigation drawer's menu from the shared menus list and acts on row clicks. Screens
 * call setup. On every call it finds the menus, rebuilds all item rows and, on non-home screens,
 * refreshes the customer header. Only the first call per DrawerLayout, tracked in a weak map,
 * installs the menu button and the drawer-open listener. A row click closes the drawer, then
 * dispatches on the menu's action. The action opens a link, shares text or shows HTML content.
 * Otherwise it acts on a predefined key: navigating, asking the hosting ApiActivity for a request,
 * or changing language, currency or login. The last three clear the cached home answer and reload
 * the home screen.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Fills the navigation drawer (R.id.drawer_layout, START side) from the server's menus: one
 * drawer_menu_item row per menu in R.id.drawerMenuContainer, the drawer button, and, outside the
 * home screen (which keeps its own), the customer header.
 */
public class DrawerHelper {

    /**
     * Static and shared by all screens. setup fills it only while it is null, taking the home
     * screen's answer first and the start-up answer second. Once set, it is not replaced by
     * either.
     */
    public static ArrayList<LayoutCore.Menu> menus;

    /**
     * Predefined key handled here itself rather than taken from LayoutCore.Menu.PredefinedKeys.
     */
    private static final String LOGOUT = "logout";
    /**
     * Only key presence matters. Weak keys let a destroyed screen's drawer be garbage-collected
     * along with its entry.
     */
    private static final WeakHashMap<DrawerLayout, Boolean> initialized = new WeakHashMap<>();

    public static void setup(final Activity activity, final boolean isMain) {
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Screens without a drawer layout are left untouched.
        if (drawer == null) return;

        // Screens opened after a restart read the menus of the last shop answer.
        if (menus == null && MainActivity.shopInfo != null && MainActivity.shopInfo.data != null)
            menus = MainActivity.shopInfo.data.menus;
        if (menus == null && StartupRouter.shopInfo != null && StartupRouter.shopInfo.data != null)
            menus = StartupRouter.shopInfo.data.menus;

        ViewGroup container = activity.findViewById(R.id.drawerMenuContainer);
        if (container != null) {
            // Rows are cleared first, so repeated calls rebuild the list instead of appending
            // duplicates.
            container.removeAllViews();
            if (menus != null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                for (LayoutCore.Menu menu : menus) {
                    // Null entries in the server list are skipped.
                    if (menu != null) container.addView(buildItem(activity, drawer, inflater, container, menu));
                }
            }
        }

        // Runs on every call, so the header follows the current configuration and cookie.
        if (!isMain) setupHeader(activity, drawer);

        // Listeners and the button are installed once per drawer (the home screen calls this
        // again on every reload).
        if (initialized.containsKey(drawer)) return;
        initialized.put(drawer, true);
        setupButton(activity, drawer, isMain);
        if (!isMain) {
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // The text is refreshed on each opening, so a login or logout done elsewhere
                    // shows up.
                    updateHeaderText(activity);
                }
            });
        }
    }

    // region views

    /**
     * A drawerMenuButton view in the app bar opens and closes the drawer. Without one, the home
     * screen's toolbar gets the navigation icon (other screens install their toolbar as action
     * bar, which takes the navigation click over).
     */
    private static void setupButton(final Activity activity, final DrawerLayout drawer, boolean isMain) {
        // A color is applied only when header_icons parses as an HTML color. Null keeps the
        // drawable's default color.
        Integer color = ToolsCore.isHtmlColor(G.getConfiguration().colors.header_icons) ?
                ToolsCore.fromHtml(G.getConfiguration().colors.header_icons) : null;
        View button = activity.findViewById(R.id.drawerMenuButton);
        if (button != null) {
            final DrawerArrowDrawable arrow = new DrawerArrowDrawable(activity);
            if (color != null) arrow.setColor(color);
            if (button instanceof ImageView) ((ImageView) button).setImageDrawable(arrow);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
                else drawer.openDrawer(GravityCompat.START);
            });
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The offset runs from 0 (closed) to 1 (open), so the icon morphs between the
                    // menu bars and the arrow as the drawer slides.
                    arrow.setProgress(slideOffset);
                }
            });
            // A dedicated button replaces the toolbar toggle, so none is installed.
            return;
        }
        if (!isMain) return;
        View view = activity.findViewById(R.id.toolbar);
        if (!(view instanceof Toolbar)) return;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, (Toolbar) view, 0, 0);
        if (color != null) toggle.getDrawerArrowDrawable().setColor(color);
        // The toggle must also listen to the drawer to animate its icon.
        drawer.addDrawerListener(toggle);
        // Matches the icon to the drawer's current open or closed state.
        toggle.syncState();
    }

    private static View buildItem(final Activity activity, final DrawerLayout drawer, LayoutInflater inflater, ViewGroup parent, final LayoutCore.Menu menu) {
        // Inflated with the parent for layout params but not attached; setup adds it itself.
        View item = inflater.inflate(R.layout.drawer_menu_item, parent, false);
        View row = item.findViewById(R.id.drawerMenuItemRow);
        TextView text = item.findViewById(R.id.drawerMenuItemText);
        ImageView icon = item.findViewById(R.id.drawerMenuItemIcon);
        View separator = item.findViewById(R.id.drawerMenuItemSeparator);

        text.setText(menu.name);
        text.setTypeface(HomeLayoutBuilder.loadFont(activity), menu.bold == 1 ? Typeface.BOLD : Typeface.NORMAL);
        // The menu's own color is used when valid, otherwise the configured default. If that is
        // not valid either, the layout's text color stays.
        String fg = ToolsCore.isHtmlColor(menu.color_fg) ? menu.color_fg : G.getConfiguration().colors.default_text_fg;
        if (ToolsCore.isHtmlColor(fg)) text.setTextColor(ToolsCore.fromHtml(fg));
        // An invalid or empty background color leaves the row's layout background.
        if (ToolsCore.isHtmlColor(menu.color_bg)) row.setBackgroundColor(ToolsCore.fromHtml(menu.color_bg));

        // The icon is shown only when an image URL exists; otherwise it keeps its layout
        // visibility.
        if (menu.image != null && !ToolsCore.isNullOrEmpty(menu.image.url)) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(activity, menu.image.url, icon);
        }
        separator.setVisibility(menu.separator == 1 ? View.VISIBLE : View.GONE);

        row.setOnClickListener(v -> {
            // Closed before acting, so the drawer is shut when the user returns to this screen.
            drawer.closeDrawer(GravityCompat.START);
            onItemClicked(activity, menu);
        });
        return item;
    }

    private static void setupHeader(final Activity activity, final DrawerLayout drawer) {
        View header = activity.findViewById(R.id.navHeaderMainContainer);
        if (header == null) return;
        View arrow = activity.findViewById(R.id.navHeaderMainArrow);
        // The header's arrow is hidden on these screens.
        if (arrow != null) arrow.setVisibility(View.GONE);
        // Any value other than 1 hides the header entirely.
        if (G.getConfiguration().display_drawer_menu_header != 1) {
            header.setVisibility(View.GONE);
            return;
        }
        header.setVisibility(View.VISIBLE);
        header.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        header.setOnClickListener(v -> {
            drawer.closeDrawer(GravityCompat.START);
            ToolsCore.gotoUserAccount(activity);
        });
        TextView text = activity.findViewById(R.id.navHeaderMainCustomerDisplay);
        if (text != null) text.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        updateHeaderText(activity);
    }

    private static void updateHeaderText(Activity activity) {
        TextView text = activity.findViewById(R.id.navHeaderMainCustomerDisplay);
        if (text == null) return;
        if (G.hasCustomerDisplay()) {
            CookieCore.Cookie cookie = G.getCookie();
            // The display name, plus the identity on a second line when present, e.g. "A" and "B"
            // give "A\r\nB".
            text.setText(cookie.context_customer_display + (ToolsCore.isNullOrEmpty(cookie.context_customer_identity) ? "" : "\r\n" + cookie.context_customer_identity));
        } else {
            text.setText(Tr.trans("Login and register"));
        }
    }

    // endregion

    // region actions

    private static void onItemClicked(Activity activity, LayoutCore.Menu menu) {
        // A null action does nothing. Unknown actions fall through the switch without effect.
        if (menu.action == null) return;
        switch (menu.action) {
            case LayoutCore.Menu.Actions.URL_APP:
                // 1 here and 0 in the browser case pick how openLink opens the link;
                // customer_centric is passed as true only when it equals 1.
                ToolsCore.openLink(activity, menu.link, 1, menu.name, menu.customer_centric == 1);
                break;
            case LayoutCore.Menu.Actions.URL_BROWSER:
                ToolsCore.openLink(activity, menu.link, 0, menu.name, menu.customer_centric == 1);
                break;
            case LayoutCore.Menu.Actions.URL_SHARE:
                share(activity, menu.share_subject, joinText(menu.share_body, menu.link));
                break;
            case LayoutCore.Menu.Actions.CONTENT:
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("html", menu.content == null ? "" : menu.content);
                intent.putExtra("title", menu.name == null ? "" : menu.name);
                activity.startActivity(intent);
                break;
            case LayoutCore.Menu.Actions.PREDEFINED:
                onPredefined(activity, menu);
                break;
        }
    }

    private static void onPredefined(Activity activity, LayoutCore.Menu menu) {
        // A null key counts as empty, which means a category entry.
        String key = menu.predefined_key == null ? "" : menu.predefined_key;
        // Actions that need a request do nothing when the screen is not an ApiActivity.
        ApiActivity api = activity instanceof ApiActivity ? (ApiActivity) activity : null;
        switch (key) {
            case "":
                // A category entry: its id is in link.
                int id_category = ToolsCore.safeInt(menu.link, 0);
                if (id_category > 0) ToolsCore.gotoCategoryPage(activity, id_category, menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.CONTACT:
                if (api != null) api.requestContact(menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.WISH_LIST:
                if (api != null) api.requestWishProducts(menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.ALERTS:
                if (api != null) api.requestAlerts(menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.ORDERS:
                if (api != null) api.requestCustomerOrders(menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.VERSION:
                if (api != null) api.requestVersionInfo();
                break;
            case LayoutCore.Menu.PredefinedKeys.CART:
                if (api != null) api.openCheckout();
                break;
            case LayoutCore.Menu.PredefinedKeys.SHARE_APPLICATION:
                String text = joinText(menu.share_body, menu.link);
                // When both body and link are empty or blank, a store link is built from this
                // app's package name.
                if (ToolsCore.isNullOrWhiteSpace(text))
                    text = "https://cafebazaar.ir/app/" + activity.getPackageName();
                // The subject falls back to the menu's name.
                share(activity, ToolsCore.isNullOrEmpty(menu.share_subject) ? menu.name : menu.share_subject, text);
                break;
            case LayoutCore.Menu.PredefinedKeys.NEW_PRODUCTS:
                ToolsCore.gotoNewProducts(activity);
                break;
            case LayoutCore.Menu.PredefinedKeys.BEST_SELLER_PRODUCTS:
                ToolsCore.gotoBestSellerProducts(activity);
                break;
            case LayoutCore.Menu.PredefinedKeys.SPECIAL_PRODUCTS:
                ToolsCore.gotoSpecialProducts(activity);
                break;
            case LayoutCore.Menu.PredefinedKeys.CAFEBAZAAR_REVIEW:
                ToolsCore.openCafebazaarReview(activity);
                break;
            case LayoutCore.Menu.PredefinedKeys.CATEGORIES:
                ToolsCore.gotoCategories(activity, null);
                break;
            case LayoutCore.Menu.PredefinedKeys.ACCOUNT:
                ToolsCore.gotoUserAccount(activity);
                break;
            case LayoutCore.Menu.PredefinedKeys.LANGUAGE:
                chooseLanguage(activity, menu.name);
                break;
            case LayoutCore.Menu.PredefinedKeys.CURRENCY:
                chooseCurrency(activity, menu.name);
                break;
            case LOGOUT:
                CookieCore.logout();
                ToolsCore.displayInfo(Tr.trans("You have been logged out."));
                // Reloads so the home page is fetched as a logged-out visitor.
                reloadHome(activity);
                break;
        }
    }

    private static void chooseLanguage(final Activity activity, String title) {
        final ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        if (languages == null || languages.isEmpty()) return;
        String[] names = new String[languages.size()];
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            names[i] = languages.get(i).name;
            // checked stays -1 when the cookie's language is not in the list, so no item is
            // preselected.
            if (languages.get(i).id_lang == G.getCookie().id_lang) checked = i;
        }
        showChoice(activity, title, names, checked, which -> {
            LocalizationCore.Language language = languages.get(which);
            // Picking the language already in use does nothing.
            if (language.id_lang == G.getCookie().id_lang) return;
            CookieCore.Cookie cookie = G.getCookie();
            cookie.id_lang = language.id_lang;
            cookie.lang_iso_code = language.iso_code;
            // Written before the topics update and the reload, so both see the new language.
            cookie.write();
            NotificationTopicCore.setLanguageTopics();
            reloadHome(activity);
        });
    }

    private static void chooseCurrency(final Activity activity, String title) {
        final ArrayList<LocalizationCore.Currency> currencies = G.getLocalization().currencies;
        if (currencies == null || currencies.isEmpty()) return;
        String[] names = new String[currencies.size()];
        int checked = -1;
        for (int i = 0; i < currencies.size(); i++) {
            LocalizationCore.Currency currency = currencies.get(i);
            // Labels read "name (sign)", or just the name when the sign is empty.
            names[i] = ToolsCore.isNullOrEmpty(currency.sign) ? currency.name : currency.name + " (" + currency.sign + ")";
            if (currency.id_currency == G.getCookie().id_currency) checked = i;
        }
        showChoice(activity, title, names, checked, which -> {
            LocalizationCore.Currency currency = currencies.get(which);
            // Picking the current currency does nothing.
            if (currency.id_currency == G.getCookie().id_currency) return;
            CookieCore.Cookie cookie = G.getCookie();
            cookie.id_currency = currency.id_currency;
            cookie.write();
            reloadHome(activity);
        });
    }

    private interface OnChoice {
        void chosen(int which);
    }

    private static void showChoice(Activity activity, String title, String[] names, int checked, OnChoice onChoice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!ToolsCore.isNullOrEmpty(title)) builder.setTitle(title);
        // which is the index into names, which matches the list index used by the caller.
        builder.setSingleChoiceItems(names, checked, (dialog, which) -> {
            dialog.dismiss();
            onChoice.chosen(which);
        });
        builder.setNegativeButton(Tr.trans("Cancel"), (dialog, which) -> dialog.dismiss());
        HomeLayoutBuilder.showDialog(builder.create(), false);
    }

    /**
     * The home page is fetched again (get_home_page) with the cookie's new language, currency or
     * customer: the cached answer is dropped and the home screen is created anew.
     */
    private static void reloadHome(Activity activity) {
        // Dropping the cached answer makes the home screen fetch a new one.
        MainActivity.shopInfo = null;
        if (activity instanceof MainActivity) {
            // A plain intent, so the extras the screen was opened with are not acted on again.
            activity.setIntent(new Intent(activity, MainActivity.class));
            // Recreating the home screen in place runs its start-up again with the plain intent.
            activity.recreate();
            return;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        // Screens stacked above an existing home screen are closed rather than a new one being
        // piled on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private static String joinText(String body, String link) {
        StringBuilder sb = new StringBuilder();
        if (!ToolsCore.isNullOrEmpty(body)) sb.append(body);
        if (!ToolsCore.isNullOrEmpty(link)) {
            // Body and link go on separate lines, e.g. "Hi" and "L" give "Hi\r\nL". Either one
            // alone is returned as is, and neither gives "".
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(link);
        }
        return sb.toString();
    }

    private static void share(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!ToolsCore.isNullOrEmpty(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null text is sent as an empty string.
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        activity.startActivity(Intent.createChooser(intent, Tr.trans("Share using...")));
    }

    // endregion
}
