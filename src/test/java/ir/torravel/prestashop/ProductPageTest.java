package ir.torravel.prestashop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.productlist.ImagePagerAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductPageTest extends AppHarness {
    /** Taps the card (the nearest clickable parent) that shows the text. */
    static void tapText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** A tap as a finger gives it: a CustomButton takes clicks on its inner container. */
    static void tap(View v) {
        View inner = v.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : v).performClick();
        settle();
    }

    static void tap(android.app.Activity a, int id) {
        tap(a.findViewById(id));
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    /** The page as the app opens it: from the product card on the home page (its slider scrolled). */
    ProductPageActivity openFromHome(String name) {
        return openFrom(startApp(), name);
    }

    ProductPageActivity openFrom(MainActivity main, String name) {
        View root = main.getWindow().getDecorView();
        RecyclerView slider = first(root, RecyclerView.class);
        for (int i = 0; find(root, name) == null && i < slider.getAdapter().getItemCount(); i++) {
            slider.scrollToPosition(i);
            settle();
        }
        tapText(root, name);
        return shown(follow(main, ProductPageActivity.class));
    }

    static ProductPageActivity shown(ProductPageActivity page) {
        pumpUntil(() -> page.findViewById(R.id.productPageContainer).getVisibility() == View.VISIBLE);
        settle();
        return page;
    }

    static ViewPager pager(ProductPageActivity page) {
        return (ViewPager) ((ViewGroup) page.findViewById(R.id.productPageViewFullSizeContainer)).getChildAt(0);
    }

    static String shownImage(ProductPageActivity page) {
        ViewPager p = pager(page);
        return ((ImagePagerAdapter) p.getAdapter()).getImageUrl(p.getCurrentItem());
    }

    static String text(ProductPageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNamePriceImagesDescriptionAndAvailability() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        List<String> t = textsOf(page);
        assertTrue(t.toString(), t.contains("Hummingbird printed t-shirt"));
        assertEquals("$17.60", text(page, R.id.productPageLabelPrice));
        assertEquals("$22.00", text(page, R.id.productPageLabelOldPrice));
        assertEquals("In stock", text(page, R.id.productPageLabelAvailability));
        assertEquals("In stock: 20 items", text(page, R.id.productPageLabelQuantity));
        assertTrue(t.toString(), t.contains("Regular fit, round neckline, short sleeves. Made of extra long staple pima cotton."));
        // the default combination (S, white) shows its own image, the cover
        assertEquals(1, pager(page).getAdapter().getCount());
        assertTrue(shownImage(page), shownImage(page).contains("/img/p/1-"));
        tap(page, R.id.productPageButtonSwitchDescription);
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageLabelDescriptionContainer).getVisibility());
    }

    /** Picks a size in the spinner and a colour swatch, as a finger would. */
    static void choose(ProductPageActivity page, int size, int color) {
        first(page.findViewById(R.id.productPageCombinationsContainer), Spinner.class).setSelection(size);
        settle();
        RecyclerView colors = first(page.findViewById(R.id.productPageCombinationsContainer), RecyclerView.class);
        colors.findViewHolderForAdapterPosition(color).itemView.performClick();
        settle();
    }

    @Test
    public void choosingOptionsShowsThatCombination() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        choose(page, 2, 1); // L, black
        assertEquals("$19.36", text(page, R.id.productPageLabelPrice));
        assertEquals("Reference: demo_1_l_b", text(page, R.id.productPageLabelReference));
        assertEquals("In stock: 8 items", text(page, R.id.productPageLabelQuantity));
        assertTrue(shownImage(page), shownImage(page).contains("/img/p/2-"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageButtonResetImages).getVisibility());
    }

    static boolean has(List<int[]> pairs, int idProduct, int idProductAttribute) {
        return pairs.stream().anyMatch(p -> p[0] == idProduct && p[1] == idProductAttribute);
    }

    @Test
    public void wishListAndStockAlertToggle() {
        MainActivity main = startApp();
        logIn("john@example.com", "secret123");
        ProductPageActivity page = openFrom(main, "Hummingbird printed t-shirt");
        CustomButton like = page.findViewById(R.id.productPageButtonLiked);
        CustomButton alert = page.findViewById(R.id.productPageButtonAlerted);
        assertEquals(View.GONE, alert.getVisibility()); // S, white is in stock
        choose(page, 1, 1); // M, black: none left
        assertEquals(View.VISIBLE, alert.getVisibility());
        tap(alert);
        pumpUntil(() -> alert.getIcon().equals("\uf0f3"));
        assertTrue(has(stub().state().alerts(1), 1, 5));
        tap(like);
        pumpUntil(() -> like.getIcon().equals("\ue812"));
        assertTrue(has(stub().state().wishList(1), 1, 5));
        tap(like);
        pumpUntil(() -> like.getIcon().equals("\ue813"));
        assertFalse(has(stub().state().wishList(1), 1, 5));
        tap(alert);
        pumpUntil(() -> alert.getIcon().equals("\ue815"));
        assertFalse(has(stub().state().alerts(1), 1, 5));
    }

    /** The quantity dialog the add to cart button opens: the quantity typed, then its button. */
    static void addToCart(ProductPageActivity page, String qty) {
        tap(page, R.id.productPageButtonAddToCart);
        android.app.Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.quantityWantedTextBoxQuantity)).setText(qty);
        tap(d.findViewById(R.id.quantityWantedButtonAddToCart));
        pumpUntil(() -> G.getCookie().id_cart > 0 || latestDialog() != d);
    }

    @Test
    public void addToCartWithQuantityAndText() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        first(page.findViewById(R.id.productPageCustomizationContainer), EditText.class).setText("ALEX");
        addToCart(page, "3");
        pumpUntil(() -> latestDialog().findViewById(R.id.layerCartPrimaryDisplay) != null);
        List<String> lines = stub().state().cartLines(G.getCookie().id_cart);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("1:1:\\d+ x 3"));
        int idCustomization = Integer.parseInt(lines.get(0).split(":")[2].split(" ")[0]);
        assertEquals(List.of("ALEX"), stub().state().customizationValues(idCustomization));
        assertEquals(3, G.getCookie().nb_products);
    }

    @Test
    public void addToCartWithTextAndAPictureFromTheGallery() throws Exception {
        ProductPageActivity page = openFromHome("Customizable mug");
        // the gallery: one picture in MediaStore, read through its DATA column
        File picture = File.createTempFile("mine", ".png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ViewGroup fields = page.findViewById(R.id.productPageCustomizationContainer);
        Button choose = first(fields, Button.class);
        choose.performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals(picture.getName(), choose.getText().toString());
        first(fields, EditText.class).setText("Happy birthday");
        addToCart(page, "1");
        pumpUntil(() -> latestDialog().findViewById(R.id.layerCartPrimaryDisplay) != null);
        String line = stub().state().cartLines(G.getCookie().id_cart).get(0);
        int idCustomization = Integer.parseInt(line.split(":")[2].split(" ")[0]);
        List<String> values = stub().state().customizationValues(idCustomization);
        assertEquals("Happy birthday", values.get(0));
        int upload = Integer.parseInt(values.get(1).replaceAll("\\D", ""));
        assertArrayEquals(bytes, stub().state().upload(upload));
    }

    /** The system's media store as the page queries it: the picked picture's file path. */
    public static class Gallery extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void imagesPagerThumbnailsAndFullScreen() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        tap(page, R.id.productPageButtonResetImages);
        assertEquals(2, pager(page).getAdapter().getCount());
        RecyclerView thumbs = first(page.findViewById(R.id.productPageViewsBlock), RecyclerView.class);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        thumbs.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals(1, pager(page).getCurrentItem());
        View shownPage = null;
        for (int i = 0; i < pager(page).getChildCount(); i++)
            if (pager(page).getChildAt(i).getLeft() == pager(page).getScrollX()) shownPage = pager(page).getChildAt(i);
        shownPage.performClick();
        FullScreenImageActivity full = follow(page, FullScreenImageActivity.class);
        ViewPager fullPager = full.findViewById(R.id.fullScreenImagePager);
        assertEquals(2, fullPager.getAdapter().getCount());
        assertEquals(1, fullPager.getCurrentItem());
        assertEquals("2 / 2", ((TextView) full.findViewById(R.id.fullScreenImageLabelPosition)).getText().toString());
        assertTrue(((ImagePagerAdapter) fullPager.getAdapter()).getImageUrl(1).contains("/img/p/2-600x600"));
    }
}
