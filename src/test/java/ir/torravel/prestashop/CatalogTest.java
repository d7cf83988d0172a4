/*
 * Drives the catalogue screens end to end against the ShopStub server. Each test starts the app,
 * reaches a product list through the drawer, a home link, a product tag or search, then checks
 * titles, subtitles, visible cards and the actions the server received. The helpers find a visible
 * TextView by exact text, pumping the looper until it appears, and climb to the nearest clickable
 * ancestor to tap it. The final group checks the product list that every list screen shares:
 * paging, sort, grid or list view and filters, including choices kept in G's cookie that carry
 * into the next list opened.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The catalogue: category list and pages, filters, the shared product list, search, add to cart. */
public class CatalogTest extends AppHarness {
    // ------------------------------------------------------------------ helpers

    /** The visible view under v showing exactly this text, or null. */
    static View find(View v, String text) {
        // Invisible subtrees are skipped, so text inside a GONE view counts as absent, which the
        // assertNull checks depend on.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals accepts any CharSequence, styled text included, and the whole text must
        // match, not just part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first, so when the same text shows twice, the first one in child order
                // wins.
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static View waitText(Activity a, String text) {
        return waitIn(a.getWindow().getDecorView(), text);
    }

    static View waitIn(View root, String text) {
        View[] v = new View[1];
        // The array carries the found view out of the lambda; pumpUntil fails the test after
        // fifteen seconds if the text never shows.
        pumpUntil(() -> (v[0] = find(root, text)) != null);
        return v[0];
    }

    /** Taps the row or button holding the text. */
    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // Climbs from the label to its first clickable ancestor, so tapping a row's text clicks
        // the row. The text must sit inside something clickable, because the climb stops only
        // there.
        v.performClick();
    }

    static void tap(Activity a, String text) {
        tap(waitText(a, text));
    }

    /** A CustomButton takes taps on its inner container. */
    static void press(View v) {
        // Clicks the inner customButtonContainer when the view has one, otherwise the view itself,
        // then idles the looper once so work posted by the click runs.
        View inner = v.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : v).performClick();
        idle();
    }

    static void press(Activity a, int id) {
        press(a.findViewById(id));
    }

    /** Opens the home screen's drawer, as its toolbar toggle does, and taps an entry. */
    static void drawer(MainActivity main, String entry) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // settle lets the drawer open and lay out first; the entry is then looked for only inside
        // drawerMenuContainer, so matching text elsewhere on the home page is not tapped.
        settle();
        tap(waitIn(main.findViewById(R.id.drawerMenuContainer), entry));
    }

    /** The product card that shows this name. */
    static View card(Activity a, String name) {
        // Climbs from the name label to the enclosing productItemCardView, so the name must sit
        // inside a card.
        View c = waitText(a, name);
        while (c.getId() != R.id.productItemCardView) c = (View) c.getParent();
        return c;
    }

    static String title(Activity a) {
        // String.valueOf turns a null title into "null" instead of throwing, so a missing title
        // shows up in the assertion message.
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle());
    }

    static String subtitle(Activity a) {
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getSubtitle());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity a) {
        ViewGroup c = a.findViewById(R.id.commonProductListProductsContainer);
        // The RecyclerView is added to the container at run time, so this waits for the first
        // child before casting it.
        pumpUntil(() -> c.getChildCount() > 0);
        return (RecyclerView) c.getChildAt(0);
    }

    /** Waits until the list's page request (if any) has been answered. */
    static void loaded(Activity a) {
        View progress = a.findViewById(R.id.commonProductListProgressBar);
        // A progress bar that is no longer VISIBLE is read as no page request still outstanding.
        pumpUntil(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Scrolls the list item by item to its end, as a finger would, and returns the names shown. */
    static List<String> scrollThrough(Activity a) {
        RecyclerView rv = list(a);
        List<String> names = new ArrayList<>();
        // getItemCount is read again each round, so items appended by later pages extend the loop
        // until the list reaches its total.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle();
            // After jumping to position i, a one-pixel drag moves the list as a finger would, so
            // the list's own scroll handling can ask for the next page near the end.
            rv.scrollBy(0, 1);
            idle();
            loaded(a);
            int at = i;
            // Waits until position i is bound to a view, since a newly appended page may still be
            // laying out; at is a copy because the lambda needs an effectively final value.
            pumpUntil(() -> rv.findViewHolderForAdapterPosition(at) != null);
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // Names are read from the bound rows, so the result is the order the user sees: for
            // best sellers, 11 names in total.
            names.add(((TextView) item.findViewById(R.id.productItemLabelName)).getText().toString());
        }
        return names;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Follows to a product list and lets its first answers arrive. */
    <T extends Activity> T openList(Activity from, Class<T> cls) {
        T page = follow(from, cls);
        // settle gives the first page request time to go out before loaded waits on the progress
        // bar.
        settle();
        loaded(page);
        return page;
    }

    static int sent(String action) {
        int n = 0;
        // Counts exact matches among everything the server has received since its last reset; for
        // example, two page fetches count as 2.
        for (String s : stub().actionsReceived()) if (s.equals(action)) n++;
        return n;
    }

    /** Picks an entry of the choice dialog shown last (the sort spinner's). */
    static void choose(String label) {
        Dialog d = latestDialog();
        // The ListView inside the latest dialog's window, found depth-first.
        ListView lv = findList(d.getWindow().getDecorView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) lv.performItemClick(null, i, i);
        idle();
    }

    static ListView findList(View v) {
        // The first ListView in depth-first order, or null when the tree holds none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The category page the home drawer's "Clothes" entry opens. */
    CategoryActivity clothes(MainActivity main) {
        drawer(main, "Clothes");
        CategoryActivity page = openList(main, CategoryActivity.class);
        // The sweater's name showing means the category's first page has been drawn.
        waitText(page, "Hummingbird printed sweater");
        return page;
    }

    /** Opens the filter screen with the category page's filter button. */
    CategoryFiltersActivity openFilters(CategoryActivity page) {
        press(page, R.id.commonProductListActionsButtonFilter);
        return follow(page, CategoryFiltersActivity.class);
    }

    /** Hands the filter screen's result back to the category page, as the system does. */
    static void returnResult(CategoryActivity page, CategoryFiltersActivity filters) {
        // The filter screen must already be finishing. Its result code and intent are then handed
        // to the page through its shadow, with the filter screen's launch intent as the request.
        assertTrue(filters.isFinishing());
        ShadowActivity f = shadowOf(filters);
        shadowOf(page).receiveResult(filters.getIntent(), f.getResultCode(), f.getResultIntent());
        idle();
        // The page reloads for the new filters, so this waits for that request to be answered.
        loaded(page);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void categoryListOpensACategoryPage() {
        // Path: drawer, then the category list, then Accessories, which the seeded data gives six
        // products.
        MainActivity main = startApp();
        drawer(main, "Categories");
        CategoriesActivity categories = follow(main, CategoriesActivity.class);
        tap(categories, "Accessories");
        CategoryActivity page = openList(categories, CategoryActivity.class);
        waitText(page, "Mug The best is yet to come");
        assertEquals("Accessories", title(page));
        assertEquals("There are 6 products.", subtitle(page));
    }

    @Test
    public void categoryGridWithNoItemsPerRowForTheScreenShowsOneARow() {
        // Grid display with zero items per row for every screen size: the grid must fall back to a
        // span of 1 and still open a category.
        stub().state().configuration().addProperty("categories_type", 3);
        for (String size : new String[]{"mobile", "phablet", "tablet"})
            stub().state().categoriesLayout().addProperty("items_in_" + size, 0);
        MainActivity main = startApp();
        drawer(main, "Categories");
        CategoriesActivity categories = follow(main, CategoriesActivity.class);
        RecyclerView grid = categories.findViewById(R.id.recyclerViewCategories);
        pumpUntil(() -> grid.getVisibility() == View.VISIBLE);
        // A span of 1 means one category per row rather than none.
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        tap(categories, "Accessories");
        waitText(openList(categories, CategoryActivity.class), "Mug The best is yet to come");
    }

    @Test
    public void categoryPageShowsProductsDescriptionAndOpensASubcategory() {
        // The Clothes page shows both seeded products, and its info button opens the category
        // description as HTML in WebViewActivity.
        CategoryActivity page = clothes(startApp());
        assertEquals("Clothes", title(page));
        waitText(page, "Hummingbird printed t-shirt");
        press(page, R.id.commonProductListActionsButtonInfo);
        Intent info = waitForStarted(page);
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getStringExtra("html").contains("Discover our favourites"));
        // the subcategories (type 2, a row of cells) above the list
        tap(waitIn(page.findViewById(R.id.commonProductListTopContainer), "Women"));
        CategoryActivity women = openList(page, CategoryActivity.class);
        waitText(women, "Hummingbird printed sweater");
        assertEquals("Women", title(women));
        // The t-shirt shown on Clothes must not appear on the Women page.
        assertNull(find(women.getWindow().getDecorView(), "Hummingbird printed t-shirt"));
    }

    @Test
    public void subcategoriesShowInEachOtherDisplayType() {
        MainActivity main = startApp();
        // 1: a coloured strip
        stub().state().subcategoriesLayout().addProperty("type", 1);
        CategoryActivity page = clothes(main);
        tap(waitIn(page.findViewById(R.id.commonProductListTopContainer), "Men"));
        // The tapped subcategory's id travels as a string extra, here "4" for Men.
        assertEquals("4", openList(page, CategoryActivity.class).getIntent().getStringExtra("id_category"));
        // 3: a closed card whose list opens over the products
        stub().state().subcategoriesLayout().addProperty("type", 3);
        page = clothes(main);
        View layer = page.findViewById(R.id.commonProductListTopLayer);
        // Type 3 starts with the layer hidden until its card is tapped.
        assertEquals(View.GONE, layer.getVisibility());
        tap(waitIn(page.findViewById(R.id.commonProductListTopContainer), "Subcategories"));
        assertEquals(View.VISIBLE, layer.getVisibility());
        tap(waitIn(layer, "Women"));
        assertEquals("5", openList(page, CategoryActivity.class).getIntent().getStringExtra("id_category"));
        // 4: the list starts open; its header closes it
        stub().state().subcategoriesLayout().addProperty("type", 4);
        page = clothes(main);
        layer = page.findViewById(R.id.commonProductListTopLayer);
        // Type 4 starts with the layer already open.
        assertEquals(View.VISIBLE, layer.getVisibility());
        waitIn(layer, "Men");
        tap(waitIn(layer, "Subcategories"));
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void filtersChosenAppliedAndCleared() {
        CategoryActivity page = clothes(startApp());
        CategoryFiltersActivity filters = openFilters(page);
        tap(filters, "Categories");
        ((CheckBox) waitText(filters, "Women (1)")).setChecked(true);
        tap(filters, "Apply");
        returnResult(page, filters);
        // One product is left, and the subtitle uses its singular form.
        assertEquals("There is 1 product.", subtitle(page));
        assertNull(find(page.getWindow().getDecorView(), "Hummingbird printed t-shirt"));
        assertEquals("\ue804", text(page, R.id.commonProductListLabelFilter));
        // the screen opens again with the choice ticked; Clear drops it
        filters = openFilters(page);
        // Reopening the filters must show the applied choice still ticked.
        assertTrue(((CheckBox) waitText(filters, "Women (1)")).isChecked());
        tap(filters, "Clear");
        returnResult(page, filters);
        waitText(page, "Hummingbird printed t-shirt");
        assertEquals("There are 2 products.", subtitle(page));
        // With no filter applied, the filter label is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.commonProductListLabelFilter).getVisibility());
    }

    @Test
    public void newProducts() {
        // The drawer's New products entry leads to a list of four seeded products.
        MainActivity main = startApp();
        drawer(main, "New products");
        NewProductsActivity page = openList(main, NewProductsActivity.class);
        waitText(page, "Brown bear notebook");
        assertEquals("New products", title(page));
        assertEquals("There are 4 products.", subtitle(page));
    }

    @Test
    public void bestSellers() {
        // The Top sellers list holds eleven products.
        MainActivity main = startApp();
        drawer(main, "Top sellers");
        BestSalesProductsActivity page = openList(main, BestSalesProductsActivity.class);
        waitText(page, "Mug The best is yet to come");
        assertEquals("Top sellers", title(page));
        assertEquals("There are 11 products.", subtitle(page));
    }

    @Test
    public void priceDrops() {
        MainActivity main = startApp();
        drawer(main, "Price drop");
        SpecialProductsActivity page = openList(main, SpecialProductsActivity.class);
        // The t-shirt's card shows its reduced price of $22.00 and a visible countdown.
        View tshirt = card(page, "Hummingbird printed t-shirt");
        assertEquals("Price drop", title(page));
        assertEquals("There are 2 products.", subtitle(page));
        assertNotNull(find(tshirt, "$22.00"));
        assertEquals(View.VISIBLE, tshirt.findViewById(R.id.productItemLabelCountDown).getVisibility());
    }

    @Test
    public void manufacturerPage() {
        MainActivity main = startApp();
        // The manufacturer link on the home page opens that manufacturer's list.
        tap(main, "Paper Co.");
        ManufacturerActivity page = openList(main, ManufacturerActivity.class);
        waitText(page, "Brown bear notebook");
        waitText(page, "Hummingbird notebook");
        assertEquals("Paper Co.", title(page));
        press(page, R.id.commonProductListActionsButtonInfo);
        // The info button passes the manufacturer's description HTML unchanged.
        assertEquals("<p>Paper goods since 1990.</p>", waitForStarted(page).getStringExtra("html"));
    }

    @Test
    public void productsByTagFromAProductPage() {
        MainActivity main = startApp();
        // A home card opens the product page, and the product's tag opens a one-product list
        // titled with the tag.
        card(main, "Hummingbird printed t-shirt").performClick();
        ProductPageActivity product = follow(main, ProductPageActivity.class);
        tap(product, "summer");
        ProductsByTagActivity page = openList(product, ProductsByTagActivity.class);
        waitText(page, "Hummingbird printed t-shirt");
        assertEquals("summer", title(page));
        assertEquals("There is 1 product.", subtitle(page));
    }

    @Test
    public void searchShowsResultsAndABlankBoxStays() {
        MainActivity main = startApp();
        press(main, R.id.appBarMainSearch);
        SearchActivity search = follow(main, SearchActivity.class);
        EditText box = search.findViewById(R.id.searchTextBoxQuery);
        // A query of only spaces must start no screen and return focus to the box.
        box.setText("   ");
        press(search, R.id.searchButtonSearch);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(box.hasFocus());
        box.setText("mug");
        press(search, R.id.searchButtonSearch);
        SearchResultActivity results = openList(search, SearchResultActivity.class);
        waitText(results, "Customizable mug");
        assertEquals("Search: mug", title(results));
        assertEquals("There are 3 products.", subtitle(results));
        // The last search is kept in the cookie's user preferences.
        assertEquals("mug", G.getCookie().user_preferences.last_search);
    }

    @Test
    public void addToCartFromACardShowsTheLayerAndCountsTheCart() {
        MainActivity main = startApp();
        tap(main, "Accessories");
        CategoryActivity page = openList(main, CategoryActivity.class);
        View mug = card(page, "Mug The best is yet to come");
        // Plus raises the card's quantity from 1 to 2 before adding.
        press(mug.findViewById(R.id.productItemQuantityPlus));
        assertEquals("2", ((TextView) mug.findViewById(R.id.productItemQuantityValue)).getText().toString());
        press(mug.findViewById(R.id.productItemButton));
        pumpUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog layer = latestDialog();
        // The server holds exactly one line for the cookie's cart, with quantity 2.
        assertEquals(Arrays.asList("6:0:0 x 2"), stub().state().cartLines(G.getCookie().id_cart));
        // The cart icon counts quantity, not lines: one line of 2 shows "2".
        assertEquals("2", text(page, R.id.cartIconNumber));
        assertNotNull(find(layer.getWindow().getDecorView(), "Checkout"));
        layer.findViewById(R.id.layerCartButtonCheckout).performClick();
        // Checkout closes the layer and then starts the first order step.
        assertTrue(!layer.isShowing());
        follow(page, OrderStep1Activity.class);
    }

    @Test
    public void productsWithOptionsOpenTheirPageInsteadOfAdding() {
        MainActivity main = startApp();
        CategoryActivity page = clothes(main);
        // The t-shirt has options, so its add button opens its product page with id 1 and sends no
        // add_to_cart.
        press(card(page, "Hummingbird printed t-shirt").findViewById(R.id.productItemButton));
        Intent started = waitForStarted(page);
        assertEquals(ProductPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("id_product", 0));
        assertEquals(0, sent("add_to_cart"));
    }

    @Test
    public void aProductCardOpensTheProductPage() {
        MainActivity main = startApp();
        tap(main, "Accessories");
        CategoryActivity page = openList(main, CategoryActivity.class);
        card(page, "Mug The best is yet to come").performClick();
        ProductPageActivity product = follow(page, ProductPageActivity.class);
        // The card passes the mug's id, 6, to the product page.
        assertEquals(6, product.getIntent().getIntExtra("id_product", 0));
        waitText(product, "Mug The best is yet to come");
    }

    // ------------------------------------------------------------------ the shared list's rules

    /** Best sellers: 11 products, 4 a page, by sales. */
    static final List<String> BY_SALES = Arrays.asList("Mug The best is yet to come", "Hummingbird printed t-shirt",
            "Mug Today is a good day", "Hummingbird printed sweater", "Hummingbird notebook",
            "The best is yet to come framed poster", "The adventure begins framed poster", "Customizable mug",
            "Hummingbird cushion", "Today is a good day framed poster", "Brown bear notebook");

    /**
     * Starts the app anew on each call, so a second call in the same test sees only what G's
     * cookie kept from the first.
     */
    BestSalesProductsActivity bestSellersPage() {
        MainActivity main = startApp();
        drawer(main, "Top sellers");
        BestSalesProductsActivity page = openList(main, BestSalesProductsActivity.class);
        list(page);
        return page;
    }

    @Test
    public void pagingLoadsEachPageOnceInOrderAndStopsAtTheTotal() {
        BestSalesProductsActivity page = bestSellersPage();
        // Eleven products at four a page come as pages of 4, 4 and 3; a second pass sends no
        // further requests because every page is already loaded.
        assertEquals(BY_SALES, scrollThrough(page));
        int requests = sent("get_best_sales_products");
        scrollThrough(page);
        assertEquals(requests, sent("get_best_sales_products"));
    }

    @Test
    public void sortReloadsFromPageOneAndKeepsTheOrderOnLaterPages() {
        BestSalesProductsActivity page = bestSellersPage();
        // A one-pixel scroll loads the second page, so more than four items exist before sorting.
        list(page).scrollBy(0, 1);
        idle();
        loaded(page);
        assertTrue(list(page).getAdapter().getItemCount() > 4);
        int requests = sent("get_best_sales_products");
        press(page, R.id.commonProductListActionsButtonSort);
        choose("Name, A to Z");
        // The new sort must send at least one new request and store "name:asc" in the cookie.
        pumpUntil(() -> sent("get_best_sales_products") > requests);
        assertEquals("name:asc", G.getCookie().user_preferences.sort_option);
        List<String> sorted = new ArrayList<>(BY_SALES);
        // The expected order is the same eleven names, sorted by name ignoring case.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        // an older page's answer may hide the progress bar first: wait for the new first page itself
        RecyclerView rv = list(page);
        pumpUntil(() -> {
            // Each round nudges the list so it rebinds row 0 until the sorted first page shows.
            rv.scrollBy(0, 1);
            RecyclerView.ViewHolder first = rv.findViewHolderForAdapterPosition(0);
            return first != null && sorted.get(0).equals(
                    ((TextView) first.itemView.findViewById(R.id.productItemLabelName)).getText().toString());
        });
        assertEquals(sorted, scrollThrough(page));
        // the next list opens with the kept order
        BestSalesProductsActivity again = bestSellersPage();
        // Only the first page is compared, since a new list opens with the kept order from page
        // one.
        assertEquals(sorted.subList(0, 4), scrollThrough(again).subList(0, 4));
    }

    @Test
    public void gridListSwitchIsKeptForTheNextList() {
        BestSalesProductsActivity page = bestSellersPage();
        // The default list view type has no colours container in its rows.
        assertNull(list(page).getChildAt(0).findViewById(R.id.productItemColorsContainer));
        press(page, R.id.commonProductListActionsButtonSwitchView);
        settle();
        // The switch stores view type 1 in the cookie's preferences, and its rows have the colours
        // container.
        assertEquals(1, G.getCookie().user_preferences.product_list_view_type);
        assertNotNull(list(page).getChildAt(0).findViewById(R.id.productItemColorsContainer));
        // the t-shirt's row tells its colours; recycled for a product without, it tells none
        RecyclerView.ViewHolder row = list(page).findViewHolderForAdapterPosition(1);
        assertEquals("2 colors", ((TextView) row.itemView.findViewById(R.id.productItemColorsInfo)).getText().toString());
        // Rebinding the t-shirt's holder to position 0, whose product has no colours, must hide
        // the colour info again.
        list(page).getAdapter().bindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.productItemColorsInfo).getVisibility());
        BestSalesProductsActivity next = bestSellersPage();
        waitText(next, "Mug The best is yet to come");
        assertNotNull(list(next).getChildAt(0).findViewById(R.id.productItemColorsContainer));
        // The next list opens in the kept view type, with a span of 1.
        assertEquals(1, ((GridLayoutManager) list(next).getLayoutManager()).getSpanCount());
    }

    @Test
    public void aFilterWithNoResultsOffersClearAndThenTheFiltersAgain() {
        CategoryActivity page = clothes(startApp());
        CategoryFiltersActivity filters = openFilters(page);
        tap(filters, "Price");
        List<EditText> boxes = new ArrayList<>();
        collectBoxes(filters.getWindow().getDecorView(), boxes);
        // The first visible box in tree order gets 1000, which leaves no products in this
        // category.
        boxes.get(0).setText("1000");
        tap(filters, "Apply");
        returnResult(page, filters);
        assertEquals("There are no products in this list.", text(page, R.id.commonProductListEmptyWarning));
        assertEquals("\ue80d", text(page, R.id.commonProductListLabelFilter));
        // the clear icon drops the filter at once
        press(page, R.id.commonProductListActionsButtonFilter);
        loaded(page);
        waitText(page, "Hummingbird printed t-shirt");
        assertEquals(View.GONE, page.findViewById(R.id.commonProductListEmptyWarning).getVisibility());
        // and the button opens the filters again
        openFilters(page);
    }

    @Test
    public void aFilterHoldsOnEveryPage() {
        MainActivity main = startApp();
        tap(main, "More"); // "Popular products": the Home category, 11 products
        CategoryActivity page = openList(main, CategoryActivity.class);
        CategoryFiltersActivity filters = openFilters(page);
        tap(filters, "Availability");
        ((CheckBox) waitText(filters, "In stock (9)")).setChecked(true);
        tap(filters, "Apply");
        returnResult(page, filters);
        assertEquals("There are 9 products.", subtitle(page));
        // Nine in-stock products span three pages of at most four, and each page must keep the
        // filter.
        assertEquals(Arrays.asList("Hummingbird printed t-shirt", "Hummingbird printed sweater",
                "The best is yet to come framed poster", "The adventure begins framed poster",
                "Mug The best is yet to come", "Customizable mug", "Hummingbird notebook", "Brown bear notebook",
                "Hummingbird cushion"), scrollThrough(page));
    }

    static void collectBoxes(View v, List<EditText> out) {
        // Only visible boxes are collected, in depth-first order, so boxes.get(0) is the first one
        // shown.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectBoxes(((ViewGroup) v).getChildAt(i), out);
    }
}
