package ir.torravel.prestashop.productlist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.ImageLoader;

import java.util.ArrayList;

/**
 * The product page's image pager. imageUrls holds the image URLs, one page each. A tap on a page
 * opens the product page's full-screen viewer.
 */
public class ImagePagerAdapter extends PagerAdapter {
    protected ArrayList<String> imageUrls;
    public final SparseArray<Drawable> drawableCache = new SparseArray<>();

    private final Activity activity;

    public ImagePagerAdapter(Activity activity, ArrayList<String> images) {
        this.activity = activity;
        this.imageUrls = images;
    }

    public void setImages(ArrayList<String> images) {
        this.imageUrls = images;
        notifyDataSetChanged();
    }

    /**
     * Null when the position is outside the current list.
     */
    public String getImageUrl(int position) {
        if (imageUrls == null || position < 0 || position >= imageUrls.size()) return null;
        return imageUrls.get(position);
    }

    @Override
    public int getCount() {
        // A null URL list counts as zero pages.
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        ImageLoader.loadImageWithPlaceholder(activity, getImageUrl(position), imageView, R.drawable.placeholder);
        imageView.setOnClickListener(view -> {
            if (activity instanceof ProductPageActivity)
                ((ProductPageActivity) activity).openFullScreenImage();
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key object is the page view itself, which destroyItem also relies on.
        return view == object;
    }

    /**
     * Pages are rebuilt after setImages, since the list may have changed at any index.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
