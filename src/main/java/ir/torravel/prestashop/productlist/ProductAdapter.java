/*
 * Shows a list of products as RecyclerView cards, either in a grid layout (view type 2) or in a
 * wide list layout (view type 1). A constructor reads the display settings from a layout object
 * and clamps its font sizes. onCreateViewHolder applies the per-type height, width, fonts and
 * configured sticker colours once per row view. onBindViewHolder then runs the bind helpers to
 * fill that view from one product. The product list, the wideMode flag flipped by toggleLayout and
 * the per-item quantity values are shared by all rows. Cart and product-page actions are passed on
 * to the CartAwareActivity.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.OfferCountdown;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;
import java.util.HashMap;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Each spacing is converted from dp to pixels once, when the class is loaded.
     */
    private static final int TINY_SPACING = ToolsCore.dpToPx(2);

    private static final int SMALL_SPACING = ToolsCore.dpToPx(1);

    private static final int MEDIUM_SPACING = ToolsCore.dpToPx(8);

    private static final int LARGE_SPACING = ToolsCore.dpToPx(16);

    /**
     * Half of the 16dp spacing, so 8dp in pixels; used as the corner radius of the colour swatch
     * drawables.
     */
    private static final int CORNER_RADIUS = LARGE_SPACING / 2;

    /**
     * Key into each product's cover map, read once at class load from the global configuration, so
     * the configuration must already be loaded before this adapter class is first used.
     */
    private static final String HOME_IMAGE_TYPE = G.getConfiguration().image_types.get("home");

    /**
     * The layout's own list object is kept rather than a copy, so clearProducts and addProducts
     * also change layout.products.
     */
    private ArrayList<ProductCore.ProductItem> products;

    private boolean specialOfferSlider;

    private boolean showButton;

    private boolean showQuantityBox;

    private boolean showStickers;

    private boolean clickable;

    /**
     * When true, empty grid labels stay INVISIBLE instead of GONE (see visibilityOf); only the
     * second constructor can set it.
     */
    private boolean aligned;

    private Typeface typeface;

    /**
     * Pixel width forced on every row view, applied only when fixedWidth is true.
     */
    private int itemWidth;

    /**
     * Line count for the product name; onCreateViewHolder applies it only in the grid layout and
     * only when it is above 1.
     */
    private int nameLines;

    private boolean gridNoImageMargin;

    private boolean gridStretchImage;

    /**
     * Row heights in pixels for the grid and wide layouts, set on the inflated view's layout
     * params.
     */
    private int gridHeight;

    private float gridNameSize;

    private float gridPriceSize;

    /**
     * A style value of 1 means bold; any other value means normal.
     */
    private byte gridNameStyle;

    private byte gridPriceStyle;

    private boolean listNoImageMargin;

    private boolean listStretchImage;

    private int listHeight;

    private float listNameSize;

    private float listPriceSize;

    private byte listNameStyle;

    private byte listPriceStyle;

    private boolean fixedWidth;

    /**
     * These four flags feed visibilityOf for the matching label when it has no text; the first
     * constructor leaves them all false.
     */
    private boolean packInfoHidden;

    private boolean priceHidden;

    private boolean oldPriceHidden;

    private boolean availabilityHidden;

    /**
     * Read by getItemViewType, bindButton, bindColors and visibilityOf; it is changed after
     * construction only by toggleLayout.
     */
    private boolean wideMode = false;

    /**
     * Receives add-to-cart and open-product requests; it also serves as the Context for font
     * loading, swatch views and image loading.
     */
    private CartAwareActivity listener;

    // type 1 selects the wide (list) layout
    public ProductAdapter(CartAwareActivity listener, LayoutCore.Layout layout, int w, int h, int type) {
        // In this constructor, w becomes the grid row height and h the wide row height; no fixed
        // width is set, and the hidden flags stay false.
        this.typeface = HomeLayoutBuilder.loadFont(listener);
        this.listener = listener;
        this.products = layout.products;
        this.aligned = false;
        this.clickable = layout.no_click == 0;
        this.specialOfferSlider = layout.product_slider_type.equals("special_offer");
        this.showButton = layout.product_display_button == 1;
        this.showQuantityBox = layout.product_display_button == 1 && layout.display_quantity_box == 1;
        this.wideMode = type == 1;
        this.fixedWidth = false;
        this.showStickers = layout.product_no_stickers == 0;
        this.nameLines = layout.name_lines;
        this.gridNoImageMargin = layout.grid_no_image_margin == 1;
        this.gridStretchImage = layout.grid_stretch_image == 1;
        this.gridHeight = w;

        this.gridNameSize = (float) layout.grid_font_size_name;
        // Each font size is clamped to 8..25 sp, and 0 is treated as unset: 0 becomes 14, which
        // passes both checks; 5 becomes 8, and 30 becomes 25.
        if (this.gridNameSize == 0) this.gridNameSize = 14;
        if (this.gridNameSize < 8) this.gridNameSize = 8;
        if (this.gridNameSize > 25) this.gridNameSize = 25;
        this.gridNameStyle = layout.grid_font_style_name;

        this.gridPriceSize = (float) layout.grid_font_size_price;
        if (this.gridPriceSize == 0) this.gridPriceSize = 14;
        if (this.gridPriceSize < 8) this.gridPriceSize = 8;
        if (this.gridPriceSize > 25) this.gridPriceSize = 25;
        this.gridPriceStyle = layout.grid_font_style_price;

        this.listNoImageMargin = layout.list_no_image_margin == 1;
        this.listStretchImage = layout.list_stretch_image == 1;
        this.listHeight = h;

        this.listNameSize = (float) layout.list_font_size_name;
        if (this.listNameSize == 0) this.listNameSize = 14;
        if (this.listNameSize < 8) this.listNameSize = 8;
        if (this.listNameSize > 25) this.listNameSize = 25;
        this.listNameStyle = layout.list_font_style_name;

        this.listPriceSize = (float) layout.list_font_size_price;
        if (this.listPriceSize == 0) this.listPriceSize = 14;
        if (this.listPriceSize < 8) this.listPriceSize = 8;
        if (this.listPriceSize > 25) this.listPriceSize = 25;
        this.listPriceStyle = layout.list_font_style_price;
    }

    /**
     * In this constructor, w is a fixed row width and h is used as both the grid and the wide row
     * height; aligned can be turned on here, and the four hidden flags are taken from the caller.
     */
    public ProductAdapter(CartAwareActivity listener, LayoutCore.Layout layout, int w, int h, boolean packInfoHidden, boolean priceHidden, boolean oldPriceHidden, boolean availabilityHidden) {
        this.typeface = HomeLayoutBuilder.loadFont(listener);
        this.listener = listener;
        this.products = layout.products;
        this.aligned = layout.aligned == 1;
        this.clickable = layout.no_click == 0;
        this.specialOfferSlider = layout.product_slider_type.equals("special_offer");
        this.showButton = layout.product_display_button == 1;
        this.showQuantityBox = layout.product_display_button == 1 && layout.display_quantity_box == 1;
        this.fixedWidth = true;
        this.availabilityHidden = availabilityHidden;
        this.oldPriceHidden = oldPriceHidden;
        this.packInfoHidden = packInfoHidden;
        this.priceHidden = priceHidden;
        this.showStickers = layout.product_no_stickers == 0;
        this.itemWidth = w;
        this.nameLines = layout.name_lines;
        this.gridNoImageMargin = layout.grid_no_image_margin == 1;
        this.gridStretchImage = layout.grid_stretch_image == 1;
        this.gridHeight = h;

        this.gridNameSize = (float) layout.grid_font_size_name;
        if (this.gridNameSize == 0) this.gridNameSize = 14;
        if (this.gridNameSize < 8) this.gridNameSize = 8;
        if (this.gridNameSize > 25) this.gridNameSize = 25;
        this.gridNameStyle = layout.grid_font_style_name;

        this.gridPriceSize = (float) layout.grid_font_size_price;
        if (this.gridPriceSize == 0) this.gridPriceSize = 14;
        if (this.gridPriceSize < 8) this.gridPriceSize = 8;
        if (this.gridPriceSize > 25) this.gridPriceSize = 25;
        this.gridPriceStyle = layout.grid_font_style_price;

        this.listNoImageMargin = layout.grid_no_image_margin == 1;
        this.listStretchImage = layout.grid_stretch_image == 1;
        this.listHeight = h;

        this.listNameSize = (float) layout.list_font_size_name;
        if (this.listNameSize == 0) this.listNameSize = 14;
        if (this.listNameSize < 8) this.listNameSize = 8;
        if (this.listNameSize > 25) this.listNameSize = 25;
        this.listNameStyle = layout.list_font_style_name;

        this.listPriceSize = (float) layout.list_font_size_price;
        if (this.listPriceSize == 0) this.listPriceSize = 14;
        if (this.listPriceSize < 8) this.listPriceSize = 8;
        if (this.listPriceSize > 25) this.listPriceSize = 25;
        this.listPriceStyle = layout.list_font_style_price;
    }

    /**
     * Empties the shared list and redraws every row.
     */
    public void clearProducts() {
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the shared list and redraws all rows instead of notifying only the inserted
     * range.
     */
    public void addProducts(ArrayList<ProductCore.ProductItem> products) {
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    // Returns the new view type: 1 for the wide layout, 2 for the grid layout
    public int toggleLayout() {
        // Only the flag changes here; rows that are already bound keep their old layout until the
        // adapter is refreshed, since no notify call is made.
        this.wideMode = !wideMode;
        return wideMode ? 1 : 2;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Stays 0 for the wide layout, so the name line count is applied only to grid rows.
        int lineCount = 0;

        boolean stretchImage = false;

        View itemView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View type 2 is the grid card; any other value inflates the wide card.
        if (viewType == 2) {
            itemView = inflater.inflate(R.layout.product_item, parent, false);
            itemView.getLayoutParams().height = gridHeight;
            stretchImage = gridStretchImage;
            lineCount = nameLines;
        } else {
            itemView = inflater.inflate(R.layout.product_item_wide, parent, false);
            itemView.getLayoutParams().height = listHeight;
            stretchImage = listStretchImage;
        }

        // Set after the height so that both the grid and the wide rows get the fixed width.
        if (fixedWidth) {
            itemView.getLayoutParams().width = itemWidth;
        }

        final ProductViewHolder holder = new ProductViewHolder(itemView);

        // Stretching uses FIT_CENTER, which scales the image up or down to fill the view while
        // keeping its aspect ratio; otherwise CENTER_INSIDE only ever shrinks the image.
        holder.imageView.setScaleType(stretchImage ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);

        // When the no-image-margin setting is on, the image keeps a thin 1dp side margin (see
        // applyMargins).
        if (viewType == 2 ? gridNoImageMargin : listNoImageMargin) applyMargins(holder);

        if (lineCount > 1) {
            holder.nameLabel.setLines(lineCount);
        }

        // Font size and weight are set here per view type, not per item, because they depend only
        // on the layout settings.
        if (viewType == 2) {
            holder.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridNameSize);
            if (gridNameStyle == 1) {
                holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
            } else {
                holder.nameLabel.setTypeface(typeface, Typeface.NORMAL);
            }
            holder.priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridPriceSize);
            if (gridPriceStyle != 1) {
                holder.priceLabel.setTypeface(typeface, Typeface.NORMAL);
            } else {
                holder.priceLabel.setTypeface(typeface, Typeface.BOLD);
            }
        } else {
            holder.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, listNameSize);
            if (listNameStyle == 1) {
                holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
            } else {
                holder.nameLabel.setTypeface(typeface, Typeface.NORMAL);
            }
            holder.priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, listPriceSize);
            if (listPriceStyle != 1) {
                holder.priceLabel.setTypeface(typeface, Typeface.NORMAL);
            } else {
                holder.priceLabel.setTypeface(typeface, Typeface.BOLD);
            }
        }

        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);

        HomeLayoutBuilder.applyDefaultTextColor(holder.packLabel);

        // Sticker and price colours come from the global configuration and do not depend on the
        // item, so they are applied once per row view rather than on every bind.
        holder.newLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.new_bg));

        holder.newLabel.setTextColor(fromHtml(G.getConfiguration().colors.new_fg));

        holder.onlineOnlyLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.online_only_bg));

        holder.onlineOnlyLabel.setTextColor(fromHtml(G.getConfiguration().colors.online_only_fg));

        holder.priceLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));

        holder.priceLabel.setTextColor(fromHtml(G.getConfiguration().colors.price_fg));

        holder.oldPriceLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.old_price_bg));

        holder.oldPriceLabel.setTextColor(fromHtml(G.getConfiguration().colors.old_price_fg));

        // The old price is drawn struck through, and the existing paint flags are kept by OR-ing
        // the new flag in.
        holder.oldPriceLabel.setPaintFlags(holder.oldPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        holder.onSaleLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.on_sale_bg));

        holder.onSaleLabel.setTextColor(fromHtml(G.getConfiguration().colors.on_sale_fg));

        holder.reductionLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.reduction_bg));

        holder.reductionLabel.setTextColor(fromHtml(G.getConfiguration().colors.reduction_fg));

        // findViewById returns null when the inflated layout has no countdown label, so the
        // countdown colours are skipped for that layout.
        if (holder.countDownLabel != null) {
            holder.countDownLabel.setBackgroundColor(fromHtml(G.getConfiguration().colors.special_offer_bg));
            holder.countDownLabel.setTextColor(fromHtml(G.getConfiguration().colors.special_offer_fg));
        }

        holder.productButton.setPadding(
                TINY_SPACING,
                MEDIUM_SPACING,
                TINY_SPACING,
                MEDIUM_SPACING
        );

        return holder;
    }

    // Empty labels keep their space only in aligned grid mode, so items line up
    private int visibilityOf(boolean hidden) {
        // Worked cases: a hidden label is GONE; an empty label in an aligned grid row is
        // INVISIBLE, so it keeps its space and the rows line up; an empty label in a wide row, or
        // in a grid that is not aligned, is GONE.
        if (hidden) return View.GONE;
        if (!aligned) return View.GONE;
        if (wideMode) return View.GONE;
        return View.INVISIBLE;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {

        // Each bind helper resets every view it touches on both branches, because row views are
        // recycled and would otherwise show the previous item's state.
        final ProductCore.ProductItem item = products.get(position);

        bindLabels(holder, item);

        bindCountDown(holder, item);

        bindButton(holder, item);

        bindImage(holder, item);

        bindSeparator(holder, item);

        bindColors(holder, item);

        bindQuantityBox(holder, item);

        // Set only when clickable; the listener captures this item's id, attribute id and name.
        if (clickable)
            holder.cardView.setOnClickListener(view -> openProduct(item.id_product, item.id_product_attribute, item.name));
    }

    private void bindImage(ProductViewHolder holder, ProductCore.ProductItem item) {
        // An image is shown only when the cover map has an entry under the configured home type; a
        // missing map, a missing key or a null entry leaves the view INVISIBLE, so it keeps its
        // space.
        if (item.cover != null && item.cover.containsKey(HOME_IMAGE_TYPE)) {
            ImageCore.Image cover = item.cover.get(HOME_IMAGE_TYPE);
            if (cover == null) {
                holder.imageView.setVisibility(View.INVISIBLE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                // The placeholder drawable is shown while the cover URL loads.
                ImageLoader.loadImageWithPlaceholder(listener, cover.url, holder.imageView, R.drawable.placeholder);
            }
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // These values must match the branches in onCreateViewHolder: 1 is the wide layout and 2
        // is the grid layout.
        if (wideMode) return 1;
        return 2;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Caches the child views of one row. Any lookup can be null if the inflated layout lacks that
     * id, which is why countDownLabel, separator and colorsScroll are null-checked before use.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView onlineOnlyLabel;

        TextView countDownLabel;

        TextView nameLabel;

        TextView newLabel;

        TextView priceLabel;

        TextView packLabel;

        TextView oldPriceLabel;

        TextView onSaleLabel;

        TextView reductionLabel;

        TextView quantityValue;

        TextView availabilityLabel;

        TextView colorsInfo;

        CustomButton productButton;

        CustomButton quantityMinus;

        CustomButton quantityPlus;

        ImageView imageView;

        CardView cardView;

        HorizontalScrollView colorsScroll;

        LinearLayout colorsContainer;

        View separator;

        View quantityBox;

        /**
         * The timer running on countDownLabel for the item currently bound; it is replaced on
         * every bind.
         */
        OfferCountdown countDown = null;

        ProductViewHolder(View itemView) {
            super(itemView);
            countDownLabel = itemView.findViewById(R.id.productItemLabelCountDown);
            newLabel = itemView.findViewById(R.id.productItemLabelIsNew);
            onlineOnlyLabel = itemView.findViewById(R.id.productItemLabelOnlineOnly);
            onSaleLabel = itemView.findViewById(R.id.productItemLabelOnSaleOrReducedPrice);
            reductionLabel = itemView.findViewById(R.id.productItemLabelReductionDisplay);
            packLabel = itemView.findViewById(R.id.productItemLabelPackQuantity);
            nameLabel = itemView.findViewById(R.id.productItemLabelName);
            availabilityLabel = itemView.findViewById(R.id.productItemLabelAvailabilityDisplay);
            priceLabel = itemView.findViewById(R.id.productItemLabelPriceDisplay);
            oldPriceLabel = itemView.findViewById(R.id.productItemLabelOldPriceDisplay);
            quantityValue = itemView.findViewById(R.id.productItemQuantityValue);
            colorsInfo = itemView.findViewById(R.id.productItemColorsInfo);

            productButton = itemView.findViewById(R.id.productItemButton);
            quantityMinus = itemView.findViewById(R.id.productItemQuantityMinus);
            quantityPlus = itemView.findViewById(R.id.productItemQuantityPlus);

            imageView = itemView.findViewById(R.id.productItemImageView);
            cardView = itemView.findViewById(R.id.productItemCardView);
            colorsScroll = itemView.findViewById(R.id.productItemColorsContainer);
            colorsContainer = itemView.findViewById(R.id.productItemColorsInnerContainer);
            separator = itemView.findViewById(R.id.productItemSeparator);
            quantityBox = itemView.findViewById(R.id.productItemQuantityBox);
        }
    }

    /**
     * Used when the quantity box is off, so no quantity is sent with the request.
     */
    private void addToCart(int productId) {
        listener.addToCart(productId);
    }

    private void bindCountDown(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        if (holder.countDownLabel == null) return;

        // The previous item's timer is stopped first, so it does not keep writing into a recycled
        // label.
        if (holder.countDown != null) holder.countDown.stop();

        // The countdown shows only in a special-offer slider, and only when the item's specific
        // price reports an active countdown; it runs until specific_price.getTo().
        if (specialOfferSlider
                && item.specific_price != null
                && item.specific_price.hasActiveCountDown()) {
            holder.countDown = new OfferCountdown(holder.countDownLabel, item.specific_price.getTo());
            holder.countDownLabel.setVisibility(View.VISIBLE);
        } else {
            holder.countDownLabel.setVisibility(View.GONE);
        }
    }

    private void bindLabels(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        holder.nameLabel.setText(item.name);

        // When pack info is empty, visibilityOf decides between GONE and INVISIBLE; when it is
        // present, the label is always shown.
        if (isNullOrEmpty(item.pack_info)) {
            holder.packLabel.setVisibility(visibilityOf(packInfoHidden));
        } else {
            holder.packLabel.setText(item.pack_info);
            holder.packLabel.setVisibility(View.VISIBLE);
        }

        if (isNullOrEmpty(item.availability_display)) {
            holder.availabilityLabel.setVisibility(visibilityOf(availabilityHidden));
        } else {
            holder.availabilityLabel.setText(item.availability_display);
            // The status string picks the colour pair: in uses the success colours, out uses
            // danger, other uses warning and oos uses prebuy.
            switch (item.availability_status) {
                case "in":
                    holder.availabilityLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.success_bg));
                    holder.availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    holder.availabilityLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.danger_bg));
                    holder.availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "other":
                    holder.availabilityLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.warning_bg));
                    holder.availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.warning_fg));
                    break;
                case "oos":
                    holder.availabilityLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.prebuy_bg));
                    holder.availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
            }
            holder.availabilityLabel.setVisibility(View.VISIBLE);
        }

        // Stickers need showStickers, the item flag set to 1 and a non-empty label text; if any of
        // these is missing, the sticker is GONE.
        if (showStickers && item.is_new == 1 && !isNullOrEmpty(item.new_label)) {
            holder.newLabel.setText(item.new_label);
            holder.newLabel.setVisibility(View.VISIBLE);
        } else {
            holder.newLabel.setVisibility(View.GONE);
        }

        if (showStickers && item.online_only == 1 && !isNullOrEmpty(item.online_only_label)) {
            holder.onlineOnlyLabel.setText(item.online_only_label);
            holder.onlineOnlyLabel.setVisibility(View.VISIBLE);
        } else {
            holder.onlineOnlyLabel.setVisibility(View.GONE);
        }

        // Prices and sale stickers are filled only when the item allows its price to be shown;
        // otherwise the sale stickers are hidden and both price labels fall back to visibilityOf.
        if (item.can_display_price == 1) {
            if (isNullOrEmpty(item.price_display)) {
                holder.priceLabel.setVisibility(visibilityOf(priceHidden));
            } else {
                holder.priceLabel.setText(item.price_display);
                holder.priceLabel.setVisibility(View.VISIBLE);
            }
            if (isNullOrEmpty(item.old_price_display)) {
                holder.oldPriceLabel.setVisibility(visibilityOf(oldPriceHidden));
            } else {
                holder.oldPriceLabel.setText(item.old_price_display);
                holder.oldPriceLabel.setVisibility(View.VISIBLE);
            }

            // The on-sale label takes priority; the reduced-price label is shown in the same view
            // only when the item is not on sale or has no on-sale text.
            if (showStickers && item.on_sale == 1 && !isNullOrEmpty(item.on_sale_label)) {
                holder.onSaleLabel.setText(item.on_sale_label);
                holder.onSaleLabel.setVisibility(View.VISIBLE);
            } else if (showStickers && !isNullOrEmpty(item.reduced_price_label)) {
                holder.onSaleLabel.setText(item.reduced_price_label);
                holder.onSaleLabel.setVisibility(View.VISIBLE);
            } else {
                holder.onSaleLabel.setVisibility(View.GONE);
            }

            if (showStickers && !isNullOrEmpty(item.reduction_display)) {
                holder.reductionLabel.setText(item.reduction_display);
                holder.reductionLabel.setVisibility(View.VISIBLE);
            } else {
                holder.reductionLabel.setVisibility(View.GONE);
            }
        } else {
            holder.onSaleLabel.setVisibility(View.GONE);
            holder.reductionLabel.setVisibility(View.GONE);
            holder.priceLabel.setVisibility(visibilityOf(priceHidden));
            holder.oldPriceLabel.setVisibility(visibilityOf(oldPriceHidden));
        }
    }

    private void bindButton(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        if (!showButton) {
            holder.productButton.setVisibility(View.GONE);
            return;
        }

        String color = null;

        // item.button must be non-null. Any other value gets the disabled button colours and no
        // click action, so a recycled row keeps nothing of its last item.
        switch (item.button) {
            case "add_to_cart":
                color = G.getConfiguration().colors.add_to_cart_bg;
                holder.productButton.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                if (showQuantityBox) {
                    // With the quantity box shown, the row position is read when the button is
                    // clicked, so the quantity stored for the item now in that row is sent.
                    holder.productButton.setOnClickListener(view -> addToCart(item.id_product, holder.getAdapterPosition()));
                } else {
                    holder.productButton.setOnClickListener(view -> addToCart(item.id_product));
                }
                break;
            case "customize":
                color = G.getConfiguration().colors.customize_button_bg;
                holder.productButton.setTextColor(fromHtml(G.getConfiguration().colors.customize_button_fg));
                holder.productButton.setOnClickListener(view -> openProduct(item.id_product, item.id_product_attribute, item.name));
                break;
            case "more":
                color = G.getConfiguration().colors.more_button_bg;
                holder.productButton.setTextColor(fromHtml(G.getConfiguration().colors.more_button_fg));
                holder.productButton.setOnClickListener(view -> openProduct(item.id_product, item.id_product_attribute, item.name));
                break;
            default:
                color = G.getConfiguration().colors.default_button_disabled_bg;
                holder.productButton.setTextColor(fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
                holder.productButton.setOnClickListener(null);
                break;
        }

        holder.productButton.setText(item.button_label);

        if (color != null) {
            // Wide rows get the configured background drawable; grid rows get a flat colour fill.
            if (wideMode) {
                holder.productButton.setBackground(HomeLayoutBuilder.createBackground(color));
            } else {
                holder.productButton.setBackgroundColor(fromHtml(color));
            }
        }

        holder.productButton.setVisibility(View.VISIBLE);
    }

    private void bindSeparator(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        if (holder.separator == null) return;

        // There is no price when the item may not show a price, or when both the price and
        // old-price strings are empty.
        boolean noPrice = item.can_display_price == 0
                || (isNullOrEmpty(item.price_display)
                && isNullOrEmpty(item.old_price_display));

        // The separator is hidden only when all three are missing: availability text, the button
        // and a price. For example, with no button, empty availability and can_display_price 0, it
        // is GONE.
        boolean noAvailability = isNullOrEmpty(item.availability_display) && !showButton && noPrice;

        if (noAvailability) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    private void applyMargins(@NonNull ProductViewHolder holder) {
        // The cast assumes the image view sits inside a ConstraintLayout. The 1dp margin is set as
        // start/end margins and also as left/right margins.
        ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams) holder.imageView.getLayoutParams();
        layout.setMarginStart(SMALL_SPACING);
        layout.setMarginEnd(SMALL_SPACING);
        layout.setMargins(SMALL_SPACING, 0, SMALL_SPACING, 0);
    }

    private void openProduct(int id, int attributeId, String name) {
        listener.openProductPage(id, attributeId, name);
    }

    /**
     * quantity_box_value is raised to at least minimal_quantity; for example, a stored 0 with a
     * minimum of 3 gives 3.
     */
    private int getQuantity(ProductCore.ProductItem item) {

        int quantity = item.quantity_box_value;

        return (quantity < item.minimal_quantity) ? item.minimal_quantity : quantity;
    }

    /**
     * The new value is stored on the item itself, so it survives row recycling, and
     * onBindViewHolder shows it again through getQuantity.
     */
    private void incrementQuantity(int pos, TextView quantityValue) {

        ProductCore.ProductItem item = products.get(pos);

        int result = getQuantity(item) + 1;

        // A maximum of 0 or less means no upper cap; for example, a value of 5 with a maximum of 5
        // becomes 6 and is capped back to 5.
        if (item.maximum_quantity > 0 && result > item.maximum_quantity) result = item.maximum_quantity;

        item.quantity_box_value = result;

        quantityValue.setText(ToolsCore.displayDigits(String.valueOf(result)));
    }

    private void decrementQuantity(int pos, TextView quantityValue) {

        ProductCore.ProductItem item = products.get(pos);

        int result = getQuantity(item) - 1;

        // The value never drops below minimal_quantity; for example, 3 with a minimum of 3 becomes
        // 2 and is raised back to 3.
        if (result < item.minimal_quantity) result = item.minimal_quantity;

        item.quantity_box_value = result;

        quantityValue.setText(ToolsCore.displayDigits(String.valueOf(result)));
    }

    private void bindQuantityBox(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        if (!showQuantityBox) {
            holder.quantityBox.setVisibility(View.GONE);
            return;
        }

        // The plus and minus buttons work only for add-to-cart items; for other items they are
        // disabled, but the current quantity is still shown.
        if (item.button.equals("add_to_cart")) {
            // Both buttons resolve the row position when clicked, so they edit the item bound at
            // that moment rather than the one captured at bind time.
            holder.quantityMinus.setOnClickListener(view -> decrementQuantity(holder.getAdapterPosition(), holder.quantityValue));
            holder.quantityPlus.setOnClickListener(view -> incrementQuantity(holder.getAdapterPosition(), holder.quantityValue));
            holder.quantityMinus.setEnabled(true);
            holder.quantityPlus.setEnabled(true);
        } else {
            holder.quantityMinus.setEnabled(false);
            holder.quantityPlus.setEnabled(false);
        }

        holder.quantityValue.setText(ToolsCore.displayDigits(String.valueOf(getQuantity(item))));

        holder.quantityBox.setVisibility(View.VISIBLE);
    }

    private void addToCart(final int productId, final int position) {

        // The quantity is read from the stored box value, raised to the item's minimum, and sent
        // as the qty extra parameter.
        final int product_quantity = getQuantity(products.get(position));

        HashMap<String, String> extra_parameters = new HashMap<>();

        extra_parameters.put("qty", String.valueOf(product_quantity));

        listener.addToCartWithOptions(productId, 0, extra_parameters, null);
    }

    private void bindColors(@NonNull ProductViewHolder holder, ProductCore.ProductItem item) {

        final int size = LARGE_SPACING;

        // Colour swatches are built only in wide mode and only when the layout has the colours
        // scroll view.
        if (!wideMode || holder.colorsScroll == null) return;

        // Swatches left from the recycled row's previous item are removed before new ones are
        // added.
        holder.colorsContainer.removeAllViews();

        if (item.colors == null || item.colors.size() == 0) {
            holder.colorsScroll.setVisibility(View.GONE);
            holder.colorsInfo.setVisibility(View.GONE);
            return;
        }

        // One 16dp-square LayoutParams object, with an 8dp end margin, is shared by every swatch
        // in this row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

        params.setMarginEnd(MEDIUM_SPACING);

        for (ProductCore.ProductColor color : item.colors) {

            ImageView imageView = new ImageView(listener);

            holder.colorsContainer.addView(imageView);

            imageView.setLayoutParams(params);

            // Each swatch is an oval filled with the colour's value and outlined with a 1dp dark
            // grey stroke.
            GradientDrawable pointDrawable = new GradientDrawable();
            pointDrawable.setShape(GradientDrawable.OVAL);
            pointDrawable.setCornerRadius(CORNER_RADIUS);
            pointDrawable.setStroke(SMALL_SPACING, Color.DKGRAY);
            pointDrawable.setColor(fromHtml(color.color));
            imageView.setBackground(pointDrawable);

            // When a pattern image exists, it is loaded into the same view as a round image with a
            // light grey border, on top of the colour background.
            if (!isNullOrEmpty(color.pattern)) {
                RoundedTransformationBuilder options = new RoundedTransformationBuilder();
                options.borderColor(Color.LTGRAY);
                options.cornerRadiusDp((float) SMALL_SPACING);
                options.borderWidthDp(MEDIUM_SPACING);
                options.oval(true);
                ImageLoader.loadImageWithOptions(listener, color.pattern, imageView, options.build());
            }
        }

        // The info text is shown only when it is non-empty, while the swatch strip is shown
        // whenever the item has at least one colour.
        if (isNullOrEmpty(item.colors_info)) {
            holder.colorsInfo.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(holder.colorsInfo, item.colors_info);
            holder.colorsInfo.setVisibility(View.VISIBLE);
        }

        holder.colorsScroll.setVisibility(View.VISIBLE);
    }
}
