/*
 * Sizes each category card once, when it is created. With a fixed width, the card is that width
 * minus both side margins and its height fills the list. With a fixed height, the card fills the
 * column width. Image scaling and which of the two name labels is used are also fixed per holder
 * from the constructor flags, so binding sets only the name text, the content description and the
 * image. Tap handling comes from the base class.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * Category cards with image and optional name, above or below the image (name_position). Two
 * forms: the home slider gives a fixed card width (the list's height sets the card height); the
 * categories screen's grid gives a fixed card height and the spacing between cards (the grid sets
 * the width). A tap opens the category.
 */
public class CategoryGridAdapter extends CategoryRowsAdapter<CategoryGridAdapter.CategoryViewHolder> {

    /**
     * true scales the image with FIT_CENTER, which can enlarge it. false uses CENTER_INSIDE, which
     * only ever shrinks it.
     */
    private final boolean stretchImage;
    private final boolean displayName;
    /**
     * Compared with LayoutCore.NamePositions.TOP. Any other value puts the name below the image.
     */
    private final byte namePosition;
    /**
     * 0 when not fixed; the other dimension then follows the parent.
     */
    private final int itemWidth;
    private final int itemHeight;
    /**
     * Margin in px on every side of each card, so two neighbouring cards are 2 × spacing apart.
     */
    private final int spacing;
    private final Typeface typeface;

    public CategoryGridAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int width, boolean stretchImage, boolean displayName, byte namePosition) {
        // Slider form: fixed width, height 0, and a spacing of 4dp.
        this(activity, categories, width, 0, ToolsCore.dpToPx(4), stretchImage, displayName, namePosition);
    }

    public CategoryGridAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int height, int padding, boolean stretchImage, boolean displayName, byte namePosition) {
        // Grid form: width 0, so the card fills the column, with padding used as the spacing.
        this(activity, categories, 0, height, padding, stretchImage, displayName, namePosition);
    }

    private CategoryGridAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int width, int height, int spacing, boolean stretchImage, boolean displayName, byte namePosition) {
        super(activity, categories);
        this.itemWidth = width;
        this.itemHeight = height;
        this.spacing = spacing;
        this.stretchImage = stretchImage;
        this.displayName = displayName;
        this.namePosition = namePosition;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_grid, parent, false);
        // Inflating with the parent produces RecyclerView layout params, which this cast relies
        // on.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (itemWidth > 0) {
            // The margins come out of the given width, so the cards fill it exactly.
            params.width = Math.max(itemWidth - 2 * spacing, 1);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = itemHeight;
        }
        params.setMargins(spacing, spacing, spacing, spacing);
        itemView.setLayoutParams(params);

        CategoryViewHolder holder = new CategoryViewHolder(itemView);
        holder.imageView.setScaleType(stretchImage ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        // Picks the label that matches namePosition. When displayName is false, nameLabel stays
        // null and neither label is made visible here.
        TextView nameLabel = namePosition == LayoutCore.NamePositions.TOP ? holder.topNameLabel : holder.bottomNameLabel;
        if (displayName) {
            holder.nameLabel = nameLabel;
            nameLabel.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(nameLabel);
            nameLabel.setVisibility(View.VISIBLE);
        }
        openCategoryOnTap(itemView, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryCore.Category category = categories.get(position);
        // Null when names are not displayed, so only the content description carries the name.
        if (holder.nameLabel != null) holder.nameLabel.setText(category.name);
        holder.itemView.setContentDescription(category.name);
        ImageLoader.loadImageWithPlaceholder(activity, category.image, holder.imageView, R.drawable.placeholder);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        TextView topNameLabel;

        TextView bottomNameLabel;

        /**
         * The shown one of the two name labels; null when names are not displayed.
         */
        TextView nameLabel = null;

        CategoryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.categoryGridItemImageView);
            topNameLabel = itemView.findViewById(R.id.categoryGridItemLabelNameTop);
            bottomNameLabel = itemView.findViewById(R.id.categoryGridItemLabelNameBottom);
        }
    }
}
