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
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * The category page's drop-down subcategory list: one name per row. A tap opens the subcategory.
 */
public class SubcategoryListAdapter extends RecyclerView.Adapter<SubcategoryListAdapter.SubcategoryViewHolder> {

    private final Activity activity;
    private final ArrayList<CategoryCore.Category> categories;

    public SubcategoryListAdapter(Activity activity, ArrayList<CategoryCore.Category> categories) {
        this.activity = activity;
        this.categories = categories == null ? new ArrayList<>() : categories;
    }

    @NonNull
    @Override
    public SubcategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subcategory_list, parent, false);
        SubcategoryViewHolder holder = new SubcategoryViewHolder(itemView);
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        itemView.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            CategoryCore.Category category = categories.get(position);
            ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryViewHolder holder, int position) {
        holder.nameLabel.setText(categories.get(position).name);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        SubcategoryViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.subcategoryListItemLabelName);
        }
    }
}
