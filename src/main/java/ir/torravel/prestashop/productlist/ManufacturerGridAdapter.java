/*
 * Builds fixed-width manufacturer cells from layout.manufacturers, each showing a logo loaded
 * through ImageLoader above the name. The cell width is settled once in the constructor and
 * applied to every inflated cell, and the height of the logo area is derived from that width. A
 * tap reads the manufacturer at the holder's current position and opens its page through
 * ToolsCore.gotoManufacturerPage.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;

import java.util.ArrayList;

/**
 * The home page's manufacturer slider: cells of the given width with the logo and the name. A
 * tap lists the manufacturer's products.
 */
public class ManufacturerGridAdapter extends RecyclerView.Adapter<ManufacturerGridAdapter.ManufacturerViewHolder> {

    private final Activity activity;
    private final ArrayList<ManufacturerCore.Manufacturer> manufacturers;
    private final int cellWidth;

    public ManufacturerGridAdapter(Activity activity, LayoutCore.Layout layout, int cellWidth) {
        this.activity = activity;
        this.manufacturers = layout.manufacturers == null ? new ArrayList<>() : layout.manufacturers;
        // A width of zero or less falls back to a third of the screen width; for example, a 1080
        // px wide screen gives 360 px cells.
        this.cellWidth = cellWidth > 0 ? cellWidth : activity.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @NonNull
    @Override
    public ManufacturerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manufacturer_grid, parent, false);
        // This overrides the width from the layout file, using the layout params that inflating
        // with a parent provides.
        itemView.getLayoutParams().width = cellWidth;
        ManufacturerViewHolder holder = new ManufacturerViewHolder(itemView);
        // A logo area two thirds of the cell width high.
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
        // Integer arithmetic: a 360 px cell gives a 240 px logo area, and a 100 px cell gives 66
        // px.
        imageParams.height = cellWidth * 2 / 3;
        holder.imageView.setLayoutParams(imageParams);
        // CENTER_INSIDE scales a larger logo down to fit without cropping and leaves a smaller one
        // at its own size.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.nameLabel.setTypeface(HomeLayoutBuilder.loadFont(activity));
        HomeLayoutBuilder.applyDefaultTextColor(holder.nameLabel);
        itemView.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is not bound to a current row, for example while that
            // row is being removed, so the tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            ManufacturerCore.Manufacturer manufacturer = manufacturers.get(position);
            ToolsCore.gotoManufacturerPage(activity, manufacturer.id_manufacturer, manufacturer.name);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ManufacturerViewHolder holder, int position) {
        ManufacturerCore.Manufacturer manufacturer = manufacturers.get(position);
        holder.nameLabel.setText(manufacturer.name);
        // The load runs on every bind because holders are reused, and the image view must show the
        // logo of the manufacturer it is now bound to.
        ImageLoader.loadImageWithPlaceholder(activity, manufacturer.image, holder.imageView, R.drawable.placeholder);
    }

    @Override
    public int getItemCount() {
        return manufacturers.size();
    }

    static class ManufacturerViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        TextView nameLabel;

        ManufacturerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.manufacturerGridItemImageView);
            nameLabel = itemView.findViewById(R.id.manufacturerGridItemLabelName);
        }
    }
}
