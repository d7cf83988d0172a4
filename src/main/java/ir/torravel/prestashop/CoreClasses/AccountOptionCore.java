/*
 * Groups string constants for account actions and the AccountOption holder, whose icon, title and
 * action fields are filled by whoever builds it. ConfigurationCore.Configuration keeps lists of
 * AccountOption for account_options and user_shortcuts.
 */
package ir.torravel.prestashop.CoreClasses;

public class AccountOptionCore {

    /**
     * Static final String fields are compile-time constants, which is what lets this non-static
     * inner class declare them.
     */
    public class AccountActions {
        public static final String ACCOUNT = "account";
        public static final String IDENTITY = "identity";
        public static final String ADDRESSES = "addresses";
        public static final String ALERTS = "alerts";
        public static final String ORDER_HISTORY = "order-history";
        public static final String DISCOUNT = "discount";
        public static final String WISHLIST = "wishlist";
        public static final String LOGOUT = "logout";
        public static final String NOTIFICATION_TOPICS = "notification_topics";
        public static final String MODULE_LOYALTY = "module-loyalty";
        public static final String MODULE_KEYUPPSAVEDCARTS = "module-keyuppsavedcarts";
        public static final String MODULE_PREPAYMENT = "module-prepayment";
        public static final String MODULE_REFERRALBYPHONE = "module-referralbyphone";
        public static final String PASSWORD = "password";
        public static final String IPRESTAPAYMENT_ORDERS = "iprestapayment-orders";
    }

    /**
     * A non-static inner class, so constructing one directly needs an enclosing AccountOptionCore
     * instance. All three fields stay null until set.
     */
    public class AccountOption {
        public String icon;
        public String title;
        public String action;
    }

}
