/*
 * Displays categories as styled chips and relies on CategoryRowsAdapter for the categories list
 * and for the tap handling that openCategoryOnTap installs. The colours and typeface stay fixed
 * for the adapter's life and are applied when each holder is created. Binding only sets the name
 * and whether the separator shows. The separator glyph is chosen once per holder from
 * G.getLocalization().is_rtl.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

/**
 * A horizontal row of category chips in the given colours: the product page's path (with a
 * separator before every chip but the first, as a breadcrumb) and the home page's category
 * ribbon (without). A tap opens the category.
 */
public class PathAdapter extends CategoryRowsAdapter<PathAdapter.PathViewHolder> {

    private final boolean showSeparators;
    private final String backgroundColor;
    private final String foregroundColor;
    private final Typeface typeface;

    public PathAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, boolean showSeparators, String backgroundColor, String foregroundColor) {
        super(activity, categories);
        this.showSeparators = showSeparators;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public PathViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path, parent, false);
        PathViewHolder holder = new PathViewHolder(itemView);
        holder.nameLabel.setTypeface(typeface);
        holder.nameLabel.setBackground(HomeLayoutBuilder.createBackground(backgroundColor));
        // Without a usable colour the text would be transparent.
        if (ToolsCore.isHtmlColor(foregroundColor))
            holder.nameLabel.setTextColor(ToolsCore.fromHtml(foregroundColor));
        else
            HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        // The arrow points along the reading direction.
        holder.separatorLabel.setText(G.getLocalization().is_rtl == 1 ? "\u2039" : "\u203A");
        HomeLayoutBuilder.applyDefaultTextColor(holder.separatorLabel);
        // The handler is installed on the name label only, and the holder is passed along with it.
        openCategoryOnTap(holder.nameLabel, holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PathViewHolder holder, int position) {
        holder.nameLabel.setText(categories.get(position).name);
        // A separator shows only on rows after the first and only when showSeparators is true; for
        // example, three categories show separators on rows 1 and 2. Visibility is set on every
        // bind because holders are reused.
        holder.separatorLabel.setVisibility(showSeparators && position > 0 ? View.VISIBLE : View.GONE);
    }

    static class PathViewHolder extends RecyclerView.ViewHolder {

        TextView separatorLabel;

        TextView nameLabel;

        PathViewHolder(View itemView) {
            super(itemView);
            separatorLabel = itemView.findViewById(R.id.pathItemLabelSeparator);
            nameLabel = itemView.findViewById(R.id.pathItemLabelName);
        }
    }
}
