/*
 * Holds the activity and category list shared by its subclasses, replacing a null list with an
 * empty one so counts and lookups never meet null. Subclasses inflate and bind their own holders,
 * then call openCategoryOnTap once per holder to wire the navigation.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * Base of the adapters whose rows are categories: a tap on a row opens that category's page.
 */
public abstract class CategoryRowsAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final Activity activity;
    protected final ArrayList<CategoryCore.Category> categories;

    protected CategoryRowsAdapter(Activity activity, ArrayList<CategoryCore.Category> categories) {
        this.activity = activity;
        this.categories = categories == null ? new ArrayList<>() : categories;
    }

    /**
     * A tap on target opens the category shown at the holder's position.
     */
    protected void openCategoryOnTap(View target, RecyclerView.ViewHolder holder) {
        target.setOnClickListener(view -> {
            // Read at tap time because the holder may now show another position. NO_POSITION means
            // the row is being removed or is not yet laid out, and the tap is ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            CategoryCore.Category category = categories.get(position);
            ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
