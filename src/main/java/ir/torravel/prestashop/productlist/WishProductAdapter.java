/*
 * Binds the customer's wished products into cards and routes their actions back to
 * WishProductsActivity: cart additions, product pages and removal confirmations. Each bind sets
 * the name, price, availability, image and action button, and resets visibility and listeners
 * every time because holders are recycled. The button's colours and visibility depend on the
 * item's button kind and on the shop configuration read from G. The font is loaded once and shared
 * by all holders.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

/**
 * The wished products (WishProductsActivity). A card opens its product page; its button adds it to
 * the cart or opens the page (as the product list does); the remove button asks the activity to
 * take it off the wish list.
 */
public class WishProductAdapter extends RecyclerView.Adapter<WishProductAdapter.WishViewHolder> {
    /**
     * Typed as WishProductsActivity because the cards call its addToCartWithOptions,
     * openProductPage and confirmRemove.
     */
    private final WishProductsActivity activity;
    private final ArrayList<ProductCore.ProductItem> products;
    private final Typeface typeface;

    public WishProductAdapter(WishProductsActivity activity, ArrayList<ProductCore.ProductItem> products) {
        this.activity = activity;
        this.products = products;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    /**
     * Uses the cover of the "home" image type. Any missing link in the chain (no image types, no
     * home type, no cover map, no entry or an empty URL) sets the placeholder drawable directly.
     */
    private void bindImage(WishViewHolder holder, ProductCore.ProductItem item) {
        String type = G.getConfiguration().image_types == null ? null : G.getConfiguration().image_types.get("home");
        ImageCore.Image cover = item.cover == null || type == null ? null : item.cover.get(type);
        if (cover == null || ToolsCore.isNullOrEmpty(cover.url))
            holder.imageView.setImageResource(R.drawable.placeholder);
        else
            ImageLoader.loadImageWithPlaceholder(activity, cover.url, holder.imageView, R.drawable.placeholder);
    }

    private void bindButton(WishViewHolder holder, ProductCore.ProductItem item) {
        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        // Hidden when the item has no button or catalog_mode is 1; visibility is set on every bind
        // because a recycled holder may still show the button of its last row.
        if (item.button == null || G.getConfiguration().catalog_mode == 1) {
            holder.productButton.setVisibility(View.GONE);
            return;
        }
        String bg, fg;
        // item.button is known to be non-null here. "add_to_cart" adds from the list; every other
        // kind opens the product page.
        if (item.button.equals("add_to_cart")) {
            bg = colors.add_to_cart_bg;
            fg = colors.add_to_cart_fg;
            holder.productButton.setOnClickListener(view ->
                    activity.addToCartWithOptions(item.id_product, item.id_product_attribute, null, null));
        } else {
            // "customize" and "more" need the product page.
            bg = item.button.equals("customize") ? colors.customize_button_bg : colors.more_button_bg;
            fg = item.button.equals("customize") ? colors.customize_button_fg : colors.more_button_fg;
            holder.productButton.setOnClickListener(view ->
                    activity.openProductPage(item.id_product, item.id_product_attribute, item.name));
        }
        // An empty button_label falls back to the translated "View".
        holder.productButton.setText(ToolsCore.isNullOrEmpty(item.button_label) ? Tr.trans("View") : item.button_label);
        holder.productButton.setBackground(HomeLayoutBuilder.createBackground(bg));
        holder.productButton.setTextColor(ToolsCore.fromHtml(fg));
        holder.productButton.setVisibility(View.VISIBLE);
    }

    @NonNull
    @Override
    public WishViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wish_product_item, parent, false);
        return new WishViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WishViewHolder holder, int position) {
        ProductCore.ProductItem item = products.get(position);
        HomeLayoutBuilder.setStyledText(holder.nameLabel, item.name);

        // The price needs can_display_price equal to 1 and a non-empty display string; its digits
        // pass through ToolsCore.displayDigits.
        if (item.can_display_price == 1 && !ToolsCore.isNullOrEmpty(item.price_display)) {
            holder.priceLabel.setText(ToolsCore.displayDigits(item.price_display));
            holder.priceLabel.setVisibility(View.VISIBLE);
        } else {
            holder.priceLabel.setVisibility(View.GONE);
        }

        if (ToolsCore.isNullOrEmpty(item.availability_display)) {
            holder.availabilityLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(holder.availabilityLabel, item.availability_display);
            holder.availabilityLabel.setVisibility(View.VISIBLE);
        }

        bindImage(holder, item);
        bindButton(holder, item);

        // The position is read at click time, since removals shift the rows.
        holder.removeButton.setOnClickListener(view -> {
            int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION) activity.confirmRemove(current);
        });
        // The whole card opens the page of the item bound now; the listener is replaced on every
        // bind, so the captured item stays current.
        holder.itemView.setOnClickListener(view -> activity.openProductPage(item.id_product, item.id_product_attribute, item.name));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return products == null ? 0 : products.size();
    }

    /**
     * Not static, because its constructor reads the adapter's typeface. Price colours and the
     * remove button's texts and style are the same for all rows, so they are set once per holder.
     */
    class WishViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameLabel, priceLabel, availabilityLabel;
        Button productButton;
        CustomButton removeButton;

        WishViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.wishProductItemImage);
            nameLabel = itemView.findViewById(R.id.wishProductItemLabelName);
            priceLabel = itemView.findViewById(R.id.wishProductItemLabelPrice);
            availabilityLabel = itemView.findViewById(R.id.wishProductItemLabelAvailability);
            productButton = itemView.findViewById(R.id.wishProductItemButtonProduct);
            removeButton = itemView.findViewById(R.id.wishProductItemButtonRemove);

            nameLabel.setTypeface(typeface);
            priceLabel.setTypeface(typeface);
            availabilityLabel.setTypeface(typeface);
            productButton.setTypeface(typeface);
            priceLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
            priceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
            removeButton.setTexts(Tr.trans("Remove"), "\ue807");
            removeButton.setTypeface(typeface);
            HomeLayoutBuilder.styleIconButton(removeButton, true);
        }
    }
}
