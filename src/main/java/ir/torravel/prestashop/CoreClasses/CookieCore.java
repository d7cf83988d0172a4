/*
 * Copies the session context from a server response into the cookie object returned by
 * G.getCookie(), and on logout clears the customer, cart and guest fields. Both paths end by
 * calling write(), which passes the same instance to G.setCookie. Cookie holds the session ids and
 * customer data, and a nested UserPreferences holds choices that outlive a login.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;

public class CookieCore {
    /**
     * Only context fields are overwritten here, so email, password and user_preferences keep
     * whatever they held before the response arrived.
     */
    public static void update(ResponseCore response) {
        Cookie cookie = G.getCookie();
        cookie.id_shop = response.context_id_shop;
        cookie.id_lang = response.context_id_lang;
        cookie.lang_iso_code = response.context_lang_iso_code;
        cookie.id_currency = response.context_id_currency;
        cookie.id_cart = response.context_id_cart;
        cookie.nb_products = response.context_nb_products;
        cookie.id_customer = response.context_id_customer;
        cookie.id_guest = response.context_id_guest;
        cookie.customer = response.customer;
        cookie.context_customer_display = response.context_customer_display;
        cookie.context_customer_identity = response.context_customer_identity;
        cookie.write();
    }

    /**
     * Shop, language and currency settings and user_preferences are left untouched, so the next
     * session starts with the same language, currency and saved preferences.
     */
    public static void logout() {
        Cookie cookie = G.getCookie();
        cookie.email = null;
        cookie.password = null;
        cookie.context_customer_display = null;
        cookie.context_customer_identity = null;
        cookie.customer = null;
        cookie.id_cart = 0;
        cookie.nb_products = 0;
        cookie.id_guest = 0;
        cookie.id_customer = 0;
        cookie.write();
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing CookieCore instance.
     */
    public class Cookie {
        int id_shop = 0;
        public int id_lang = 0;
        public int id_currency = 0;
        public int id_cart = 0;
        public int nb_products = 0;
        public int id_customer = 0;
        public int id_guest = 0;
        public String lang_iso_code = null;
        public String email = null;
        public String password = null;
        public String context_customer_display = null;
        public String context_customer_identity = null;
        public CustomerCore.Customer customer = null;
        public UserPreferences user_preferences = new UserPreferences();

        public void write() {
            G.setCookie(this);
        }
    }

    public class UserPreferences {
        public boolean first_use_passed = false;
        public boolean same = false;
        public boolean checkedTOS = false;
        public int id_address_delivery = 0;
        public int id_address_invoice = 0;
        public int product_list_view_type = 0;
        public long last_review = 0;
        public String sort_option = null;
        public String last_search = null;
        /**
         * This field has no initializer, so it starts as null rather than an empty list.
         * NotificationTopicCore treats null and empty the same way and replaces the list when the
         * user confirms.
         */
        ArrayList<String> subscribed_notification_topics;
    }
}
