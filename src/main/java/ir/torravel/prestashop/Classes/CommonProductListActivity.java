/*
 * Base for product list screens: it requests pages of products, shows them in one RecyclerView,
 * loads the next page on scroll, and offers a sort spinner and a list/grid switch. loadProducts
 * sends the request for `page` with the sort option and subclass extras. handleResponse decodes
 * the reply and passes good data to onProductsLoaded, which builds the list on the first page and
 * appends on later ones. The fields page, loading, hasMore and total are shared by the scroll
 * listener, the sort handlers and the response path. initViews must run before resetPaging,
 * because the load and response paths use the progress bar it binds.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.enums.ScreenSize;
import ir.torravel.prestashop.productlist.ProductAdapter;

import java.util.HashMap;
import java.util.Map;

// Base activity for screens that show a paged list or grid of products
// with sort and list/grid switch actions

@SuppressLint("Registered")
public class CommonProductListActivity extends CartAwareActivity {
    /**
     * Bound in initViews and exposed for subclasses; this class does nothing else with it.
     */
    protected ViewGroup topContainer;

    private ViewGroup productsContainer;
    private ProgressBar pageProgressBar;
    private Spinner sortSpinner;
    /**
     * Maps spinner position to sort key; setupSort fills it and onSortChanged reads it.
     */
    private SparseArray<String> sortOrders = new SparseArray<>();
    private TextView emptyWarning;
    private CustomButton switchViewButton;
    private CustomButton sortButton;

    private ScreenSize screenSize;

    /**
     * Set from the layout on the first render, clamped to at least 1, and reused by the view
     * switch when it builds a new layout manager.
     */
    private int gridColumns;
    private int listColumns;

    private RecyclerView recyclerView;
    private Blocklayered.FilterBlock filterBlock = null;

    /**
     * hasMore turns true once any page returns products and is only reset by resetPaging; page is
     * the next page to request and only advances after a non-empty page arrives.
     */
    private boolean hasMore = false;
    private boolean loading = false;
    private int page = 1;
    /**
     * Total product count from the latest response; the scroll listener stops asking for pages
     * once the adapter holds this many.
     */
    private int total = 0;

    /**
     * Saved first-visible positions for each view mode; -1 means none saved yet.
     */
    private int gridScrollPosition = -1;
    private int listScrollPosition = -1;
    /**
     * Only stamped when sending a request fails, so the one-second wait in loadProducts follows a
     * failed send.
     */
    private long lastLoadTime = 0;

    private ProductAdapter adapter = null;

    // child classes override this and provide the request action
    protected String getRequestAction() {
        return null;
    }

    // child activities may override this
    protected void onProductsReceived(ProductCore.GetProductListData productList) {

    }

    // child activities may override this
    protected HashMap<String, String> getExtraParams() {
        return null;
    }

    protected Blocklayered.FilterBlock getFilterBlock() {
        return filterBlock;
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // Even when the base class rejects the response, loading is cleared for this action so a
        // later scroll or sort change can request again.
        if (!super.handleResponse(success, tag, action, content)) {
            if (action.equals(getRequestAction())) {
                loading = false;
                pageProgressBar.setVisibility(View.GONE);
            }
            return false;
        }

        if (action.equals(getRequestAction())) {
            // The reply is checked in four steps: an undecodable reply or missing data shows a
            // generic failure, and error lists at either level are displayed.
            ProductCore.GetProductListResponse result = ToolsCore.jsonDecode(content, ProductCore.GetProductListResponse.class);
            if (result == null) {
                ToolsCore.operationFailed();
            } else if (result.hasError) {
                ToolsCore.displayErrors(this, result.errors);
            } else if (result.data == null) {
                ToolsCore.operationFailed();
            } else if (result.data.hasError) {
                ToolsCore.displayErrors(this, result.data.errors);
            } else {
                // page is still 1 here only for the first page's reply, because it advances in
                // onProductsLoaded, so the sort flag and the subclass hook run once per reset.
                if (page == 1) {
                    if (result.data.no_sort == 1) {
                        sortButton.setVisibility(View.GONE);
                    }

                    onProductsReceived(result.data);
                }

                // Overwritten by every page, so the latest page's total and filter block win.
                total = result.data.total;
                filterBlock = result.data.filter_block;

                onProductsLoaded(result.data);
            }

            // Reached for every outcome for this action, including decode failures and server
            // errors, so loading never stays true after a response.
            loading = false;
            pageProgressBar.setVisibility(View.GONE);
        }

        return true;
    }

    protected void initViews() {
        // productsContainer must be bound before updateScreenSize posts to it. setupSort uses
        // sortButton with no null check, and also sortSpinner when sort options exist, so the
        // layout must provide both.
        topContainer = findViewById(R.id.commonProductListTopContainer);
        productsContainer = findViewById(R.id.commonProductListProductsContainer);
        pageProgressBar = findViewById(R.id.commonProductListProgressBar);
        HomeLayoutBuilder.tintProgressBar(pageProgressBar);
        sortSpinner = findViewById(R.id.commonProductListSpinnerSort);
        emptyWarning = findViewById(R.id.commonProductListEmptyWarning);
        switchViewButton = findViewById(R.id.commonProductListActionsButtonSwitchView);
        sortButton = findViewById(R.id.commonProductListActionsButtonSort);

        bindCartButton();
        updateScreenSize();
        setupSort();

        if (switchViewButton != null) {
            setupViewSwitch();
        }

        if (emptyWarning != null) {
            styleEmptyWarning();
        }

        BottomRibbonCore.initBottomRibbon(this, "product-list");
    }

    /**
     * Does not clear loading, so a call made while a request is in flight returns early from
     * loadProducts.
     */
    protected void resetPaging() {
        hasMore = false;
        page = 1;
        loadProducts();
    }

    private void loadProducts() {
        if (loading) {
            return;
        }

        // throttle repeated load attempts to one per second
        if (System.currentTimeMillis() - lastLoadTime < 1000) {
            return;
        }

        // Set before sending so scroll events during the request do not start a second one;
        // handleResponse or the failure branch below clears it.
        loading = true;

        HashMap<String, String> parameters = new HashMap<>();
        // Extras are added after p and order, so a subclass extra with the same key replaces them.
        parameters.put("p", String.valueOf(page));

        if (sortSpinner != null && G.getCookie().user_preferences.sort_option != null) {
            parameters.put("order", G.getCookie().user_preferences.sort_option);
        }

        HashMap<String, String> extraParams = getExtraParams();
        if (extraParams != null && extraParams.size() > 0) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }

        tag = RequestHelper.sendRequest(this, getRequestAction(), parameters);
        // With no tag, a first page that cannot be sent closes the screen, while a later page only
        // unlocks loading and starts the one-second wait.
        if (tag == null) {
            if (page == 1) {
                finish();
            } else {
                loading = false;
                lastLoadTime = System.currentTimeMillis();
            }
        } else {
            pageProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is cleared on page 1 so a re-sort replaces the old items. An empty later page
     * changes nothing: page stays put and hasMore stays true. For example, a full page 1 moves
     * page to 2.
     */
    private void onProductsLoaded(ProductCore.GetProductListData data) {
        if (page == 1 && adapter != null) {
            adapter.clearProducts();
        }

        if (data.layout == null || data.layout.products == null || data.layout.products.size() == 0) {
            if (page == 1) {
                if (emptyWarning != null) {
                    emptyWarning.setText(data.message);
                    emptyWarning.setVisibility(View.VISIBLE);
                }

                showMessage(0, data.message);
            }
        } else {
            if (emptyWarning != null) {
                emptyWarning.setVisibility(View.GONE);
            }

            hasMore = true;
            page++;

            showMessage(data.layout.products.size(), data.message);

            renderProducts(data);
        }
    }

    /**
     * A zero count blanks the action bar title; otherwise the server message becomes the title.
     */
    private void showMessage(int resultCount, String message) {
        if (resultCount == 0) {
            HomeLayoutBuilder.setActionBarTitle(this, "");
        } else {
            HomeLayoutBuilder.setActionBarTitle(this, message);
        }
    }

    /**
     * Only the first non-empty page builds the adapter and RecyclerView; every later page is
     * appended to the existing adapter.
     */
    private void renderProducts(ProductCore.GetProductListData data) {
        LayoutCore.Layout layout = data.layout;

        if (adapter != null) {
            adapter.addProducts(layout.products);

            return;
        }

        // The posted detection from updateScreenSize may not have run yet, so detection is done
        // here directly.
        if (screenSize == null) {
            screenSize = ToolsCore.detectScreenSize(this);
        }

        int gridHeight;
        int listHeight;

        // Any size other than Mobile or Phablet uses the tablet values.
        switch (screenSize) {
            case Mobile:
                gridColumns = layout.product_grid_items_in_mobile;
                listColumns = layout.product_list_items_in_mobile;
                gridHeight = layout.product_grid_height_in_mobile;
                listHeight = layout.product_list_height_in_mobile;
                break;
            case Phablet:
                gridColumns = layout.product_grid_items_in_phablet;
                listColumns = layout.product_list_items_in_phablet;
                gridHeight = layout.product_grid_height_in_phablet;
                listHeight = layout.product_list_height_in_phablet;
                break;
            default:
                gridColumns = layout.product_grid_items_in_tablet;
                listColumns = layout.product_list_items_in_tablet;
                gridHeight = layout.product_grid_height_in_tablet;
                listHeight = layout.product_list_height_in_tablet;
                break;
        }

        // GridLayoutManager rejects a span count below 1, so a missing or zero setting becomes one
        // column.
        if (gridColumns < 1) {
            gridColumns = 1;
        }

        if (listColumns < 1) {
            listColumns = 1;
        }

        int viewType = getViewType();

        int padding = ToolsCore.dpToPx(4);

        // Missing or non-positive heights fall back to 250, which is converted from dp like the
        // configured values.
        if (gridHeight <= 0) {
            gridHeight = 250;
        }

        if (listHeight <= 0) {
            listHeight = 250;
        }

        adapter = new ProductAdapter(this, layout, ToolsCore.dpToPx(gridHeight), ToolsCore.dpToPx(listHeight), viewType);
        recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // With clipToPadding off, the 4 dp padding stays around the content but items can scroll
        // through it.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(padding, padding, padding, padding);

        int columns;
        // View type 2 is grid; any other value is treated as list. A layout may lack the switch
        // button (see initViews).
        if (viewType == 2) {
            columns = gridColumns;
            if (switchViewButton != null) switchViewButton.setTexts(null, "\ue811");
        } else {
            columns = listColumns;
            if (switchViewButton != null) switchViewButton.setTexts(null, "\ue810");
        }

        // List mode is also a GridLayoutManager, using listColumns spans, so the scroll listener's
        // cast holds in both modes.
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        LinearLayout.LayoutParams recyclerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(recyclerLp);

        // load the next page when the last item is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                int lastVisibleItem = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();

                // The next page loads only when the last item is visible, a page has come back
                // with products, and fewer items are held than the total. For example, with total
                // 45 and 40 items loaded, reaching position 39 loads the next page. The loading
                // flag stops repeat calls while it is in flight.
                if (lastVisibleItem == adapter.getItemCount() - 1 && hasMore && adapter.getItemCount() < total) {
                    loadProducts();
                }
            }
        });

        // The list is added only once, because later calls return after adding products.
        productsContainer.addView(recyclerView);
    }

    // 1 is list view, 2 is grid view
    private int getViewType() {
        // The cookie preference wins, then the configured default, then 2. For example, cookie 0
        // and config 0 give grid.
        int viewType = G.getCookie().user_preferences.product_list_view_type;

        if (viewType == 0) {
            viewType = G.getConfiguration().default_view_type;

            if (viewType == 0) {
                viewType = 2;
            }
        }

        return viewType;
    }

    private void styleEmptyWarning() {
        emptyWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
        emptyWarning.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.warning_bg));
        emptyWarning.setVisibility(View.GONE);
    }

    /**
     * Sets colours and the current icon, then installs a click handler that is ignored until the
     * list has been built.
     */
    private void setupViewSwitch() {
        switchViewButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        switchViewButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        int currentViewType = getViewType();
        if (currentViewType == 2) {
            switchViewButton.setTexts(null, "\ue811");
        } else {
            switchViewButton.setTexts(null, "\ue810");
        }

        switchViewButton.setOnClickListener(view -> {
            if (recyclerView == null) {
                return;
            }

            if (adapter == null) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Overwritten in both branches below.
            int scrollPosition = gridScrollPosition;
            int totalItems = adapter.getItemCount();

            // The new mode is saved to the cookie so getViewType returns it the next time the
            // screen opens.
            int newViewType = adapter.toggleLayout();

            G.getCookie().user_preferences.product_list_view_type = newViewType;
            G.getCookie().write();

            GridLayoutManager newLayoutManager;

            if (newViewType == 1) {
                switchViewButton.setTexts(null, "\ue810");

                // Switching to list records the first fully visible item, or the first partly
                // visible item plus one, but not past the last item.
                if (layoutManager != null) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                    listScrollPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (listScrollPosition == RecyclerView.NO_POSITION) {
                        listScrollPosition = gridLayoutManager.findFirstVisibleItemPosition();

                        if (listScrollPosition < totalItems - 1) {
                            listScrollPosition++;
                        }
                    }
                }

                scrollPosition = listScrollPosition;
                int diff = gridScrollPosition - scrollPosition;
                newLayoutManager = new GridLayoutManager(this, listColumns);

                // If the position saved on entering grid is ahead of the current one by fewer than
                // gridColumns, it is in the same row, so that exact item is used. For example,
                // with 3 columns, a saved position of 7 and a current position of 6 give a diff of
                // 1, so the list scrolls to 7.
                if (gridScrollPosition > -1 && diff > 0 && diff < gridColumns) {
                    scrollPosition = gridScrollPosition;
                }
            } else {
                switchViewButton.setTexts(null, "\ue811");

                // Switching to grid saves the list's first visible item the same way and scrolls
                // the grid to it.
                if (layoutManager != null) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                    gridScrollPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if (gridScrollPosition == RecyclerView.NO_POSITION) {
                        gridScrollPosition = gridLayoutManager.findFirstVisibleItemPosition();

                        if (gridScrollPosition < totalItems - 1) {
                            gridScrollPosition++;
                        }
                    }
                }

                scrollPosition = gridScrollPosition;
                newLayoutManager = new GridLayoutManager(this, gridColumns);
            }

            recyclerView.setLayoutManager(newLayoutManager);
            // Items are rebound in the new view type before scrolling, so the position is applied
            // to the new manager.
            adapter.notifyDataSetChanged();
            newLayoutManager.scrollToPosition(scrollPosition);
        });
    }

    private void updateScreenSize() {
        // The post defers detection until the container has been laid out.
        productsContainer.post(() -> screenSize = ToolsCore.detectScreenSize(this));
    }

    private void setupSort() {
        // The click only opens the spinner after the list exists; the listener is set before the
        // empty-options check, which hides the button.
        sortButton.setOnClickListener(view -> {
            if (recyclerView == null) {
                return;
            }

            if (adapter == null) {
                return;
            }

            sortSpinner.performClick();
        });

        if (G.getConfiguration().product_sort_options == null || G.getConfiguration().product_sort_options.size() == 0) {
            sortButton.setVisibility(View.GONE);
            return;
        }

        sortButton.setTexts(null, "\uf15d");
        sortButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        sortButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        sortButton.setVisibility(View.VISIBLE);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

        int position = 0;
        int orderSpinnerCurrentPosition = 0;

        // Keys come from product_sort_orders by index and labels from product_sort_options by key,
        // so spinner position equals the index. If the saved option matches no key, position 0 is
        // selected.
        for (int i = 0; i < G.getConfiguration().product_sort_options.size(); i++) {
            String sortMethod = G.getConfiguration().product_sort_orders.get(i);
            spinnerAdapter.add(G.getConfiguration().product_sort_options.get(sortMethod));
            sortOrders.put(position, sortMethod);

            if (sortMethod != null && sortMethod.equals(G.getCookie().user_preferences.sort_option)) {
                orderSpinnerCurrentPosition = position;
            }

            position++;
        }

        sortSpinner.setAdapter(spinnerAdapter);
        sortSpinner.setSelection(orderSpinnerCurrentPosition);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSortChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onSortChanged();
            }
        });
    }

    /**
     * Saves the selected key to the cookie. It reloads only when total is above 1, so a selection
     * callback that arrives before any response, while total is still 0, just stores the option.
     */
    private void onSortChanged() {
        if (sortSpinner == null) {
            return;
        }

        int position = sortSpinner.getSelectedItemPosition();

        if (sortOrders.indexOfKey(position) > -1) {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.sort_option = sortOrders.get(position);
            cookie.write();
        }

        if (total > 1) {
            reloadFirstPage();
        }
    }

    /**
     * Does nothing unless some page has returned products, since hasMore starts false.
     */
    private void reloadFirstPage() {
        if (hasMore) {
            page = 1;
            // A page still loading would be taken for the new first page: the new request
            // replaces its tag, so its answer is dropped.
            loading = false;
            loadProducts();
        }
    }
}
