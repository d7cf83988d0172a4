/*
 * Shows each category's name on its own row, with the list, the activity and tap handling
 * inherited from CategoryRowsAdapter.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * The category page's drop-down subcategory list: one name per row. A tap opens the subcategory.
 */
public class SubcategoryListAdapter extends CategoryRowsAdapter<SubcategoryListAdapter.SubcategoryViewHolder> {


    public SubcategoryListAdapter(Activity activity, ArrayList<CategoryCore.Category> categories) {
        super(activity, categories);
    }

    @NonNull
    @Override
    public SubcategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subcategory_list, parent, false);
        // Font, text colour and the tap handler are applied once per holder, since they are the
        // same for every row.
        SubcategoryViewHolder holder = new SubcategoryViewHolder(itemView);
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        openCategoryOnTap(itemView, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryViewHolder holder, int position) {
        // The name is the only per-row data, read by position from the base class's categories.
        holder.nameLabel.setText(categories.get(position).name);
    }

    static class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        SubcategoryViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.subcategoryListItemLabelName);
        }
    }
}
