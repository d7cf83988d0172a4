/*
 * Holds the data classes for cart requests and an order-exists check. GetCartData extends
 * CartCore.CommonGetCartData with product and gift lists, carrier, vouchers, restriction details,
 * and paired label and display strings for each total. hasDiscount and noProducts test its lists,
 * so callers need not check for null themselves. OrderExistsResponse carries a single byte as its
 * data.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class OrderCore {
    public class OrderExistsResponse extends ResponseCore{
        /**
         * Here data is a byte, not a data object, and it is 0 unless set.
         */
        public byte data = 0;
    }

    public class GetCartResponse extends ResponseCore{
        public GetCartData data = null;
    }

    public class GetCartData extends CartCore.CommonGetCartData{
        public ArrayList<String> warnings = null;
        public ArrayList<ProductCore.CartProduct> products = null, gifts = null;
        public CarrierCore.Carrier carrier = null;
        public Restriction restriction = null;
        public byte voucher_position = 0;
        /**
         * hasWarning is a separate boolean and is not derived from the warnings list.
         */
        public boolean hasWarning = false;
        public byte ps_catalog_mode = 0;
        public byte voucher_allowed = 0;
        public ArrayList<CartRule> highlighted_vouchers = null, discounts = null;
        public String total_products_label = null, total_products_display = null;
        public String total_wrapping_label = null, total_wrapping_display = null;
        public String total_shipping_label = null, total_shipping_display = null;
        public String total_discounts_label = null, total_discounts_display = null;
        public String total_profit_label = null, total_profit_display = null;
        public String sub_total_label = null, sub_total_display = null;
        public String total_tax_label = null, total_tax_display = null;
        public String total_price_label = null, total_price_display = null;
        public byte show_option_allow_separate_package = 0;
        public String allow_separated_package_label = null;
        public byte allow_separated_package = 0;
        public byte remove_invoice_address = 0, use_delete_text = 0, cover_clickable = 0, hide_qty = 0;
        public String delivery_title = null, delivery_display = null, invoice_title = null, invoice_display = null,
        cart_advance_1 = null, cart_advance_45 = null;
        public String static_top_1 = null, static_bottom_1 = null, static_top_45 = null,
        static_bottom_45 = null;
        public String loyalty = null;

        /**
         * True only for a non-null list with at least one entry; null and empty both give false.
         */
        public boolean hasDiscount(){
            return this.discounts != null && this.discounts.size() > 0;
        }

        /**
         * The opposite test for products: null or empty gives true, so a cart whose list is
         * missing counts as having no products.
         */
        public boolean noProducts(){
            return this.products == null || this.products.size() == 0;
        }
    }

    public static class RestrictionActions {
        public static final String CART_RESTRICTION_ACTION_URL_BROWSER = "url_browser";
        public static final String CART_RESTRICTION_ACTION_URL_APPLICATION = "url_app";
    }

    public class CartRule{
        public int id_cart_rule = 0;
        public String code = null, name = null, price_display = null;
        public byte deletable = 0;
    }

    public class Restriction{
        public String text, url, action;
        public byte customer_centric;
    }
}
