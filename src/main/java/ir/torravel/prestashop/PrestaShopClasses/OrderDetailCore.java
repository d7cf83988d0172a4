/*
 * Holds the data classes for one order's details and for adding a message to it.
 * GetOrderDetailData gathers addresses, totals as label and display pairs, products, shipments,
 * discounts, status history and messages. It also embeds the payment methods data from PaymentCore
 * as checkout_data. A Product can carry customizations, each with text and picture fields from
 * CustomizationCore, and isCustomization tells whether any are present.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class OrderDetailCore {
    public class AddMessageResponse extends ResponseCore{
        public AddMessageData data = null;
    }

    public class AddMessageData extends DataCore{
        public Message added_message = null;
    }

    public class GetOrderDetailResponse extends ResponseCore{
        public GetOrderDetailData data = null;
    }

    public class GetOrderDetailData extends DataCore{
        /**
         * Typed as PaymentCore.GetPaymentMethodsData, so any change to that class also changes
         * this payload.
         */
        public PaymentCore.GetPaymentMethodsData checkout_data = null;
        public String address_delivery_title, address_delivery_display;
        public String address_invoice_title, address_invoice_display;
        public String carrier;
        public String gift_display, recyclable, payment, date_add_display;
        public String followup_text, followup_url, invoice_url;
        public String total_products_label, total_products_display,
            total_products_no_tax_label, total_products_no_tax_display,
            total_discounts_label, total_discounts_display,
        total_wrapping_label, total_wrapping_display,
        total_shipping_label, total_shipping_display,
        total_price_label, total_price_display;
        public ArrayList<Product> products = null;
        public ArrayList<Shipping> carriers = null;
        public ArrayList<Discount> discounts = null;
        public String history_title;
        public ArrayList<History> history = null;
        public ArrayList<Message> messages = null;
        /**
         * has_return starts at 0; reordering_allowed and has_invoice have no initializer but are
         * also 0 by default.
         */
        public byte has_return = 0;
        public byte reordering_allowed;
        public byte has_invoice;
        public int id_order;
        public String reference;
    }

    public class History{
        public String state, state_color_bg, state_color_fg, date_add_display;
    }

    public class Product{
        public String name, price_display, total_display, reference;
        public String download_url;
        public int id_product, product_quantity, returned_quantity,
            customization_total_quantity;
        public ArrayList<Customization> customization = null;
        public String customization_total_display;

        /**
         * True only when customization is non-null and has at least one entry; null or empty gives
         * false.
         */
        public boolean isCustomization() {
            return customization != null && customization.size() > 0;
        }
    }

    public class Customization{
        public int quantity = 0;
        /**
         * text and picture both hold lists of CustomizationCore.CustomizationField, split by field
         * kind.
         */
        public ArrayList<CustomizationCore.CustomizationField> text = null;
        public ArrayList<CustomizationCore.CustomizationField> picture = null;
    }

    public class Shipping{
        public String carrier_name;
        public String shipping_cost_display;
        public String tracking_number;
        public String tracking_url;
        public String weight_display;
        public String date_add_display;
    }

    public class Discount{
        public String name;
        /**
         * value is kept as a String, not a number.
         */
        public String value;
    }

    public class Message{
        public String message, date_add_display;
        public String name; // sender
    }
}
