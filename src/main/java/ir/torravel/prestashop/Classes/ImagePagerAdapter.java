package ir.torravel.prestashop.Classes;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    protected ArrayList<String> titles;
    public final SparseArray<Drawable> drawableCache = new SparseArray<>();

    @Override
    public int getCount() {
        // A null title list counts as zero pages.
        return titles == null ? 0 : titles.size();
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
}
