/*
 * Shows a product's image URLs in a swipeable ViewPager with a "current / total" label and an
 * optional share button. It reads the static fields once in onCreate, so they must be set before
 * the activity starts. When images is null or holds no URLs, the activity finishes before any
 * layout is set. A page-change listener keeps the label in step with the pager. The share button
 * hands the pager and adapter to one ProductImageShare, which also receives the permission
 * results.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ProductImageShare;
import ir.torravel.prestashop.Classes.StringListHolder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.productlist.ImagePagerAdapter;

import java.util.ArrayList;

/**
 * The product's images, large, one per page. ProductPageActivity sets the statics before the
 * start: images.secondaryList holds the large (thickbox) URLs, primaryList the small (cart) ones.
 */
public class FullScreenImageActivity extends ApiActivity {
    /**
     * Read only in onCreate: true builds imageShare and shows the button, false hides the button
     * and leaves imageShare null.
     */
    public static boolean canShare = false;
    public static String productName;
    public static String productLink;
    /**
     * Zero-based page to open first; values outside 0..size-1 fall back to page 0, e.g. 5 with
     * three URLs opens the first image.
     */
    public static int position = 0;
    public static StringListHolder images;

    private ViewPager pager;
    private ImagePagerAdapter adapter;
    private TextView positionLabel;
    private ProductImageShare imageShare;

    /**
     * Needs pager, adapter and positionLabel assigned; e.g. the second of four pages reads "2 / 4"
     * (one-based, through ToolsCore.displayDigits), while a single image clears the label since
     * there is nothing to count.
     */
    private void updatePosition() {
        if (adapter.getCount() > 1)
            positionLabel.setText(ToolsCore.displayDigits((pager.getCurrentItem() + 1) + " / " + adapter.getCount()));
        else
            positionLabel.setText("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // imageShare is null when canShare was false, and then only the superclass sees the
        // result.
        if (imageShare != null) imageShare.handlePermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish keeps the rest of onCreate from reading the null holder.
        if (images == null) {
            finish();
            return;
        }
        // The large images are shown; the small ones only stand in when there are no large ones.
        ArrayList<String> urls = images.secondaryList != null && images.secondaryList.size() > 0 ?
                images.secondaryList : images.primaryList;
        // Catches a null or empty primaryList after the fallback above, so the pager never gets an
        // empty list.
        if (urls == null || urls.size() == 0) {
            finish();
            return;
        }

        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_full_screen_image);
        HomeLayoutBuilder.setupToolbarTitle(this, productName == null ? "" : productName);

        pager = findViewById(R.id.fullScreenImagePager);
        adapter = new ImagePagerAdapter(this, null);
        adapter.setImages(urls);
        pager.setAdapter(adapter);
        // Clamps a stale or unset position to the first page.
        int start = position < 0 || position >= urls.size() ? 0 : position;
        // false jumps straight to the start page instead of scrolling there.
        pager.setCurrentItem(start, false);

        positionLabel = findViewById(R.id.fullScreenImageLabelPosition);
        HomeLayoutBuilder.applyDefaultTextColor(positionLabel);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                updatePosition();
            }
        });
        // The listener fires only on later page changes, so the first label is set here.
        updatePosition();

        Button shareButton = findViewById(R.id.fullScreenImageButtonShare);
        if (canShare) {
            // Built only when sharing is allowed; the lambda below and onRequestPermissionsResult
            // both use this one instance.
            imageShare = new ProductImageShare(this, pager, adapter, productName, productLink);
            shareButton.setText(Tr.trans("Share"));
            shareButton.setTypeface(HomeLayoutBuilder.loadFont(this));
            HomeLayoutBuilder.styleButton(shareButton, true);
            shareButton.setOnClickListener(view -> imageShare.share());
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }
}
