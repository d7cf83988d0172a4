/*
 * Builds video cards for a recycled row. Card width, image scaling and name display are fixed at
 * construction and applied once to each new holder. Binding fills the name, the content
 * description and the image for the position. A tap reads the video at the holder's current
 * position and, if it has a URL, starts VideoViewActivity with it.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.ProductVideoCore;

import java.util.ArrayList;

/**
 * The product page's related videos: cards of the given width with the video's image, a play
 * mark and optionally its name. A tap plays the video in VideoViewActivity (extra "url"), as the
 * description's video buttons do.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private final Activity activity;
    private final ArrayList<ProductVideoCore.Video> videos;
    private final int itemWidth;
    private final boolean stretchImage;
    private final boolean displayName;

    public VideoAdapter(Activity activity, ArrayList<ProductVideoCore.Video> videos, int itemWidth, boolean stretchImage, boolean displayName) {
        this.activity = activity;
        // A null list becomes empty, so getItemCount and the click handler never see null.
        this.videos = videos == null ? new ArrayList<>() : videos;
        // A value of 0 or less keeps the width given by the item layout.
        this.itemWidth = itemWidth;
        this.stretchImage = stretchImage;
        this.displayName = displayName;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        // For example, itemWidth 400 with 8 px margins on each side gives a 384 px card; Math.max
        // keeps at least 1 px when the margins add up to more than the width.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        // The card's margins come out of the given width.
        if (itemWidth > 0) params.width = Math.max(itemWidth - params.getMarginStart() - params.getMarginEnd(), 1);
        itemView.setLayoutParams(params);
        VideoViewHolder holder = new VideoViewHolder(itemView);
        // CENTER_CROP fills the card and crops the overflow; CENTER_INSIDE shows the whole image
        // and shrinks it only when it is larger.
        holder.imageView.setScaleType(stretchImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        // A black shadow with radius 4 and no offset keeps the play mark visible on light and dark
        // images alike.
        holder.playLabel.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        // Without displayName the label keeps the visibility the layout inflates it with, but
        // binding still sets its text.
        if (displayName) {
            holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
            HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
            holder.nameLabel.setVisibility(View.VISIBLE);
        }
        itemView.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            ProductVideoCore.Video video = videos.get(position);
            // A video without a URL ignores the tap and starts no player.
            if (ToolsCore.isNullOrEmpty(video.url)) return;
            Intent intent = new Intent(activity, VideoViewActivity.class);
            intent.putExtra("url", video.url);
            activity.startActivity(intent);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        ProductVideoCore.Video video = videos.get(position);
        holder.nameLabel.setText(video.name);
        // The name also becomes the card's content description, so accessibility services can
        // announce the card even when the label is hidden.
        holder.itemView.setContentDescription(video.name);
        ImageLoader.loadImageWithPlaceholder(activity, video.image, holder.imageView, R.drawable.placeholder);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        TextView playLabel;

        TextView nameLabel;

        VideoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.videoItemImageView);
            playLabel = itemView.findViewById(R.id.videoItemLabelPlay);
            nameLabel = itemView.findViewById(R.id.videoItemLabelName);
        }
    }
}
