/*
 * Plain holders for shop configuration: colour strings, font sizes, the main Configuration record
 * with its display flags and sizes, and registration settings. Only RegistrationSettings has
 * logic. Its methods read the two-entry email/mobile order list and the map of required flags to
 * decide field order and which fields are required.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurationCore {
    /**
     * Every colour is kept as a string and is null until set. Elsewhere in this document such
     * strings become ints through ToolsCore.fromHtml.
     */
    public class Colors {
        public String primary = null;
        public String primary_dark = null;
        public String navigation_bar = null;
        public String header_icons = null;
        public String h_search_in_header_bg = null;
        public String h_search_in_header_fg = null;
        public String progress_bar_bg = null;
        public String progress_bar_fg = null;
        public String subcategories_bg = null;
        public String subcategories_fg = null;
        public String heading_fg = null;
        public String category_filters_bg = null;
        public String category_filters_fg = null;
        public String category_filters_highlight_bg = null;
        public String category_filters_highlight_fg = null;
        public String danger_bg = null;
        public String danger_fg = null;
        public String warning_bg = null;
        public String warning_fg = null;
        public String success_bg = null;
        public String success_fg = null;
        public String prebuy_bg = null;
        public String prebuy_fg = null;
        public String layer_cart_primary_title_bg = null;
        public String layer_cart_primary_title_fg = null;
        public String layer_cart_primary_display_bg = null;
        public String layer_cart_primary_display_fg = null;
        public String layer_cart_secondary_title_bg = null;
        public String layer_cart_secondary_title_fg = null;
        public String layer_cart_secondary_display_bg = null;
        public String layer_cart_secondary_display_fg = null;
        public String layer_cart_return_bg = null;
        public String layer_cart_return_fg = null;
        public String layer_cart_checkout_bg = null;
        public String layer_cart_checkout_fg = null;
        public String path_bg = null;
        public String path_fg = null;
        public String tag_bg = null;
        public String tag_fg = null;
        public String special_offer_bg = null;
        public String special_offer_fg = null;
        public String countdown_digits_bg = null;
        public String countdown_digits_fg = null;
        public String countdown_bg = null;
        public String countdown_fg = null;
        public String on_sale_bg = null;
        public String on_sale_fg = null;
        public String reduced_price_bg = null;
        public String reduced_price_fg = null;
        public String reduction_bg = null;
        public String reduction_fg = null;
        public String new_bg = null;
        public String new_fg = null;
        public String online_only_bg = null;
        public String online_only_fg = null;
        public String name_bg = null;
        public String name_fg = null;
        public String reference_bg = null;
        public String reference_fg = null;
        public String price_bg = null;
        public String price_fg = null;
        public String old_price_bg = null;
        public String old_price_fg = null;
        public String add_to_cart_bg = null;
        public String add_to_cart_fg = null;
        public String add_to_cart_disabled_bg = null;
        public String add_to_cart_disabled_fg = null;
        public String more_button_bg = null;
        public String more_button_fg = null;
        public String customize_button_bg = null;
        public String customize_button_fg = null;
        public String shop_phone_bg = null;
        public String shop_phone_fg = null;
        public String condition_bg = null;
        public String condition_fg = null;
        public String description_short_fg = null;
        public String description_fg = null;
        public String quantity_bg = null;
        public String quantity_fg = null;
        public String availability_date_bg = null;
        public String availability_date_fg = null;
        public String last_quantities_bg = null;
        public String last_quantities_fg = null;
        public String warning_text_bg = null;
        public String warning_text_fg = null;
        public String default_text_fg = null;
        public String default_button_bg = null;
        public String default_button_fg = null;
        public String default_button_disabled_bg = null;
        public String default_button_disabled_fg = null;
        public String icon_button_bg = null;
        public String icon_button_fg = null;
        public String icon_button_disabled_bg = null;
        public String icon_button_disabled_fg = null;
        public String triple_button_bg = null;
        public String triple_button_fg = null;
        public String triple_button_disabled_bg = null;
        public String triple_button_disabled_fg = null;
        public String advance_button_bg = null;
        public String advance_button_fg = null;
        public String advance_button_disabled_bg = null;
        public String advance_button_disabled_fg = null;
        /**
         * These four fields have no initializer but still default to null, exactly like the
         * explicit null fields around them.
         */
        public String cart_loyalty_text_fg;
        public String product_loyalty_text_fg;
        public String product_loyalty_symbol_fg;
        public String cart_loyalty_symbol_fg;
        public String home_window_bg = null;
        public String window_bg = null;
        public String search_button_bg = null;
        public String search_button_fg = null;
        public String feature_separator = null;
        public String feature_group_bg = null;
        public String feature_group_fg = null;
        public String feature_name_bg = null;
        public String feature_name_fg = null;
        public String feature_value_normal_bg = null;
        public String feature_value_normal_fg = null;
        public String feature_value_yes_bg = null;
        public String feature_value_yes_fg = null;
        public String feature_value_no_bg = null;
        public String feature_value_no_fg = null;
        /**
         * These icon fields also default to null because they have no initializer.
         */
        public String icon_alert_empty_f;
        public String icon_alert_fill_f;
        public String icon_wish_empty_f;
        public String icon_wish_fill_f;
        public String icon_share_f;
        public String icon_share_image_f;
        public String cart_customization_bg = null;
    }

    /**
     * Each size is a byte, so values run from -128 to 127, and an unset size is 0.
     */
    public class FontSizes {
        public byte name;
        public byte description_short;
        public byte price;
        public byte old_price;
        public byte reduction;
        public byte description;
    }

    public class Configuration {
        /**
         * Both constants are 1. Public static constants are allowed in this non-static inner class
         * because they are compile-time constants.
         */
        public static final int DRAWER_MENU_ACTIVE = 1;
        public static final int DYNAMIC_HOME_PAGE_ACTIVE = 1;

        public ImageCore.Image logo = null;
        public HashMap<String, String> product_sort_options = null;
        public ArrayList<String> product_sort_orders = null;
        public HashMap<String, String> image_types = null;
        public ArrayList<CustomerCore.Gender> genders = null;
        public ArrayList<AccountOptionCore.AccountOption> account_options = null;
        public ArrayList<AccountOptionCore.AccountOption> user_shortcuts = null;
        /**
         * These three fields are package-private, unlike the public fields around them, so only
         * code in this package can read them directly.
         */
        ArrayList<NotificationTopicCore.NotificationTopic> notification_topics = null;
        String customization_field_name_suffix = null;
        /**
         * Byte flags default to 0 when unset. The same holds for the unassigned byte fields below.
         */
        byte subscribe_on_first_use = 0;

        public byte use_icon_for_description_switch = 0;
        public FontSizes font_sizes;
        public byte newsletter = 0;
        public byte optin = 0;
        /**
         * Width and size ints default to 0 when unset.
         */
        public int feature_name_width = 0;
        public int category_filters_tabs_width = 0;
        public int shop_phone_width = 0;
        public byte product_price_direction;
        public int cart_customization_image_width = 0;
        public int cart_customization_image_height = 0;
        public int categories_type = 0;
        public int categories_without_image = 0;
        public int subcategories_without_image = 0;
        public byte catalog_mode = 0;
        public byte display_cart_in_header = 0;
        public byte display_search_in_header = 0;
        public byte display_account_in_header = 0;
        public byte display_h_search_in_header = 0;
        public String h_search_in_header_text = null;
        public byte drawer_menu_in_product_page = 0;
        public byte drawer_menu_in_product_list = 0;
        public byte display_drawer_menu_header;
        public byte login_tab_no_guest = 0;
        public byte login_tab_normal = 0;
        public Colors colors;
        public RegistrationSettings registration_settings;

        public String share_link_subject;
        public String share_image_subject;
        public String share_link_text;
        public String share_image_text;
        public byte default_view_type = 0;
        public int product_color_width;
        public byte search_style;
        public byte dynamic_home_page = 0;
        public int review_on_exit;
    }

    public class RegistrationSettings {
        public String recovery_error = null;
        public String registration_error = null;
        public String email_or_mobile_label = null;
        /**
         * Package-private and read by the methods below. The order list is checked for exactly two
         * entries, and the required map goes from a field name to an Integer that counts as
         * required when it equals 1.
         */
        ArrayList<String> email_and_mobile_orders = null;
        HashMap<String, Integer> email_and_mobile_required = null;

        /**
         * True only when the map has exactly the two keys "email" and "mobile" and at least one
         * value is 1. For example, {email:1, mobile:0} gives true, {email:0, mobile:0} gives false
         * and {email:1} alone gives false.
         */
        public boolean isDualFieldRegistrationEnabled() {
            return email_and_mobile_required != null &&
                    email_and_mobile_required.size() == 2 &&
                    email_and_mobile_required.containsKey("email") &&
                    email_and_mobile_required.containsKey("mobile") &&
                    (email_and_mobile_required.get("email") == 1 ||
                            email_and_mobile_required.get("mobile") == 1);
        }

        /**
         * True only for a two-entry list that starts with "email". For example, ["email","mobile"]
         * gives true, and ["mobile","email"] or a null list gives false.
         */
        public boolean isEmailFirstFieldForRegistration() {
            return email_and_mobile_orders != null &&
                    email_and_mobile_orders.size() == 2 &&
                    email_and_mobile_orders.get(0).equals("email");
        }

        public boolean isEmailRequiredForRegistration() {
            return isFieldRequiredForRegistration("email");
        }

        public boolean isMobileRequiredForRegistration() {
            return isFieldRequiredForRegistration("mobile");
        }

        /**
         * A null map or a missing key gives false. Otherwise the stored Integer is unboxed and
         * compared with 1, so {mobile:2} means mobile is not required.
         */
        private boolean isFieldRequiredForRegistration(String field) {
            return email_and_mobile_required != null &&
                    email_and_mobile_required.containsKey(field) &&
                    email_and_mobile_required.get(field) == 1;
        }
    }
}
