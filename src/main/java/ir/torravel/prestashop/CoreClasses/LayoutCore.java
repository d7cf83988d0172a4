/*
 * Declares plain data holders that describe home-screen blocks, banners, slides, side-menu entries
 * and a floating action button, along with constant sets used to interpret their string, int and
 * byte fields. Layout is one flat record that carries the fields for every kind of block, and
 * banner and slide groups hang off it as BannerGroup and SlideGroup. Banners are ImageBase items,
 * whose openLink hands the item's url, name and two flags to ToolsCore.openLink.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;

import ir.torravel.prestashop.Modules.ProductVideoCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class LayoutCore {
    
    /**
     * The constant holders can declare static fields inside non-static inner classes only because
     * each value is a compile-time constant.
     */
    public class LayoutTypes {
        public static final String CATEGORY_SLIDER = "category_slider";
        public static final String BANNER_GROUP = "banner";
        public static final String PRODUCT_SLIDER = "slider";
        public static final String MANUFACTURER_SLIDER = "manufacturer_slider";
        public static final String IMAGE_SLIDER = "slide";
    }

    public class CategorySliderTypes {
        public static final int BUTTON = 0;
        public static final int SLIDER_SMALL = 1;
        public static final int SLIDER_LARGE = 2;
        public static final int SLIDER_RIBBON = 3;
    }

    public class ProductSliderTypes {
        /**
         * CATEGORY is the empty string, so it matches an empty product_slider_type but not the
         * null default in Layout.
         */
        public static final String CATEGORY = "";
        public static final String NEWS = "news";
        public static final String SPECIAL_OFFER = "special_offer";
        public static final String SPECIALS = "specials";
        public static final String BEST_SELLERS = "best_sellers";
    }

    /**
     * Kept as ints to match the int scale_type field in ImageBase.
     */
    public class ImageScaleTypes {
        public static final int FIT_CENTER = 0;
        public static final int CENTER_CROP = 1;
        public static final int FIT_XY = 2;
    }

    /**
     * The byte values match Layout.name_position, so the field's default of 0 is the same as
     * BOTTOM.
     */
    public class NamePositions {
        public static final byte BOTTOM = 0;
        public static final byte TOP = 1;
    }

    /**
     * Every numeric field defaults to 0 and every object field to null, including the fields with
     * no initializer (type, the four font-style bytes and videos). A value the source never sets
     * therefore stays at 0 or null, and the holder has to cope with that.
     */
    public class Layout {
        public String layout_type = null;
        public ArrayList<CategoryCore.Category> categories = null;
        public ArrayList<ManufacturerCore.Manufacturer> manufacturers = null;
        public String name = null;
        public String product_more_bg = null;
        public String product_more_fg = null;
        public String product_more_text = null;
        public int id_category = 0;
        public String product_slider_type = null;
        public ArrayList<ProductCore.ProductItem> products = null;
        public byte product_display_button = 0;
        public byte product_display_more = 0;
        public byte product_no_stickers = 0;
        /**
         * With no initializer this is 0, which equals CategorySliderTypes.BUTTON.
         */
        public int type;
        public byte display_name = 0;
        public byte name_position = 0;
        /**
         * Counts and heights come in three device variants: mobile, tablet and phablet. The same
         * pattern repeats below for the product grid, list and slider.
         */
        public int items_in_mobile = 0;
        public int items_in_tablet = 0;
        public int items_in_phablet = 0;
        public byte item_size = 0;
        public int height_in_mobile = 0;
        public int height_in_tablet = 0;
        public int height_in_phablet = 0;
        public String color_bg = null;
        public String color_fg = null;
        public float grid_font_size_name = 0;
        public float grid_font_size_price = 0;
        public float list_font_size_name = 0;
        public float list_font_size_price = 0;
        public byte grid_font_style_name;
        public byte grid_font_style_price;
        public byte list_font_style_name;
        public byte list_font_style_price;
        public ArrayList<ProductVideoCore.Video> videos;
        public BannerGroup banner_group = null;
        public SlideGroup slide_group = null;
        public byte corner_radius = 0;
        public byte padding = 0;
        public String border_color = null;
        public byte no_header = 0;
        public byte no_click = 0;


        public byte display_quantity_box = 0;
        public byte stretch_image = 0;
        public byte grid_stretch_image = 0;
        public byte list_stretch_image = 0;
        public byte grid_no_image_margin = 0;
        public byte list_no_image_margin = 0;
        /**
         * The grid, list and slider variants are stored separately, so one Layout can carry
         * different sizes for each product presentation.
         */
        public int product_grid_items_in_mobile = 0;
        public int product_grid_items_in_tablet = 0;
        public int product_grid_items_in_phablet = 0;
        public int product_list_items_in_mobile = 0;
        public int product_list_items_in_tablet = 0;
        public int product_list_items_in_phablet = 0;
        public int product_grid_height_in_mobile = 0;
        public int product_grid_height_in_tablet = 0;
        public int product_grid_height_in_phablet = 0;
        public int product_list_height_in_mobile = 0;
        public int product_list_height_in_tablet = 0;
        public int product_list_height_in_phablet = 0;
        public byte name_lines = 0;
        public byte aligned = 0;
        public int product_slider_items_in_mobile = 0;
        public int product_slider_items_in_tablet = 0;
        public int product_slider_items_in_phablet = 0;

        public int product_slider_height_in_mobile = 0;
        public int product_slider_height_in_tablet = 0;
        public int product_slider_height_in_phablet = 0;
    }

    public class ImageBase {

        /**
         * The Actions constants are ints, so the cast is needed to fit the byte field. In openLink
         * the byte is widened back to int for the comparison.
         */
        public byte action = (byte) Actions.NOTHING;
        public int id_object = 0;
        public String name = null;
        public String url = null;
        public String tag = null;
        public ImageCore.Image image = null;
        public int corner_radius;
        public int scale_type;
        public String color_bg;
        /**
         * This is private and read only by openLink, where 1 counts as true and any other value as
         * false.
         */
        private byte customer_centric = 0;

        /**
         * The second argument is 1 only when action equals URL_APP. For example, action 4
         * (URL_BROWSER) passes 0, and so does any other value. The last argument is the
         * customer_centric == 1 test.
         */
        public void openLink(android.app.Activity activity) {
            ToolsCore.openLink(activity, this.url, this.action == Actions.URL_APP ? 1:0, this.name, customer_centric == 1);
        }

        /**
         * These values run from 0 to 9, so each fits in the byte action field.
         */
        public class Actions {
            public static final int NOTHING = 0;
            public static final int CATEGORY = 1;
            public static final int PRODUCT = 2;
            public static final int URL_APP = 3;
            public static final int URL_BROWSER = 4;
            public static final int MANUFACTURER = 5;
            public static final int SPECIAL_PRODUCTS = 6;
            public static final int BEST_SELLER_PRODUCTS = 7;
            public static final int NEW_PRODUCTS = 8;
            public static final int TAG = 9;
        }
    }

    /**
     * Inherits name and the four paddings from FrameBase, and adds slide images with per-device
     * heights.
     */
    public class SlideGroup extends FrameBase {
        public ArrayList<ImageBase> slides = null;
        public int height_in_mobile;
        public int height_in_tablet;
        public int height_in_phablet;
        public int show_indicator = 0;
        public int show_indicator_background = 0;
    }

    /**
     * Inherits name and paddings from FrameBase and lays out banners with horizontal and vertical
     * spacing between them.
     */
    public class BannerGroup extends FrameBase {

        public ArrayList<Banner> banners = null;
        public int horizontal_spacing;
        public int vertical_spacing;

        public class BannerCell {
            public int widthInPercent;
            public int height;
        }
    }

    /**
     * Because Banner extends ImageBase, each banner carries its own action, url, image and
     * openLink, plus per-device width and height.
     */
    public class Banner extends ImageBase {
        public int width_in_mobile;
        public int width_in_tablet;
        public int width_in_phablet;
        public int height_in_mobile;
        public int height_in_tablet;
        public int height_in_phablet;
    }


    /**
     * Shared by SlideGroup and BannerGroup, so both kinds of group have the same name and padding
     * fields.
     */
    public class FrameBase {
        public String name = null;
        public int padding_start = 0;
        public int padding_end = 0;
        public int padding_top = 0;
        public int padding_bottom = 0;
    }

    /**
     * Unlike ImageBase, the action here is a String compared against Menu.Actions. Here
     * customer_centric is a public byte rather than a private field.
     */
    public class Menu {

        /**
         * Three of these strings (url_app, url_browser, url_share) also appear in Fab.Actions with
         * the same values.
         */
        public class Actions {
            public static final String URL_APP = "url_app";
            public static final String URL_BROWSER = "url_browser";
            public static final String URL_SHARE = "url_share";
            public static final String PREDEFINED = "predefined";
            public static final String CONTENT = "content";
        }

        public class PredefinedKeys {
            public static final String CONTACT = "contact";
            public static final String WISH_LIST = "wishlist";
            public static final String SHARE_APPLICATION = "share_application";
            public static final String VERSION = "version";
            public static final String ALERTS = "alerts";
            public static final String NEW_PRODUCTS = "new_products";
            public static final String BEST_SELLER_PRODUCTS = "best_seller_products";
            public static final String SPECIAL_PRODUCTS = "special_products";
            public static final String CAFEBAZAAR_REVIEW = "cafebazaar_review";
            public static final String LANGUAGE = "language";
            public static final String CURRENCY = "currency";
            public static final String CATEGORIES = "categories";
            public static final String ORDERS = "orders";
            public static final String CART = "cart";
            public static final String ACCOUNT = "account";
        }

        public ImageCore.Image image = null;
        public String action = null;
        public String predefined_key = null;
        public String link = null;

        public String name = null;
        public String share_subject = null;
        public String share_body = null;

        public String content = null;
        public String color_fg = null;
        public String color_bg = null;
        public byte separator = 0;
        public byte bold = 0;
        public byte customer_centric = 0;

    }

    /**
     * Has the same image, link, share and color fields as Menu, but a smaller action set and an
     * int size that defaults to 0.
     */
    public class Fab {

        public class Actions {
            public static final String URL_APP = "url_app";
            public static final String URL_BROWSER = "url_browser";
            public static final String URL_SHARE = "url_share";
            public static final String CALL = "call";
            public static final String CONTACT = "contact";
        }

        public ImageCore.Image image = null;
        public String action = null;
        public String icon = null;
        public String link = null;

        public String name = null;
        public String share_subject = null;
        public String share_body = null;

        public String content = null;
        public String color_fg = null;
        public String color_bg = null;
        public int size = 0;
        public byte customer_centric = 0;
    }
}
