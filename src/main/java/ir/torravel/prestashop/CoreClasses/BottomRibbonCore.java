/*
 * Shows or hides the bottom ribbon bar of an ApiActivity using settings cached in a static field
 * and stored as JSON under "ribbon". initBottomRibbon gets the settings, decoding the preference
 * on first use, and hides the ribbon unless there are options and the current page type is listed.
 * Otherwise it sizes the ribbon and the page spacer and fills up to five CustomButtons. Each
 * button's click switches on its option's action code to open home, categories, search, the user
 * account or checkout. setSettings replaces the cache and writes the JSON back.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.G;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomRibbonCore {
    /**
     * Null until first read or set, and shared by every activity that calls initBottomRibbon.
     */
    private static BottomRibbonSettings settings = null;
    /**
     * Added to the ribbon's height but not to the spacer's, so the ribbon is 5dp taller than the
     * space reserved under the page.
     */
    private static final int fiveDp = ToolsCore.dpToPx(5);

    public class BottomRibbonSettings {
        int height;
        ArrayList<BottomRibbonOption> options;
        ArrayList<String> pages;

        BottomRibbonSettings() {}
    }

    class BottomRibbonOption {
        /**
         * A byte compared against the int codes in BottomRibbonActions. A value outside 1 to 5
         * matches no case, so that button does nothing.
         */
        byte action;
        String text;
        String icon;
        String color_bg;
        String color_fg;
    }

    class BottomRibbonActions {
        static final int HOME = 1;
        static final int CATEGORIES = 2;
        static final int SEARCH = 3;
        static final int PROFILE = 4;
        static final int CART = 5;
    }

    private static BottomRibbonSettings getSettings() {
        // If decoding yields null, the cache stays null and the preference is read again on the
        // next call.
        if (settings == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(G.getContext());
            settings = ToolsCore.jsonDecode(pref.getString("ribbon", null), BottomRibbonSettings.class);
        }
        return settings;
    }

    public static void setSettings(BottomRibbonSettings ribbonSettings) {
        BottomRibbonCore.settings = ribbonSettings;
        HashMap<String, String> values = new HashMap<>();
        values.put("ribbon", ToolsCore.jsonEncode(ribbonSettings));
        G.saveToPreferences(values);
    }

    private static void gotoCategories(Activity activity) {
        ArrayList<Integer> flags = new ArrayList<>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags.add(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToolsCore.gotoCategories(activity, flags);
    }

    private static void gotoHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished and it comes to the front instead of a new copy stacking up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private static void gotoSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void initBottomRibbon(ApiActivity activity, String currentPageType) {
        ViewGroup bottomRibbon = activity.findViewById(R.id.bottomRibbon);
        // Layouts without a ribbon view return without any change.
        if (bottomRibbon == null) return;
        BottomRibbonSettings settings = getSettings();
        // The ribbon appears only on listed pages. For example, pages ["home"] with
        // currentPageType "product" hides it.
        if (settings == null || settings.options == null || settings.options.size() == 0 || settings.pages == null || !settings.pages.contains(currentPageType)) {
            bottomRibbon.setVisibility(View.GONE);
            return;
        }
        // settings.height is in dp. For example, 50 gives a ribbon of 50dp plus 5dp and a spacer
        // of 50dp, both converted to pixels.
        int height = ToolsCore.dpToPx(settings.height);
        bottomRibbon.getLayoutParams().height = height + fiveDp;
        View pageSpacer = activity.findViewById(R.id.pageSpacer);
        if (pageSpacer != null) pageSpacer.getLayoutParams().height = height;
        // There are exactly five slots. Child 0 is skipped and slot i is child i+1, which is cast
        // to CustomButton. Options past the fifth are ignored, and slots without an option are
        // hidden; with 3 options, children 1 to 3 show and 4 to 5 are gone.
        for (int i = 0; i < 5; i++) {
            CustomButton customButton = (CustomButton) bottomRibbon.getChildAt(i + 1);
            if (i >= settings.options.size()) {
                customButton.setVisibility(View.GONE);
                continue;
            }
            BottomRibbonOption option = settings.options.get(i);
            customButton.setTexts(option.text, option.icon);
            customButton.setBackgroundColor(ToolsCore.fromHtml(option.color_bg));
            customButton.setTextColor(ToolsCore.fromHtml(option.color_fg));
            customButton.setVisibility(View.VISIBLE);
            // option is a fresh local in each iteration, so each listener captures its own option.
            customButton.setOnClickListener(v -> {
                switch (option.action) {
                    case BottomRibbonActions.HOME:
                        gotoHome(activity);
                        break;
                    case BottomRibbonActions.CATEGORIES:
                        gotoCategories(activity);
                        break;
                    case BottomRibbonActions.SEARCH:
                        gotoSearch(activity);
                        break;
                    case BottomRibbonActions.PROFILE:
                        ToolsCore.gotoUserAccount(activity);
                        break;
                    case BottomRibbonActions.CART:
                        activity.openCheckout();
                        break;
                }
            });
        }
        bottomRibbon.setVisibility(View.VISIBLE);
    }
}
