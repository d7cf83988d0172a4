/*
 * Inflates one row per category with a name label and an image view. The label is styled with the
 * app font and default text colour once per holder. Binding sets the name and shows the image only
 * when the category has an image URL. Taps are wired by the base class.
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
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * The categories screen as a plain list: one row per top category, with its image when it has
 * one. A tap opens the category, whose page lists its own subcategories.
 */
public class CategoryListAdapter extends CategoryRowsAdapter<CategoryListAdapter.CategoryViewHolder> {

    private final Typeface typeface;

    public CategoryListAdapter(Activity activity, ArrayList<CategoryCore.Category> categories) {
        super(activity, categories);
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_list, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(itemView);
        holder.nameLabel.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        // The whole row is the tap target.
        openCategoryOnTap(itemView, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryCore.Category category = categories.get(position);
        holder.nameLabel.setText(category.name);
        // Visibility is set in both branches because holders are reused. Without that, a row for a
        // category with no image could show the last loaded picture, and a row with an image could
        // stay hidden.
        if (ToolsCore.isNullOrEmpty(category.image)) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImageWithPlaceholder(activity, category.image, holder.imageView, R.drawable.placeholder);
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        TextView nameLabel;

        CategoryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.categoryListItemImageView);
            nameLabel = itemView.findViewById(R.id.categoryListItemLabelName);
        }
    }
}
