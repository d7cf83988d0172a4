/*
 * Draws each attribute item either as an oval colour swatch, with an optional pattern image on
 * top, or as a text label. Which form is used is fixed for the whole adapter by isColor. Selection
 * lives in the items' own selected flags, which are changed in place, so the caller's list
 * reflects the current choice. Every selection change redraws all rows, because both the new and
 * the previously selected row must restyle, and only a tap goes on to ask the product page to
 * resolve the combination.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.AttributeItem;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

import java.util.ArrayList;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;

/**
 * One "radio" or "color" attribute group of the product page. One item is selected at a time. A
 * tap selects the item and lets the product page resolve the combination again; select() from the
 * page does not.
 */
public class AttributeAdapter extends RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder> {

    /**
     * Border width of an unselected swatch, in dark grey. The dp-to-px conversions are done once,
     * when the class loads.
     */
    private static final int THIN_STROKE = ToolsCore.dpToPx(1);

    /**
     * Border width of the selected swatch, drawn in the primary colour.
     */
    private static final int THICK_STROKE = ToolsCore.dpToPx(3);

    private final Activity activity;
    private final ArrayList<AttributeItem> items;
    private final boolean isColor;
    private final Typeface typeface;

    public AttributeAdapter(Activity activity, ArrayList<AttributeItem> items, boolean isColor) {
        this.activity = activity;
        // A null list becomes an empty one, so the other methods need no null checks.
        this.items = items == null ? new ArrayList<>() : items;
        this.isColor = isColor;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    /**
     * The first selected item, or null when none is selected.
     */
    public AttributeItem getSelected() {
        for (AttributeItem item : items)
            if (item.selected) return item;
        return null;
    }

    /**
     * Selects the item at this list index and clears the others. An index outside the list
     * clears them all.
     */
    public void select(int position) {
        // Every flag is rewritten, so a selection set anywhere else is also cleared. For example,
        // select(1) on three items gives false, true, false, and select(-1) gives all false.
        for (int i = 0; i < items.size(); i++)
            items.get(i).selected = i == position;
        // A full refresh is needed because the previously selected index is not tracked.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attribute, parent, false);
        AttributeViewHolder holder = new AttributeViewHolder(itemView);
        holder.label.setTypeface(typeface);
        // Only one of swatch and label is shown. isColor is final, so binding never has to switch
        // between them.
        holder.swatch.setVisibility(isColor ? View.VISIBLE : View.GONE);
        holder.label.setVisibility(isColor ? View.GONE : View.VISIBLE);
        // Clips a pattern image to the swatch's oval background.
        holder.swatch.setClipToOutline(true);
        itemView.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // select runs first, so the flags are already updated when the page resolves the
            // combination.
            select(position);
            // Any other host gets only the visual selection.
            if (activity instanceof ProductPageActivity)
                ((ProductPageActivity) activity).findSelectedCombination(false, true);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AttributeViewHolder holder, int position) {
        AttributeItem item = items.get(position);
        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        holder.itemView.setContentDescription(item.title);
        if (isColor) {
            // A fresh drawable is made per bind because fill and stroke differ per item; a shared
            // drawable would make rows share that state.
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            // Items with no colour value are drawn light grey.
            swatch.setColor(ToolsCore.isNullOrEmpty(item.color) ? Color.LTGRAY : fromHtml(item.color));
            if (item.selected)
                swatch.setStroke(THICK_STROKE, fromHtml(colors.primary));
            else
                swatch.setStroke(THIN_STROKE, Color.DKGRAY);
            holder.swatch.setBackground(swatch);
            // The image is cleared when there is no pattern. Otherwise a recycled holder would
            // keep the previous item's pattern.
            if (ToolsCore.isNullOrEmpty(item.pattern))
                holder.swatch.setImageDrawable(null);
            else
                ImageLoader.loadImage(activity, item.pattern, holder.swatch);
        } else {
            holder.label.setText(item.title);
            if (item.selected) {
                holder.label.setBackground(HomeLayoutBuilder.createBackground(colors.default_button_bg));
                holder.label.setTextColor(fromHtml(colors.default_button_fg));
            } else {
                // Unselected labels get the window colour as fill, outlined with the thin stroke
                // in the default text colour, and text in that same colour.
                holder.label.setBackground(HomeLayoutBuilder.createBorderedBackground(colors.window_bg, 3, colors.default_text_fg, THIN_STROKE));
                holder.label.setTextColor(fromHtml(colors.default_text_fg));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder {

        ImageView swatch;

        TextView label;

        AttributeViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.attributeItemSwatch);
            label = itemView.findViewById(R.id.attributeItemLabel);
        }
    }
}
