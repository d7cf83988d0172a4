/*
 * Builds fixed-width category cells for a horizontal row, taking the categories and three display
 * settings from a layout object. The constructor resolves width, image scaling and name position
 * once. onCreateViewHolder applies them to each new cell, since they are the same for every row,
 * and onBindViewHolder only fills the name and the image. The category list, the activity and tap
 * handling come from CategoryRowsAdapter.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;


/**
 * A horizontal row of category cells (image and name) of the given width: the home page's small
 * category slider and the category page's subcategories (type 2). It reads layout.categories,
 * stretch_image and name_position. A tap opens the category.
 */
public class SubcategoryGridAdapter extends CategoryRowsAdapter<SubcategoryGridAdapter.CellViewHolder> {

    private final int cellWidth;
    private final boolean stretchImage;
    private final boolean nameOnTop;

    public SubcategoryGridAdapter(Activity activity, LayoutCore.Layout layout, int cellWidth) {
        super(activity, layout.categories);
        // The width is 0 when the caller measured a container not laid out yet; a third of the
        // screen is used then.
        this.cellWidth = cellWidth > 0 ? cellWidth : activity.getResources().getDisplayMetrics().widthPixels / 3;
        // True only when stretch_image is exactly 1; any other value keeps images at their own
        // size or smaller.
        this.stretchImage = layout.stretch_image == 1;
        this.nameOnTop = layout.name_position == LayoutCore.NamePositions.TOP;
    }

    @NonNull
    @Override
    public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subcategory_grid, parent, false);
        // Inflating with the parent but without attaching gives the view layout params from the
        // RecyclerView, so the width can be set on them directly; every cell gets the same width.
        itemView.getLayoutParams().width = cellWidth;
        CellViewHolder holder = new CellViewHolder(itemView);
        // A landscape image area, two thirds of the cell width high.
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 300 px cell gets a 200 px image
        // area, and a 301 px cell gets 602 / 3 = 200.
        imageParams.height = cellWidth * 2 / 3;
        holder.imageView.setLayoutParams(imageParams);
        // FIT_CENTER scales the image up or down to fill the area; CENTER_INSIDE only shrinks it
        // and leaves small images at their own size.
        holder.imageView.setScaleType(stretchImage ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        // Both labels are in the layout; the unused one is hidden and nameLabel points at the
        // shown one, so binding never needs to know the position.
        holder.nameLabel = nameOnTop ? holder.topNameLabel : holder.bottomNameLabel;
        holder.topNameLabel.setVisibility(nameOnTop ? View.VISIBLE : View.GONE);
        holder.bottomNameLabel.setVisibility(nameOnTop ? View.GONE : View.VISIBLE);
        // Font, colour and the tap handler go on at creation because they do not depend on the
        // row; binding only changes the text and the image.
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        openCategoryOnTap(itemView, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
        CategoryCore.Category category = categories.get(position);
        holder.nameLabel.setText(category.name);
        ImageLoader.loadImageWithPlaceholder(activity, category.image, holder.imageView, R.drawable.placeholder);
    }

    static class CellViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        TextView topNameLabel;

        TextView bottomNameLabel;

        /**
         * The one of the two name labels that is shown.
         */
        TextView nameLabel;

        CellViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.subcategoryGridItemImageView);
            topNameLabel = itemView.findViewById(R.id.subcategoryGridItemLabelNameTop);
            bottomNameLabel = itemView.findViewById(R.id.subcategoryGridItemLabelNameBottom);
        }
    }
}
