/*
 * Shows a list of tag strings as styled chips in a recycled row. Colours, font and the tap handler
 * are applied once when a holder is made, reading the shop configuration from G at that moment;
 * binding only sets the tag's text. A tap looks the tag up by the holder's current position and
 * passes it to ToolsCore.gotoTagPage.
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
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

import java.util.ArrayList;

/**
 * The product page's tags as chips in the tag colours, fully rounded or with the plain 3dp
 * corners. A tap lists the products with that tag.
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    private final Activity activity;
    private final ArrayList<String> tags;
    private final boolean rounded;

    public TagAdapter(Activity activity, ArrayList<String> tags, boolean rounded) {
        this.activity = activity;
        // A null list becomes empty, so getItemCount and the click lookup never see null.
        this.tags = tags == null ? new ArrayList<>() : tags;
        this.rounded = rounded;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
        TagViewHolder holder = new TagViewHolder(itemView);
        String bg = G.getConfiguration().colors.tag_bg;
        // The rounded flag, fixed per adapter, picks the rounded background with radius 12 or the
        // plain one, both filled with tag_bg.
        holder.nameLabel.setBackground(rounded ? HomeLayoutBuilder.createRoundedBackground(bg, 12) : HomeLayoutBuilder.createBackground(bg));
        String fg = G.getConfiguration().colors.tag_fg;
        // Without a usable colour the text would be transparent.
        if (ToolsCore.isHtmlColor(fg))
            holder.nameLabel.setTextColor(ToolsCore.fromHtml(fg));
        else
            HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        itemView.setOnClickListener(view -> {
            // The position is read at click time; NO_POSITION means the holder is no longer bound
            // to an item, and the tap is ignored.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) ToolsCore.gotoTagPage(activity, tags.get(position));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        holder.nameLabel.setText(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        TagViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.tagItemLabelName);
        }
    }
}
