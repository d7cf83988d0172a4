/*
 * Shows each product with its name, an availability badge, a price tag and a cover thumbnail, all
 * styled from the shared configuration colours and the app font. Styling and both click listeners
 * are set once per holder. onBindViewHolder only fills the per-item text and image and switches
 * labels between shown and hidden. Both listeners look up the item through itemAt when the tap
 * happens, so a recycled or just-removed row does not act on another product. The list is kept by
 * reference, so removals made by the host show up here.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;
import java.util.HashMap;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;

/**
 * The products the customer has stock alerts on. A tap opens the product; the delete button asks
 * the host to remove the alert (onProductEvent with the row's position, which the host removes
 * once the server confirms).
 */
public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.AlertViewHolder> {

    private final CartAwareActivity activity;
    /**
     * May be null; getItemCount then reports no rows.
     */
    private final ArrayList<ProductCore.ProductItem> products;
    /**
     * Loaded once per adapter and reused for every row.
     */
    private final Typeface typeface;

    public AlertAdapter(CartAwareActivity activity, ArrayList<ProductCore.ProductItem> products) {
        this.activity = activity;
        this.products = products;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false);
        AlertViewHolder holder = new AlertViewHolder(itemView);
        holder.nameLabel.setTypeface(typeface);
        holder.availabilityLabel.setTypeface(typeface);
        holder.priceLabel.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        holder.priceLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
        holder.priceLabel.setTextColor(fromHtml(G.getConfiguration().colors.price_fg));
        holder.deleteButton.setTexts(null, "\ue807");
        HomeLayoutBuilder.styleIconButton(holder.deleteButton, true);
        holder.cardView.setOnClickListener(view -> {
            ProductCore.ProductItem item = itemAt(holder);
            if (item != null) activity.openProductPage(item.id_product, item.id_product_attribute, item.name);
        });
        holder.deleteButton.setOnClickListener(view -> {
            // The position is read before the lookup and passed to the host, so the host knows
            // which row to remove once the server confirms.
            int position = holder.getAdapterPosition();
            ProductCore.ProductItem item = itemAt(holder);
            if (item != null) activity.onProductEvent(item.id_product, item.id_product_attribute, item.name, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        ProductCore.ProductItem item = products.get(position);
        holder.nameLabel.setText(item.name);

        // With no availability text the badge is hidden entirely. Otherwise its colours depend on
        // availability_status.
        if (ToolsCore.isNullOrEmpty(item.availability_display)) {
            holder.availabilityLabel.setVisibility(View.GONE);
        } else {
            holder.availabilityLabel.setText(item.availability_display);
            String bg, fg;
            // Status mapping: "in" uses the success colours, "oos" the prebuy colours, "out" the
            // danger colours. Any other value, including null, uses the warning colours. For
            // example, a null status fails all three equals checks and falls to warning.
            if ("in".equals(item.availability_status)) {
                bg = G.getConfiguration().colors.success_bg;
                fg = G.getConfiguration().colors.success_fg;
            } else if ("oos".equals(item.availability_status)) {
                bg = G.getConfiguration().colors.prebuy_bg;
                fg = G.getConfiguration().colors.prebuy_fg;
            } else if ("out".equals(item.availability_status)) {
                bg = G.getConfiguration().colors.danger_bg;
                fg = G.getConfiguration().colors.danger_fg;
            } else {
                bg = G.getConfiguration().colors.warning_bg;
                fg = G.getConfiguration().colors.warning_fg;
            }
            holder.availabilityLabel.setBackground(HomeLayoutBuilder.createBackground(bg));
            holder.availabilityLabel.setTextColor(fromHtml(fg));
            // Set back to VISIBLE explicitly, because a recycled holder may still be GONE from an
            // earlier item that had no availability text.
            holder.availabilityLabel.setVisibility(View.VISIBLE);
        }

        // The price shows only when can_display_price is exactly 1 and the text is non-empty. A
        // value of 0 hides the price even when price_display is filled.
        if (item.can_display_price == 1 && !ToolsCore.isNullOrEmpty(item.price_display)) {
            holder.priceLabel.setText(item.price_display);
            holder.priceLabel.setVisibility(View.VISIBLE);
        } else {
            holder.priceLabel.setVisibility(View.GONE);
        }

        // coverUrl yields null when the product has no cover or no usable cart/home image.
        ImageLoader.loadImageWithPlaceholder(activity, coverUrl(item.cover), holder.imageView, R.drawable.placeholder);
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    private ProductCore.ProductItem itemAt(AlertViewHolder holder) {
        // Returns null for NO_POSITION, or for an index past the end when the host has already
        // shrunk the list before the layout caught up. A tap on such a row then does nothing.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= products.size()) return null;
        return products.get(position);
    }

    /**
     * The "cart" size of the cover, else the "home" size; null when there is neither.
     */
    static String coverUrl(HashMap<String, ImageCore.Image> cover) {
        // The cover map is keyed by the configured image type names, which image_types maps from
        // the generic "cart" and "home" keys.
        if (cover == null || G.getConfiguration().image_types == null) return null;
        // Tried in order. A "cart" image with an empty URL falls through to "home"; if both are
        // missing or empty, the loop ends and null is returned.
        for (String type : new String[]{"cart", "home"}) {
            ImageCore.Image image = cover.get(G.getConfiguration().image_types.get(type));
            if (image != null && !ToolsCore.isNullOrEmpty(image.url)) return image.url;
        }
        return null;
    }

    static class AlertViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        ImageView imageView;

        TextView nameLabel;

        TextView availabilityLabel;

        TextView priceLabel;

        CustomButton deleteButton;

        AlertViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.alertItemCardView);
            imageView = itemView.findViewById(R.id.alertItemImageView);
            nameLabel = itemView.findViewById(R.id.alertItemLabelName);
            availabilityLabel = itemView.findViewById(R.id.alertItemLabelAvailability);
            priceLabel = itemView.findViewById(R.id.alertItemLabelPrice);
            deleteButton = itemView.findViewById(R.id.alertItemButtonDelete);
        }
    }
}
