/*
 * Feeds a ViewPager with pages built from a list of welcome pages. Each page view is inflated
 * fresh in instantiateItem, added to the container and returned as its own key. destroyItem
 * removes it, and isViewFromObject matches views to keys by identity. Parts with no content are
 * hidden, not left empty.
 */
package ir.torravel.prestashop.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;

import java.util.ArrayList;

/**
 * Pages of the welcome screen: an image, a title and a text each.
 */
public class WelcomePagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<WebServiceCore.WelcomePage> pages;

    public WelcomePagerAdapter(Context context, ArrayList<WebServiceCore.WelcomePage> pages) {
        this.context = context;
        // A null list becomes empty, which gives a pager with no pages.
        this.pages = pages == null ? new ArrayList<>() : pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WebServiceCore.WelcomePage page = pages.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.welcome_page, container, false);

        ImageView imageView = view.findViewById(R.id.welcomePageImage);
        // An empty image address hides the image view, so the title and text take its place.
        if (ToolsCore.isNullOrEmpty(page.image)) imageView.setVisibility(View.GONE);
        else ImageLoader.loadImage(context, page.image, imageView);

        TextView titleLabel = view.findViewById(R.id.welcomePageTitle);
        titleLabel.setTypeface(HomeLayoutBuilder.loadFont(context));
        HomeLayoutBuilder.setStyledText(titleLabel, page.title);
        // Visibility follows the raw title, checked after the styled text is set; an empty title
        // collapses the label.
        titleLabel.setVisibility(ToolsCore.isNullOrEmpty(page.title) ? View.GONE : View.VISIBLE);

        TextView textLabel = view.findViewById(R.id.welcomePageText);
        textLabel.setTypeface(HomeLayoutBuilder.loadFont(context));
        HomeLayoutBuilder.setStyledText(textLabel, page.text);
        textLabel.setVisibility(ToolsCore.isNullOrEmpty(page.text) ? View.GONE : View.VISIBLE);

        // PagerAdapter leaves adding the view to the adapter; without this the page would stay
        // blank.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough.
        return view == object;
    }
}
