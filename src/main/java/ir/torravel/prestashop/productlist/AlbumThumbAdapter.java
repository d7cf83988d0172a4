/*
 * Binds a list of image URLs to thumbnail rows, each loaded with a placeholder while it downloads.
 * The tap listener is attached once per holder in onCreateViewHolder and reports the tapped
 * position to the hosting activity, but only when that activity implements ActivityHost. setImages
 * swaps the whole list and redraws every row.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.contracts.ActivityHost;

import java.util.ArrayList;

/**
 * The thumbnail strip under the product page's image pager. Its positions match the pager's, so
 * a tap hands the position to the host (ActivityHost.notifyResult), which turns the pager there.
 */
public class AlbumThumbAdapter extends RecyclerView.Adapter<AlbumThumbAdapter.ThumbViewHolder> {

    private final Activity activity;
    /**
     * May be null. getItemCount then reports 0, so onBindViewHolder is never called with it.
     */
    private ArrayList<String> images;

    public AlbumThumbAdapter(Activity activity, ArrayList<String> images) {
        this.activity = activity;
        this.images = images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
        // The list is replaced wholesale with no per-item diff, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_thumb, parent, false);
        ThumbViewHolder holder = new ThumbViewHolder(itemView);
        itemView.setOnClickListener(view -> {
            // The position is read at tap time rather than captured at creation, because the
            // holder is reused for other positions. It is NO_POSITION while the row is being
            // removed or is not yet laid out.
            int position = holder.getAdapterPosition();
            // Hosts that do not implement ActivityHost get no reaction to a tap.
            if (position != RecyclerView.NO_POSITION && activity instanceof ActivityHost)
                ((ActivityHost) activity).notifyResult(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbViewHolder holder, int position) {
        ImageLoader.loadImageWithPlaceholder(activity, images.get(position), holder.imageView, R.drawable.placeholder);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    static class ThumbViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ThumbViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.albumThumbItemImageView);
        }
    }
}
