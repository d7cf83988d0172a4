/*
 * The colours and padding are fixed per adapter and applied once when each holder is created, so
 * binding only sets the name. Each chip is a rounded rectangle filled with the background colour,
 * with the text in the foreground colour and horizontal padding twice the vertical. Taps use the
 * base class's navigation.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * The category page's strip of subcategory names (subcategories type 1), each on a chip of the
 * given colours with the given inner padding (px). A tap opens the subcategory.
 */
public class ColoredCategoryAdapter extends CategoryRowsAdapter<ColoredCategoryAdapter.ChipViewHolder> {

    /**
     * Colour ints are used directly here, unlike the other adapters, which parse colour strings
     * with fromHtml.
     */
    private final int backgroundColor;
    private final int foregroundColor;
    private final int padding;

    public ColoredCategoryAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int backgroundColor, int foregroundColor, int padding) {
        super(activity, categories);
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.padding = padding;
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_colored_category, parent, false);
        ChipViewHolder holder = new ChipViewHolder(itemView);
        // Each holder gets its own drawable instance.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(ToolsCore.dpToPx(3));
        background.setColor(backgroundColor);
        holder.nameLabel.setBackground(background);
        holder.nameLabel.setTextColor(foregroundColor);
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        // At least 4dp, so a padding of 0 still leaves the text off the chip's edge.
        int innerPadding = Math.max(padding, ToolsCore.dpToPx(4));
        // Example: with a padding of 6 px and 4dp = 8 px, innerPadding is 8, giving 16 px on left
        // and right and 8 px on top and bottom.
        holder.nameLabel.setPadding(innerPadding * 2, innerPadding, innerPadding * 2, innerPadding);
        openCategoryOnTap(itemView, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        holder.nameLabel.setText(categories.get(position).name);
    }

    static class ChipViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        ChipViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.coloredCategoryItemLabelName);
        }
    }
}
