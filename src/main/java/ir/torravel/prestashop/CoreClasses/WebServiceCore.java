/*
 * Holds the data classes the shop startup answer is read into: GetShopInfoResponse wraps
 * GetShopInfoData, which groups the localization, configuration, menus, layouts, fabs and ribbon
 * with three optional screens. ChooseLocale, VersionInfo and Welcome each describe one such
 * screen, and Welcome keeps its pages in list order as WelcomePage entries.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

/**
 * Answer of get_shop_info, get_home_page and get_version_info.
 */
public class WebServiceCore {
    /**
     * data keeps its null default when the answer has no data object, so callers check it before
     * reading any shop setting.
     */
    public class GetShopInfoResponse extends ResponseCore{
        public GetShopInfoData data = null;
    }

    /**
     * choose_locale, version_info and welcome are null when their screen is not wanted.
     */
    public class GetShopInfoData extends DataCore{
        public LocalizationCore.Localization localization = null;
        public ConfigurationCore.Configuration configuration = null;
        public ChooseLocale choose_locale = null;
        public VersionInfo version_info = null;
        public Welcome welcome = null;
        public byte force_login = 0;
        public ArrayList<LayoutCore.Menu> menus = null;
        public ArrayList<LayoutCore.Layout> layouts = null;
        public byte show_fabs = 0;
        public ArrayList<LayoutCore.Fab> fabs = null;
        public BottomRibbonCore.BottomRibbonSettings ribbon = null;
    }

    public class ChooseLocale {
        public String title = null;
        public ArrayList<LocalizationCore.Language> languages = null;
    }

    /**
     * force == 1 means the update is required.
     */
    public class VersionInfo {
        public String message = null;
        public String link = null;
        /**
         * Like force_login and show_fabs, a byte read as a number rather than a boolean; only the
         * value 1 is given a meaning.
         */
        public byte force = 0;
    }

    public class Welcome {
        public ArrayList<WelcomePage> pages = null;
    }

    public class WelcomePage {
        public String image = null;
        public String title = null;
        public String text = null;
    }
}
