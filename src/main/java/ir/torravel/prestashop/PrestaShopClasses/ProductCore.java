/*
 * Models the product data the server sends for lists, the cart and the product page, plus the rule
 * that turns a stock quantity into an availability label. ProductItem is a list card, CartProduct
 * a cart row, and FullyLoadedProduct the full product page, which extends ProductionCore for
 * prices and holds combinations, images and wish/alert state. getProductImage picks an image by
 * trying the combination's images, then the cover, then image_orders. The liked/alerted helpers
 * keep their id_product_attribute lists free of duplicates so the page can change them locally.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ProductCustomButtonCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Blocklayered;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCore {

    /**
     * Returns {text, type} for the given stock quantity. type is "in" (in stock, text
     * available_now), "oos" (out of stock but orderable, text available_later), "out" (out of
     * stock and not orderable) or "other" (not available for order). Only "in" and "oos" let the
     * customer buy. For example, quantity 0 with allow_oosp 1 gives {available_later, "oos"}.
     */
    public static String[] detectAvailabilityStatus(FullyLoadedProduct product, int quantity) {
        // The checks run in order: available_for_order 0 wins over any stock, and a positive
        // quantity wins over allow_oosp. So quantity 5 on a product with available_for_order 0
        // still gives "other".
        if (product.available_for_order == 0)
            return new String[]{Tr.trans("This product is not available for order."), "other"};
        // The quantity argument is used, not product.quantity, so the caller decides which stock
        // figure counts; 3 gives {available_now, "in"}. When available_now is null, the pair
        // carries a null text.
        if (quantity > 0)
            return new String[]{product.available_now, "in"};
        // Reached for zero or negative stock. Only allow_oosp exactly 1 keeps the product
        // orderable; any other byte falls through to "out".
        if (product.allow_oosp == 1)
            return new String[]{product.available_later, "oos"};
        return new String[]{Tr.trans("This product is no longer in stock."), "out"};
    }

    public class GetProductListResponse extends ResponseCore{
        public GetProductListData data = null;
    }

    /**
     * The products are in layout.products. subcategories uses Layout's name, type, padding,
     * items_in_* and categories.
     */
    public class GetProductListData extends DataCore{
        public String name = null, description = null;
        public Blocklayered.FilterBlock filter_block = null;
        public LayoutCore.Layout layout = null;
        public LayoutCore.Layout subcategories = null;
        public byte no_sort = 0;
        public int total = 0;
    }

    /**
     * A product card in lists and sliders. cover is keyed by image type name
     * (configuration.image_types values). availability_status is "in", "out", "other" or "oos";
     * button is "add_to_cart", "customize" or "more".
     */
    public class ProductItem {
        public int id_product = 0, id_product_attribute = 0;
        public String name = null;
        /**
         * availability_status uses the same four type values that detectAvailabilityStatus
         * returns.
         */
        public String availability_display = null, availability_status = null;
        public String button = null, button_label = null;
        public byte can_display_price = 0;
        public ArrayList<ProductColor> colors = null;
        public String colors_info = null;
        public HashMap<String, ImageCore.Image> cover = null;
        public byte is_new = 0, on_sale = 0, online_only = 0;
        public String new_label = null, on_sale_label = null, online_only_label = null;
        public String reduced_price_label = null, reduction_display = null;
        public String pack_info = null;
        public String price_display = null, old_price_display = null;
        public int minimal_quantity = 0, maximum_quantity = 0;
        /**
         * Written by ProductAdapter as the quantity box changes.
         */
        public int quantity_box_value = 0;
        /**
         * Card-level specific price; its from and to feed SpecificPrice.hasActiveCountDown.
         */
        public SpecificPriceCore.SpecificPrice specific_price = null;
    }

    public class ProductColor {
        public String color = null, pattern = null;
    }

    /**
     * One entry of the cart's products or gifts. A product entry is followed by its customization
     * entries, which carry their own id_customization and the text and picture values.
     */
    public class CartProduct {
        /**
         * id_customization is 0 on the product entry and set on each of its customization entries;
         * isProduct relies on that.
         */
        public int id_product = 0, id_product_attribute = 0, id_address_delivery = 0, id_customization = 0;
        public String name = null, reference = null, attributes = null;
        public String availability_display = null, availability_status = null;
        public HashMap<String, ImageCore.Image> cover = null;
        public byte deletable = 0, quantity_reducible = 0, price_display_is_special = 0;
        public int minimal_quantity = 0, quantity = 0;
        public String price_display = null, old_price_display = null, reduction_display = null, total_display = null;
        public ArrayList<CustomizationCore.CustomizationField> text = null;
        public ArrayList<CustomizationCore.CustomizationField> picture = null;

        /**
         * False for a customization entry, which has an id_customization of its own.
         */
        public boolean isProduct() {
            // Any non-zero value, negative included, marks a customization entry.
            return this.id_customization == 0;
        }
    }

    public class FullyLoadedProductResponse extends ResponseCore{
        public FullyLoadedProduct data = null;
    }

    /**
     * The product page. Prices and the availability date come from ProductionCore.
     */
    public class FullyLoadedProduct extends ProductionCore{
        public int id_product = 0, id_product_attribute = 0;
        public String name = null, link = null;
        public String reference = null, reference_label = null;
        public LayoutCore.Layout accessories = null, cross_selling = null, pack_items = null, products_category = null;
        /**
         * Uses Layout's videos, items_in_*, height_in_*, stretch_image and display_name.
         */
        public LayoutCore.Layout videos = null;
        public ArrayList<LayoutCore.Layout> ppb_sliders = null;
        /**
         * Order of the bottom sections: "pack", "accessories", "path", "tags", "products_category",
         * "cross_selling", "ppb_sliders", "videos".
         */
        public ArrayList<String> layouts = null;
        public String add_to_cart_text = null;
        public byte album_type = 0;
        /**
         * wish_type: 0 off, 1 per product, 2 per combination. alert_type: 0 off, 1 for logged-in
         * customers only, other values for everyone.
         */
        public byte wish_type = 0, alert_type = 0;
        /**
         * detectAvailabilityStatus reads these: available_for_order 0 blocks ordering, and
         * allow_oosp 1 keeps an out-of-stock product orderable.
         */
        public byte allow_oosp = 0, available_for_order = 0;
        /**
         * The texts detectAvailabilityStatus returns for the "in" and "oos" cases.
         */
        public String available_now = null, available_later = null;
        public ArrayList<AttachmentCore.Attachment> attachments = null;
        public String attachments_text = null;
        public ArrayList<CombinationCore.AttributeGroup> attribute_groups = null;
        public byte hide_attribute_groups = 0;
        public String availability_date_label = null;
        public byte can_add_to_cart = 0, can_display_availability = 0, can_display_countdown = 0;
        public byte can_display_last_quantities = 0, can_display_price = 0, can_display_quantity = 0;
        public byte can_display_rating = 0, can_display_reference = 0;
        public byte can_share = 0, can_share_image = 0, can_share_image_fs = 0;
        /**
         * Keyed by id_product_attribute; the values are id_image lists.
         */
        public HashMap<Integer, ArrayList<Integer>> combination_images = null;
        /**
         * combinations has one entry per id_product_attribute with its own prices and stock.
         * combinations_detail links each of those ids to one attribute per group, and
         * combination_images links them to their images.
         */
        public ArrayList<CombinationCore.Combination> combinations = null;
        public ArrayList<CombinationCore.CombinationDetail> combinations_detail = null;
        public String condition_display = null, condition_label = null;
        public byte show_condition = 0;
        /**
         * Keyed by slot; only slots 1 and 2 are shown.
         */
        public HashMap<Integer, ProductCustomButtonCore.Button> custom_buttons = null;
        public byte customizable = 0;
        public ArrayList<CustomizationCore.CustomizationField> customization_fields = null;
        public String description = null, description_css = null, description_preview = null;
        public byte description_allow_html = 0;
        public String description_short = null, description_short_css = null;
        public byte description_short_allow_html = 0;
        public byte show_description_immediately = 0;
        public ArrayList<String> discount_table_columns = null;
        public String discounts_heading_text = null;
        public ArrayList<SpecificPriceCore.QuantityDiscount> quantity_discounts = null;
        public byte display_all_images = 0;
        public byte dmt_stock_checked1 = 0, dmt_stock_checked2 = 0;
        public String dmt_stock_color_checked = null, dmt_stock_color_unchecked = null, dmt_stock_color_warning = null;
        public String dmt_stock_state1 = null, dmt_stock_state2 = null, dmt_stock_warning = null;
        public ArrayList<FeatureGroup> feature_groups = null;
        public String features_text = null;
        /**
         * images is keyed by id_image, then by image type name. image_orders is the display order
         * of the id_image keys. cover is the default image, keyed by type name.
         */
        public HashMap<Integer, HashMap<String, ImageCore.Image>> images = null;
        public ArrayList<Integer> image_orders = null;
        public HashMap<String, ImageCore.Image> cover = null;
        public byte is_new = 0, is_virtual = 0, on_sale = 0, online_only = 0;
        public String new_label = null, on_sale_label = null, online_only_label = null, reduced_price_label = null;
        public int last_quantities = 0;
        public String last_quantities_label = null;
        public String loyalty = null;
        /**
         * The product's own stock figure; detectAvailabilityStatus takes its quantity as a
         * parameter and does not read this field.
         */
        public int minimal_quantity = 0, quantity = 0;
        public String quantity_display = null, quantity_available_label = null;
        public byte quantity_wanted_enabled = 0;
        public String pack_price_display = null;
        public ArrayList<CategoryCore.Category> path = null;
        public float rating_average = 0;
        public String rating_empty_color = null, rating_fill_color = null;
        public byte reviews_enabled = 0;
        public String reviews_text = null, reviews_warning = null;
        public String shop_phone = null, shop_phone_text = null;
        public byte show_fabs = 0;
        public SpecificPriceCore.SpecificPrice specificPrice = null;
        public ArrayList<String> tags = null;
        /**
         * The id_product_attribute values in the customer's wish list and alerts; 0 stands for the
         * product itself.
         */
        public ArrayList<Integer> liked = null, alerted = null;

        /**
         * The first image of the combination in the given type, else the cover, else the first
         * image in image_orders. Null when none has that type.
         */
        public ImageCore.Image getProductImage(int id_product_attribute, String type) {
            // First choice, only for a real combination (id above 0) when both maps exist: the
            // first id_image listed for it. A missing or empty list, an id absent from images, or
            // no entry of the given type all fall through to the cover rather than returning null.
            if (this.images != null && id_product_attribute > 0 && this.combination_images != null) {
                ArrayList<Integer> ids = this.combination_images.get(id_product_attribute);
                if (ids != null && ids.size() > 0) {
                    HashMap<String, ImageCore.Image> image = this.images.get(ids.get(0));
                    if (image != null && image.get(type) != null)
                        return image.get(type);
                }
            }
            // Second choice: the cover in the given type.
            if (this.cover != null && this.cover.get(type) != null)
                return this.cover.get(type);
            // The third choice needs images and image_orders both non-empty; this check is also
            // what keeps image_orders.get(0) below from failing.
            if (this.hasNotImage())
                return null;
            // The first ordered id may be missing from images, which yields null. For example,
            // id_product_attribute 0 skips the first choice, and a product with no cover of the
            // given type returns that type's entry for the first id in image_orders.
            HashMap<String, ImageCore.Image> first = this.images.get(this.image_orders.get(0));
            return first == null ? null : first.get(type);
        }

        /**
         * True when either images or image_orders is null or empty, since getProductImage's last
         * fallback needs both.
         */
        public boolean hasNotImage() {
            return this.images == null || this.images.size() == 0 || this.image_orders == null || this.image_orders.size() == 0;
        }

        /**
         * Counts ordered ids, not keys of images, so a single id in image_orders makes it single
         * even when images holds more.
         */
        public boolean isSingleImage() {
            return !this.hasNotImage() && this.image_orders.size() == 1;
        }

        /**
         * False for a null list and for an empty one.
         */
        public boolean hasQuantityDiscount() {
            return this.quantity_discounts != null && this.quantity_discounts.size() > 0;
        }

        /**
         * contains boxes the int and compares by equals, so 0 matches the product-level entry
         * described on liked.
         */
        public boolean isLiked(int id_product_attribute) {
            return this.liked != null && this.liked.contains(id_product_attribute);
        }

        /**
         * Creates the list on first use and skips an id already present, so each id appears once
         * and a single removal in removeLiked clears it.
         */
        public void addLiked(int id_product_attribute) {
            if (this.liked == null)
                this.liked = new ArrayList<>();
            if (!this.liked.contains(id_product_attribute))
                this.liked.add(id_product_attribute);
        }

        /**
         * Integer.valueOf selects List.remove(Object), which drops the matching id; a plain int
         * would select remove(int index) and remove by position, or throw past the end. Nothing
         * happens when the list or the id is absent.
         */
        public void removeLiked(int id_product_attribute) {
            if (this.liked != null)
                this.liked.remove(Integer.valueOf(id_product_attribute));
        }

        /**
         * The alerted methods follow the same rules as the liked ones, on their own list.
         */
        public boolean isAlerted(int id_product_attribute) {
            return this.alerted != null && this.alerted.contains(id_product_attribute);
        }

        public void addAlerted(int id_product_attribute) {
            if (this.alerted == null)
                this.alerted = new ArrayList<>();
            if (!this.alerted.contains(id_product_attribute))
                this.alerted.add(id_product_attribute);
        }

        /**
         * Integer.valueOf again makes this a removal by value, not by index.
         */
        public void removeAlerted(int id_product_attribute) {
            if (this.alerted != null)
                this.alerted.remove(Integer.valueOf(id_product_attribute));
        }
    }

    /**
     * A titled group of the product's features, shown by FeaturesActivity.
     */
    public class FeatureGroup {
        public String name = null;
        public ArrayList<Feature> features = null;
    }

    /**
     * value_type picks the value colours: 0 normal, 1 yes, 2 no.
     */
    public class Feature {
        public String name = null, value = null;
        public byte value_type = 0;
    }
}
