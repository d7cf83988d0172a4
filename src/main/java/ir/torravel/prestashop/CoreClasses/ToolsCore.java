/*
 * Stateless helpers called from every screen. JSON goes through one shared Gson and every decode
 * failure becomes null, and the text helpers treat null as empty. Colours are normalised before
 * Color.parseColor. Toasts can be shown from any thread, while dialogs need a live Activity and
 * are shown through HomeLayoutBuilder.showDialog. Navigation builds intents with the extras each
 * screen reads, and calls to outside apps turn a missing app into the generic failure toast.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.BestSalesProductsActivity;
import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ManufacturerActivity;
import ir.torravel.prestashop.Activities.NewProductsActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ProductsByTagActivity;
import ir.torravel.prestashop.Activities.SpecialProductsActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.enums.ScreenSize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers shared by every screen: JSON, text and colour conversion, messages and dialogs,
 * and navigation to the app's screens and to outside apps.
 */
public class ToolsCore {

    /**
     * Gson instances are thread-safe, so one is reused for every call.
     */
    private static final Gson gson = new Gson();

    // region JSON

    /**
     * Null for null, blank or undecodable input.
     */
    public static <T> T jsonDecode(String json, Class<T> type) {
        // Blank text is rejected before parsing, and any Gson exception, such as malformed JSON or
        // a type mismatch, also gives null, so a null result cannot tell an empty answer from a
        // broken one.
        if (isNullOrWhiteSpace(json)) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For generic types, e.g. new TypeToken&lt;ArrayList&lt;X&gt;&gt;(){}.getType().
     */
    public static <T> T jsonDecode(String json, Type type) {
        // Same rules as the Class overload.
        if (isNullOrWhiteSpace(json)) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String jsonEncode(Object object) {
        try {
            // A null object encodes as the text null; only an exception from Gson gives a null
            // result.
            return gson.toJson(object);
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    // region text and numbers

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrWhiteSpace(String text) {
        // Whitespace is what String.trim removes; for example, two spaces and a tab count as
        // blank.
        return text == null || text.trim().length() == 0;
    }

    public static int safeInt(String text, int defaultValue) {
        // Surrounding whitespace is ignored; "3.5" or a value beyond the int range gives the
        // default.
        if (text == null) return defaultValue;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Null entries are skipped without leaving an empty line, so [a, null, b] gives a, newline, b;
     * a null list gives empty text.
     */
    public static String joinLines(ArrayList<String> lines) {
        if (lines == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line == null) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(line);
        }
        return sb.toString();
    }

    public static String stripTags(String html) {
        if (html == null) return "";
        // Tags go first, then entities, with &amp; decoded last, so "&amp;lt;" becomes "&lt;" and
        // not "<". A lone '<' with no closing '>' is kept.
        return html.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .trim();
    }

    /**
     * "Name: value" line of a cart or order customization field.
     */
    public static String buildCustomizationFieldLabel(String name, String value) {
        // The name may carry HTML and is stripped; the value is used as given, and null is shown
        // as empty.
        return stripTags(name) + ": " + (value == null ? "" : value);
    }

    /**
     * Digits in the shop language's own numerals (Persian for "fa", Arabic-Indic for "ar");
     * any other language keeps the text as it is.
     */
    public static String displayDigits(String text) {
        if (text == null) return null;
        char zero;
        // The language is read from the cookie at each call.
        String iso = G.getCookie().lang_iso_code;
        if ("fa".equalsIgnoreCase(iso)) zero = '\u06F0';
        else if ("ar".equalsIgnoreCase(iso)) zero = '\u0660';
        else return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII 0-9 shift, by adding the digit's value to the local zero, so '7' becomes
            // zero + 7; every other character is kept.
            sb.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return sb.toString();
    }

    // endregion

    // region colours and sizes

    /**
     * "#RGB", "#RRGGBB", "#AARRGGBB" (the "#" may be missing) or a colour name. Null, "", "#" and
     * anything unparsable give 0 (fully transparent), which callers such as
     * HomeLayoutBuilder.createRoundedBackground treat as "no colour".
     */
    public static Integer fromHtml(String color) {
        Integer parsed = parseColor(color);
        // 0 rather than null, so callers can unbox the result without a check.
        return parsed == null ? 0 : parsed;
    }

    public static boolean isHtmlColor(String color) {
        // "" and "#" are false here even though fromHtml maps them to 0.
        return parseColor(color) != null;
    }

    private static Integer parseColor(String color) {
        if (color == null) return null;
        String c = color.trim();
        if (c.isEmpty() || c.equals("#")) return null;
        // A bare hex string of 3, 6 or 8 digits gets a "#", so "fff" becomes "#fff"; other bare
        // text is left for Color.parseColor as a colour name.
        if (c.charAt(0) != '#' && c.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) c = "#" + c;
        // Color.parseColor has no 3-digit form, so each digit is doubled: "#f0a" becomes
        // "#ff00aa".
        if (c.matches("#[0-9a-fA-F]{3}"))
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system's display metrics, not an activity's, and rounds to the nearest pixel;
        // 10dp at density 1.5 gives 15px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * By the smallest screen width: below 600dp a phone, below 720dp a phablet (7" tablet),
     * otherwise a tablet.
     */
    public static ScreenSize detectScreenSize(Activity activity) {
        int sw = activity.getResources().getConfiguration().smallestScreenWidthDp;
        if (sw < 600) return ScreenSize.Mobile;
        // For example, a width of 600dp gives Phablet, and 720dp gives Tablet.
        if (sw < 720) return ScreenSize.Phablet;
        return ScreenSize.Tablet;
    }

    public static int getValueFromComboBox(Spinner spinner, SparseIntArray values) {
        if (spinner == null || values == null) return 0;
        // An unmapped position or a null argument gives 0.
        return values.get(spinner.getSelectedItemPosition(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Empty text when the version cannot be read or has no name.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // endregion

    // region messages and dialogs

    private static void toast(final String text, final int duration) {
        // Blank text is not shown, and nothing happens without an application context.
        if (isNullOrWhiteSpace(text) || G.getContext() == null) return;
        // A toast must be made on a looper thread, so a call from a worker is posted to the main
        // looper instead.
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(G.getContext(), text, duration).show();
        else
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(G.getContext(), text, duration).show());
    }

    public static void displayInfo(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void displayWarning(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void operationFailed() {
        toast(Tr.trans("Operation failed."), Toast.LENGTH_SHORT);
    }

    public static void displayErrors(Context context, ArrayList<String> errors) {
        displayErrors(context, errors, null);
    }

    /**
     * One dialog listing every error; onOk runs when it is confirmed.
     */
    public static void displayErrors(Context context, ArrayList<String> errors, DialogInterface.OnClickListener onOk) {
        String message = joinLines(errors);
        // An empty or null list still shows the generic failure text.
        if (isNullOrWhiteSpace(message)) message = Tr.trans("Operation failed.");
        // Without a live Activity, the errors go to a long toast instead of a dialog.
        if (!canShowDialog(context)) {
            displayWarning(message);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(Tr.trans("OK"), onOk);
        // With an action on OK, the dialog can only be left through OK.
        builder.setCancelable(onOk == null);
        HomeLayoutBuilder.showDialog(builder.create(), false);
    }

    public static void showDialogOk(Context context, CharSequence message) {
        if (!canShowDialog(context)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(Tr.trans("OK"), null);
        HomeLayoutBuilder.showDialog(builder.create(), false);
    }

    public static void showDialogOk(Context context, String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        if (!canShowDialog(context)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(Tr.trans("OK"), onOk);
        // onCancel runs when the dialog is left by back or by an outside touch, not when OK is
        // pressed.
        if (onCancel != null) builder.setOnCancelListener(onCancel);
        HomeLayoutBuilder.showDialog(builder.create(), false);
    }

    public static void showDialogYesNo(Context context, String message, DialogInterface.OnClickListener onYes) {
        showDialogYesNo(context, message, onYes, Tr.trans("Yes"), Tr.trans("No"));
    }

    public static void showDialogYesNo(Context context, String message, DialogInterface.OnClickListener onYes, String yesText, String noText) {
        if (!canShowDialog(context)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(isNullOrEmpty(yesText) ? Tr.trans("Yes") : yesText, onYes);
        // No runs no callback; it only closes the dialog.
        builder.setNegativeButton(isNullOrEmpty(noText) ? Tr.trans("No") : noText, (dialog, which) -> dialog.dismiss());
        HomeLayoutBuilder.showDialog(builder.create(), false);
    }

    /**
     * A dialog needs an activity window, so an application or other context is refused, as is an
     * activity that is finishing or destroyed.
     */
    private static boolean canShowDialog(Context context) {
        if (context == null) return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return false;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null text or a missing clipboard service gives the failure toast instead.
        if (clipboard == null || text == null) {
            operationFailed();
            return;
        }
        // The text is also used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        displayInfo(Tr.trans("Copied to clipboard."));
    }

    // endregion

    // region outside apps

    private static void startOutside(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            operationFailed();
        }
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void makePhoneCall(Activity activity, String phone) {
        if (isNullOrWhiteSpace(phone)) return;
        // ACTION_DIAL needs no call permission; the number is trimmed first.
        startOutside(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
    }

    /**
     * type 1: the in-app web page (WebViewActivity); any other value: the browser.
     */
    public static void openLink(Activity activity, String url, int type, String title) {
        if (isNullOrWhiteSpace(url)) {
            operationFailed();
            return;
        }
        url = url.trim();
        if (type == 1) {
            // The in-app page is started directly, not through startOutside.
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title == null ? "" : title);
            activity.startActivity(intent);
        } else {
            startOutside(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * customerCentric adds the customer id as "id" to the query string (as FabController does),
     * so the page can show the customer's own data.
     */
    public static void openLink(Activity activity, String url, int type, String title, boolean customerCentric) {
        if (customerCentric && !isNullOrWhiteSpace(url)) {
            url = url.trim();
            // For example, customer 12 turns "page" into "page?id=12" and "page?x=1" into
            // "page?x=1&id=12".
            url += (url.contains("?") ? "&" : "?") + "id=" + G.getCookie().id_customer;
        }
        openLink(activity, url, type, title);
    }

    /**
     * The Cafebazaar app's review page of this app, else its web page.
     */
    public static void openCafebazaarReview(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=" + packageName));
        // Targets the store app's package; if that app is absent, the web page opens in a browser.
        intent.setPackage("com.farsitel.bazaar");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startOutside(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/" + packageName)));
        }
    }

    // endregion

    // region device and payment

    /**
     * Registers the saved push token with the shop (action add_device); the answer is not read.
     */
    public static void addDevice() {
        String firebaseId = G.getFirebaseId();
        // Nothing is sent until a push token has been saved.
        if (isNullOrEmpty(firebaseId)) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("firebase_id", firebaseId);
        RequestHelper.sendInBackground("add_device", params);
    }

    /**
     * After a paid or free order: the ordered cart is dropped from the cookie and the home screen
     * (cleared to the top) opens the order history.
     */
    public static void afterPayment(Activity activity) {
        CookieCore.Cookie cookie = G.getCookie();
        // The cart id and product count are reset and written back, so later requests send id_cart
        // 0; the cached cart summary is dropped too.
        cookie.id_cart = 0;
        cookie.nb_products = 0;
        cookie.write();
        OrderStep1Activity.cartResponse = null;

        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("gotoOrderHistory", "yes");
        // CLEAR_TOP with SINGLE_TOP reuses a running home screen, closes the screens above it and
        // passes it this intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    // endregion

    // region navigation

    public static void gotoCategories(Activity activity, ArrayList<Integer> flags) {
        Intent intent = new Intent(activity, CategoriesActivity.class);
        // Each non-null flag from the caller is added to the intent.
        if (flags != null)
            for (Integer flag : flags)
                if (flag != null) intent.addFlags(flag);
        activity.startActivity(intent);
    }

    public static void gotoCategoryPage(Activity activity, int id_category, String title) {
        activity.startActivity(categoryIntent(activity, id_category, title));
    }

    public static void gotoManufacturerPage(Activity activity, int id_manufacturer, String title) {
        Intent intent = new Intent(activity, ManufacturerActivity.class);
        // The id travels as a String extra.
        intent.putExtra("id_manufacturer", String.valueOf(id_manufacturer));
        intent.putExtra("name", title == null ? "" : title);
        activity.startActivity(intent);
    }

    public static void gotoNewProducts(Activity activity) {
        activity.startActivity(new Intent(activity, NewProductsActivity.class));
    }

    public static void gotoBestSellerProducts(Activity activity) {
        activity.startActivity(new Intent(activity, BestSalesProductsActivity.class));
    }

    public static void gotoSpecialProducts(Activity activity) {
        activity.startActivity(new Intent(activity, SpecialProductsActivity.class));
    }

    public static void gotoTagPage(Activity activity, String tag) {
        // A blank tag opens nothing.
        if (isNullOrWhiteSpace(tag)) return;
        Intent intent = new Intent(activity, ProductsByTagActivity.class);
        intent.putExtra("tag", tag);
        activity.startActivity(intent);
    }

    /**
     * A logged-in customer gets the account screen, anyone else the login screen.
     */
    public static void gotoUserAccount(Activity activity) {
        if (G.hasCustomerDisplay())
            activity.startActivity(new Intent(activity, AccountOptionsActivity.class));
        else
            activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * For LauncherActivity, which may run in the browser's task: the page opens in the app's own
     * task.
     */
    public static void launchCategoryPage(Activity activity, int id_category) {
        Intent intent = categoryIntent(activity, id_category, "");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void launchProductPage(Activity activity, int id_product, int id_product_attribute) {
        Intent intent = new Intent(activity, ProductPageActivity.class);
        // Unlike the category extras, the product ids go as int extras.
        intent.putExtra("id_product", id_product);
        intent.putExtra("id_product_attribute", id_product_attribute);
        intent.putExtra("name", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static Intent categoryIntent(Activity activity, int id_category, String title) {
        Intent intent = new Intent(activity, CategoryActivity.class);
        // Both category entry points share this intent: the id is a String extra, and a null title
        // is sent as empty.
        intent.putExtra("id_category", String.valueOf(id_category));
        intent.putExtra("name", title == null ? "" : title);
        return intent;
    }

    // endregion
}
