/*
 * Shows the products of one category, identified by the intent extras "id_category" and "name",
 * through the shared product-list base with the action "get_products_by_category". getExtraParams
 * sends the category id and any selected filters. Each reply reaches onProductsReceived, which
 * updates the title and the filter label. On the first reply only, it also adds the subcategory
 * view chosen by subcategories.type and an info button for the description. Filters are picked in
 * CategoryFiltersActivity, started with request code 1; the returned JSON is stored and
 * resetPaging reloads the list.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.DrawerHelper;
import ir.torravel.prestashop.Classes.ExpandableCard;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.productlist.ColoredCategoryAdapter;
import ir.torravel.prestashop.productlist.SubcategoryGridAdapter;
import ir.torravel.prestashop.productlist.SubcategoryListAdapter;

import java.util.HashMap;
import java.util.Objects;

public class CategoryActivity extends CommonProductListActivity {
    private String categoryId;
    private String categoryName;
    /**
     * The 8 dp card margin, converted to pixels when the activity object is constructed.
     */
    private int cardMargin = ToolsCore.dpToPx(8);
    private CoordinatorLayout filterContainer;
    private TextView filterLabel;
    /**
     * Guards the one-time setup in onProductsReceived, so later replies do not add the subcategory
     * views or info button again.
     */
    private boolean initialized = false;
    /**
     * JSON string returned by the filter screen. Null or empty means no filter is selected, and
     * only a non-empty value is sent as selected_filters.
     */
    private String selectedFilters;
    /**
     * Null until addSubcategoriesTitleCard runs. showTitleCard and showSubcategoryList dereference
     * it, and they are reached only from handlers created after the card exists.
     */
    private CardView subcategoriesCard = null;
    /**
     * Emptied in bindFilterViews; only the drop-down subcategory types add views to it.
     */
    private ViewGroup topLayer;

    /**
     * Builds a vertical subcategory list inside an expandable card at the top of topLayer, plus a
     * title card from addSubcategoriesTitleCard. When startOpen is true, the list starts shown
     * through showSubcategoryList. Otherwise the title card starts shown through showTitleCard.
     */
    private void addExpandableSubcategories(ProductCore.GetProductListData data, boolean startOpen) {
        RecyclerView recycler = new RecyclerView(this);
        recycler.setHasFixedSize(true);
        recycler.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recycler.setAdapter(new SubcategoryListAdapter(this, data.subcategories.categories));
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The title card is created first because the showTitleCard or showSubcategoryList call at
        // the end of this method dereferences subcategoriesCard.
        addSubcategoriesTitleCard(data.subcategories.name);
        // Inflated against topContainer only for its layout params; the wrapper is added to
        // topLayer below.
        CardView wrapper = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, this.topContainer, false);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapperParams.setMargins(this.cardMargin, this.cardMargin, this.cardMargin, this.cardMargin);
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setVisibility(View.VISIBLE);
        ExpandableCard expandableCard = new ExpandableCard(wrapper);
        expandableCard.configure(data.subcategories.name, recycler, view -> CategoryActivity.this.showTitleCard());
        // Expanded at once, so the list is visible whenever topLayer is shown. The card's own
        // handler and a tap on topLayer both switch back to the title card.
        expandableCard.expand();
        // Index 0 places the wrapper above anything else in topLayer.
        this.topLayer.addView(wrapper, 0);
        this.topLayer.setOnClickListener(v -> CategoryActivity.this.showTitleCard());
        if (startOpen) {
            showSubcategoryList();
        } else {
            showTitleCard();
        }
    }

    /**
     * visible controls the whole filter button container. A null text hides the label; for
     * example, setFilterLabel(true, null) shows the button without any label.
     */
    private void setFilterLabel(boolean visible, String text) {
        this.filterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (text == null) {
            this.filterLabel.setVisibility(View.GONE);
            return;
        }
        this.filterLabel.setText(text);
        this.filterLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a horizontal strip of subcategories colored from the configured subcategories_bg and
     * subcategories_fg, with item padding converted from data.subcategories.padding in dp, and
     * inserts it at the top of topContainer.
     */
    private void addColoredSubcategories(ProductCore.GetProductListData data) {
        RecyclerView recycler = new RecyclerView(this);
        // With clipToPadding off, items scroll through the 4 dp side padding instead of being
        // clipped at it.
        recycler.setClipToPadding(false);
        recycler.setPadding(ToolsCore.dpToPx(4), 0, ToolsCore.dpToPx(4), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        recycler.setLayoutParams(params);
        int itemBackground = ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_bg);
        int itemForeground = ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_fg);
        recycler.setAdapter(new ColoredCategoryAdapter(this, data.subcategories.categories, itemBackground, itemForeground, ToolsCore.dpToPx(data.subcategories.padding)));
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.topContainer.addView(recycler, 0);
    }

    private void addSubcategoryRow(ProductCore.GetProductListData data) {
        int itemsInRow;
        switch (ToolsCore.detectScreenSize(this)) {
            case Mobile:
                itemsInRow = data.subcategories.items_in_mobile;
                break;
            case Phablet:
                itemsInRow = data.subcategories.items_in_phablet;
                break;
            default:
                itemsInRow = data.subcategories.items_in_tablet;
                break;
        }
        // Each cell gets an equal share of topContainer's current width. For example, 1080 px and
        // 4 items give 270 px, and an item count of 0 or less is treated as 1.
        int cellWidth = ((this.topContainer.getWidth() - 0) - 0) / Math.max(itemsInRow, 1);
        RecyclerView recycler = new RecyclerView(this);
        recycler.setHasFixedSize(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        recycler.setLayoutParams(params);
        recycler.setAdapter(new SubcategoryGridAdapter(this, data.subcategories, cellWidth));
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.topContainer.addView(recycler, 0);
    }

    private void showDescription(String title, String html) {
        // The description HTML and the category name are handed to WebViewActivity as the "html"
        // and "title" extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Adds the title card at the top of topContainer with a half-size bottom margin. Its handler
     * calls showSubcategoryList, which hides the card and shows topLayer.
     */
    private void addSubcategoriesTitleCard(String title) {
        this.subcategoriesCard = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, this.topContainer, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(this.cardMargin, this.cardMargin, this.cardMargin, this.cardMargin / 2);
        this.subcategoriesCard.setLayoutParams(params);
        this.subcategoriesCard.setVisibility(View.VISIBLE);
        this.topContainer.addView(this.subcategoriesCard, 0);
        // The title card gets no content view, so it shows only the title, and its handler opens
        // the list.
        new ExpandableCard(this.subcategoriesCard).configure(title, null, view -> CategoryActivity.this.showSubcategoryList());
    }

    private void showTitleCard() {
        // Card visible and topLayer GONE. showSubcategoryList does the reverse, so the two are
        // shown one at a time.
        this.subcategoriesCard.setVisibility(View.VISIBLE);
        this.topLayer.setVisibility(View.GONE);
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        // Throws NullPointerException when the intent has no extras; the id and name themselves
        // may still be null.
        Objects.requireNonNull(extras);
        this.categoryId = extras.getString("id_category");
        this.categoryName = extras.getString("name");
    }

    private void onFilterButtonClicked() {
        // The clear icon resets the selected filters; otherwise the filter screen opens
        if (this.filterLabel.getVisibility() == View.VISIBLE && this.filterLabel.getText().equals("\ue80d")) {
            this.selectedFilters = null;
            // After the filters are cleared, resetPaging reloads the list, and getExtraParams no
            // longer sends selected_filters.
            resetPaging();
            return;
        }
        // The filter block is handed over through a static field before launch; the result comes
        // back to onActivityResult with request code 1.
        CategoryFiltersActivity.filterBlock = getFilterBlock();
        startActivityForResult(new Intent(this, CategoryFiltersActivity.class), 1);
    }

    /**
     * Colors the filter button and label from the configuration, hides the label until the first
     * reply, and empties topLayer.
     */
    private void bindFilterViews() {
        this.filterContainer = findViewById(R.id.commonProductListActionsButtonFilterContainer);
        CustomButton filterButton = findViewById(R.id.commonProductListActionsButtonFilter);
        filterButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        filterButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        filterButton.setOnClickListener(view -> CategoryActivity.this.onFilterButtonClicked());
        this.filterLabel = findViewById(R.id.commonProductListLabelFilter);
        this.filterLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        this.filterLabel.setVisibility(View.GONE);
        this.topLayer = findViewById(R.id.commonProductListTopLayer);
        this.topLayer.removeAllViews();
    }

    private void showSubcategoryList() {
        // INVISIBLE rather than GONE, so the card keeps its space while topLayer is shown.
        this.subcategoriesCard.setVisibility(View.INVISIBLE);
        this.topLayer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProductsReceived(ProductCore.GetProductListData data) {
        HomeLayoutBuilder.setupToolbarTitle(this, data.name);
        if ((data.filter_block == null || data.filter_block.filters == null || data.filter_block.filters.size() == 0) || data.total == 0) {
            if (ToolsCore.isNullOrEmpty(this.selectedFilters)) {
                setFilterLabel(false, null);
            } else {
                setFilterLabel(true, "\ue80d");
            }
        } else if (ToolsCore.isNullOrEmpty(this.selectedFilters)) {
            setFilterLabel(true, null);
        } else {
            setFilterLabel(true, "\ue804");
        }
        if (!this.initialized) {
            this.initialized = true;
            // Missing or empty subcategories add nothing, and so does a type that matches none of
            // the four cases.
            if (!(data.subcategories == null || data.subcategories.categories == null || data.subcategories.categories.size() <= 0)) {
                switch (data.subcategories.type) {
                    case CategoryCore.SubcategoriesType.SLIDER_NO_IMAGE:
                        addColoredSubcategories(data);
                        break;
                    case CategoryCore.SubcategoriesType.SLIDER_WITH_IMAGE:
                        addSubcategoryRow(data);
                        break;
                    case CategoryCore.SubcategoriesType.DROP_DOWN_CLOSED:
                        addExpandableSubcategories(data, false);
                        break;
                    case CategoryCore.SubcategoriesType.DROP_DOWN_OPENED:
                        addExpandableSubcategories(data, true);
                        break;
                }
            }
            if (!ToolsCore.isNullOrWhiteSpace(data.description)) {
                CustomButton infoButton = findViewById(R.id.commonProductListActionsButtonInfo);
                infoButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
                infoButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
                infoButton.setVisibility(View.VISIBLE);
                // The listener captures this first reply's name and description.
                infoButton.setOnClickListener(view -> CategoryActivity.this.showDescription(data.name, data.description));
            }
        }
    }

    @Override
    protected String getRequestAction() {
        return "get_products_by_category";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result keeps the current filters.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // The new JSON replaces the previous selection, and resetPaging restarts the listing
            // with it.
            this.selectedFilters = data.getStringExtra("jsonSelectedFilters");
            resetPaging();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        // The drawer layout is used only when the configuration value is exactly 1.
        if (G.getConfiguration().drawer_menu_in_product_list == 1) {
            setContentView(R.layout.common_product_list_drawer);
            DrawerHelper.setup(this, false);
        } else {
            setContentView(R.layout.common_product_list);
        }
        // Extras are read first because the toolbar title below uses categoryName.
        readExtras();
        HomeLayoutBuilder.setupToolbarTitle(this, this.categoryName);
        // Filter views and topLayer are bound before resetPaging, because onProductsReceived uses
        // filterLabel, filterContainer and topLayer.
        bindFilterViews();
        super.initViews();
        resetPaging();
    }

    @Override
    protected HashMap<String, String> getExtraParams() {
        // A new map is built on each call; selected_filters is left out when it is null or empty.
        HashMap<String, String> map = new HashMap<>();
        map.put("id_category", this.categoryId);
        if (!ToolsCore.isNullOrEmpty(this.selectedFilters)) {
            map.put("selected_filters", this.selectedFilters);
        }
        return map;
    }
}
