/*
 * Shows the shop's home screen: it fetches the shop description with a "get_home_page" request,
 * then builds the drawer menus, home rows, header, buttons and bottom ribbon from the decoded
 * response. The response is kept in the static shopInfo, so a later creation of this activity
 * renders straight from it without a new request. Navigation extras from the launching intent
 * (order history, product page or category page) are handled once and then cleared. The drawer
 * header shows the customer's name and toggles between the main menu and the account shortcuts
 * list. When the customer changes, the home page is reloaded if the configuration marks it as
 * dynamic.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.DrawerHelper;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.FabController;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.productlist.AccountOptionsAdapter;

import java.util.Date;
import java.util.HashMap;

public class MainActivity extends CartAwareActivity {

    /**
     * Cached home-page response shared across instances; onCreate renders from it when it is
     * non-null instead of sending a new request.
     */
    public static WebServiceCore.GetShopInfoResponse shopInfo = null;
    private DrawerLayout drawerLayout;
    private Bundle pendingExtras = null;
    private View menuView;
    private TextView customerNameView;
    private TextView arrowView;
    private CustomButton userButton;
    private CustomButton searchButton;
    private RecyclerView shortcutsList;
    private ProgressBar progressBar;
    /**
     * Customer id the current home page was built for; refreshCustomerIfChanged compares it with
     * the cookie to decide whether to reload.
     */
    private Integer customerId = G.getCookie().id_customer;
    private ConstraintLayout navHeader;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isActive = false;

    /**
     * Sends the home-page request with the app's version name; the reply arrives in
     * handleResponse, which passes it to showShopInfo.
     */
    private void loadHomePage(boolean homeAfterCreation) {
        // On first creation the toolbar stays hidden until renderHome makes it visible again; a
        // reload after a customer change keeps it showing.
        if (homeAfterCreation) {
            // hide toolbar during loading
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }
        HomeLayoutBuilder.tintProgressBar(progressBar);
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> post = new HashMap<>();
        String currentVersion = ToolsCore.getVersionName(this);
        post.put("version_name", currentVersion);
        // The returned tag is kept on the activity so the response can be matched to this request.
        tag = RequestHelper.sendRequest(this, "get_home_page", post);
    }

    private void setShortcutsVisible(boolean visible) {
        // Asking to show the shortcuts with none configured opens the account page instead and
        // closes the drawer.
        if (visible) {
            // show account shortcuts
            if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0) {
                menuView.setVisibility(View.GONE);
                shortcutsList.setVisibility(View.VISIBLE);
                // The arrow glyph also records the toggle state; onHeaderClicked reads it back to
                // decide which way to switch.
                arrowView.setText("\ue809");
            } else {
                // show account page
                ToolsCore.gotoUserAccount(this);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        } else {
            menuView.setVisibility(View.VISIBLE);
            shortcutsList.setVisibility(View.GONE);
            arrowView.setText("\ue80a");
        }
    }

    /**
     * Runs the navigation requested by the intent extras, checking in order order history, product
     * page and category page; only the first flag equal to "yes" takes effect.
     */
    private void handlePendingExtras() {
        if (pendingExtras == null)
            return;
        String orderHistory = pendingExtras.getString("gotoOrderHistory");
        String productPage = pendingExtras.getString("gotoProductPage");
        String categoryPage = pendingExtras.getString("gotoCategoryPage");
        if (orderHistory != null && orderHistory.equals("yes"))
            requestCustomerOrders(Tr.trans("Order history"));
        else if (productPage != null && productPage.equals("yes"))
            openProductPage(pendingExtras.getInt("id_product"), pendingExtras.getInt("id_product_attribute"), null);
        else if (categoryPage != null && categoryPage.equals("yes")) {
            int idCategory = pendingExtras.getInt("id_category");
            ToolsCore.gotoCategoryPage(this, idCategory, null);
        }
        // Clearing the extras makes each intent act at most once, even though both onCreate and
        // renderHome call this method.
        pendingExtras = null;
    }

    private void showShopInfo(String response) {
        // deserialize the response
        WebServiceCore.GetShopInfoResponse getShopInfoResponse;
        getShopInfoResponse = ToolsCore.jsonDecode(response, WebServiceCore.GetShopInfoResponse.class);
        // A response that fails to decode or has no data renders nothing; the progress bar has
        // already been hidden by handleResponse.
        if (getShopInfoResponse != null && getShopInfoResponse.data != null) {
            CookieCore.update(getShopInfoResponse);
            // The app's own texts and direction follow the page's language (changed in the drawer).
            G.setLocalization(getShopInfoResponse.data.localization);
            shopInfo = getShopInfoResponse;
            renderHome();
        }
    }

    /**
     * Reloads the home page only when the cookie's customer differs from the recorded one and the
     * dynamic home page is active; otherwise the recorded id is left unchanged.
     */
    private void refreshCustomerIfChanged() {
        // if current customer is changed
        if (customerId != G.getCookie().id_customer) {
            // check if we need dynamic home page
            if (G.getConfiguration().dynamic_home_page == ConfigurationCore.Configuration.DYNAMIC_HOME_PAGE_ACTIVE) {
                // set current customer
                customerId = G.getCookie().id_customer;
                loadHomePage(false);
            }
        }
    }


    private void addSearchLayer() {
        ViewGroup appBar = findViewById(R.id.mainAppBarLayout);

        // Inflated without attaching so it gets the app bar's layout params, then added explicitly
        // at the end.
        View searchLayer = getLayoutInflater().inflate(R.layout.layer_search, appBar, false);
        searchLayer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));

        View searchContainer = searchLayer.findViewById(R.id.layerSearchInnerContainer);
        searchContainer.setBackground(HomeLayoutBuilder.createRoundedBackground(G.getConfiguration().colors.h_search_in_header_bg, 4));
        searchContainer.setOnClickListener(v -> openSearch());

        TextView searchText = searchLayer.findViewById(R.id.layerSearchText);
        searchText.setText(G.getConfiguration().h_search_in_header_text);
        searchText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));
        TextView searchIcon = searchLayer.findViewById(R.id.layerSearchIcon);
        searchIcon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));

        appBar.addView(searchLayer);
    }

    /**
     * Decides from review_on_exit whether to open the review page when leaving the app: -2 and 0
     * never ask, -1 asks only if no review time has been stored yet, and a positive N asks once N
     * days have passed since the last one.
     */
    private void maybeAskReview() {
        boolean askReview = false;
        int reviewOnExit = G.getConfiguration().review_on_exit;
        long now = new Date().getTime();
        long lastReview = G.getCookie().user_preferences.last_review;
        switch (reviewOnExit) {
            default:
                // For N = 7 the interval is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms added to the
                // last review time.
                askReview = (lastReview + ((long) reviewOnExit * 24 * 60 * 60 * 1000)) < now;
                break;
            case -2:
                break;
            case 0:
                break;
            case -1:
                askReview = lastReview == 0;
                break;
        }

        if (askReview) {
            // The current time is stored before opening the review page so the interval starts
            // again from now.
            G.getCookie().user_preferences.last_review = now;
            G.getCookie().write();
            ToolsCore.openCafebazaarReview(this);
        }
    }

    /**
     * Looks up the views and applies configuration flags; a flag equal to 1 enables the user
     * button, the search button and the search layer, and any other value hides the first two.
     */
    protected void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.mainPageProgressBar);
        userButton = findViewById(R.id.appBarMainUser);

        if (G.getConfiguration().display_account_in_header == 1)
            userButton.setOnClickListener(v -> openAccount());
        else
            userButton.setVisibility(View.GONE);

        searchButton = findViewById(R.id.appBarMainSearch);
        if (G.getConfiguration().display_search_in_header == 1)
            searchButton.setOnClickListener(v -> openSearch());
        else
            searchButton.setVisibility(View.GONE);


        customerNameView = findViewById(R.id.navHeaderMainCustomerDisplay);
        customerNameView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        customerNameView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);


        arrowView = findViewById(R.id.navHeaderMainArrow);
        arrowView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        menuView = findViewById(R.id.mainMenu);
        navHeader = findViewById(R.id.navHeaderMainContainer);

        shortcutsList = findViewById(R.id.mainUserShortcuts);
        // The adapter is attached only when shortcuts exist; otherwise the list stays empty and
        // setShortcutsVisible sends the user to the account page.
        if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0) {
            AccountOptionsAdapter customerShortcuts = new AccountOptionsAdapter(this, G.getConfiguration().user_shortcuts, drawerLayout);
            shortcutsList.setAdapter(customerShortcuts);
            shortcutsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }

        if (G.getConfiguration().display_h_search_in_header == 1)
            addSearchLayer();
    }

    /**
     * With a customer shown, a click toggles between menu and shortcuts; otherwise it closes the
     * drawer and opens the account page so the user can log in.
     */
    private void onHeaderClicked() {
        if (G.hasCustomerDisplay())
            setShortcutsVisible(arrowView.getText().equals("\ue80a"));
        else {
            drawerLayout.closeDrawer(GravityCompat.START);
            ToolsCore.gotoUserAccount(this); // open account panel
        }
    }

    /**
     * Builds the whole screen from shopInfo; it is called both right after a response arrives and
     * in onCreate when a cached response exists.
     */
    private void renderHome() {
        // set menus
        DrawerHelper.menus = shopInfo.data.menus;
        DrawerHelper.setup(this, true);

        LinearLayout bodyContainer = findViewById(R.id.content_main_container);
        // Old rows are removed so a reload after a customer change does not stack a second copy of
        // the layout.
        bodyContainer.removeAllViews();
        HomeLayoutBuilder rowBuilder = new HomeLayoutBuilder(shopInfo.data.layouts, this, bodyContainer);
        rowBuilder.render();
        HomeLayoutBuilder.applyLocale(this);

        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

        setupHeader();

        if (shopInfo.data.show_fabs == 1) {
            FabController.saveFabs(shopInfo.data.fabs);
            FabController fabController = new FabController(this);
            fabController.refreshFabs();
        }

        BottomRibbonCore.setSettings(shopInfo.data.ribbon);
        BottomRibbonCore.initBottomRibbon(this, "home");

        G.loadAppSettings();

        // load notification topics for first time
        if (G.getCookie().user_preferences.first_use_passed == false) {
            NotificationTopicCore.askUserTopics(this, true);
            G.getCookie().user_preferences.first_use_passed = true;
            G.getCookie().write();
        }
        // Navigation extras run last, after the home screen has been built.
        handlePendingExtras();
    }


    private void openSearch() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    private void setupHeader() {
        ImageView logo = findViewById(R.id.appBarMainShopLogo);
        ImageLoader.loadImage(this, G.getConfiguration().logo.url, logo);
        // When the drawer header is disabled, updateHeaderText also returns early, so the customer
        // view is never filled in.
        if (G.getConfiguration().display_drawer_menu_header == 1) {
            navHeader.setOnClickListener(v -> onHeaderClicked());
            navHeader.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            updateHeaderText();
        } else
            navHeader.setVisibility(View.GONE);

        userButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        searchButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        if (G.getConfiguration().display_cart_in_header == 1) {
            bindCartButton();
        } else {
            findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the customer's display name and identity on two lines separated by "\r\n", or a login
     * prompt that also collapses the shortcuts list.
     */
    private void updateHeaderText() {
        if (G.getConfiguration().display_drawer_menu_header == 0)
            return;
        if (G.hasCustomerDisplay()) {
            String display = G.getCookie().context_customer_display + "\r\n" + G.getCookie().context_customer_identity;
            customerNameView.setText(display);
        } else {
            customerNameView.setText(Tr.trans("Login and register"));
            setShortcutsVisible(false);
        }
    }

    private void openAccount() {
        ToolsCore.gotoUserAccount(this);
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // The progress bar is hidden before the base check so it disappears even when the request
        // failed.
        if (action.equals("get_home_page") && progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (!super.handleResponse(success, tag, action, content))
            return false;
        // For this action, content carries the response body.
        if ("get_home_page".equals(action))
            showShopInfo(content);
        return true;
    }

    @Override
    public void confirmLogout() {
        // logout confirmation
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), (dialog, button) -> {
            // After logout the header, the home page (if it is dynamic) and the cart badge are
            // refreshed to match the logged-out state.
            CookieCore.logout();
            updateHeaderText();
            refreshCustomerIfChanged();
            updateCartCount();
            ToolsCore.displayInfo(Tr.trans("You have been logged out."));
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A first back press closes an open drawer; only a back press with the drawer closed may
        // ask for a review and then leave.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            maybeAskReview();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and task color are applied before setContentView so the inflated views use them.
        isActive = true;
        HomeLayoutBuilder.applyLocale(this);
        HomeLayoutBuilder.setTaskColor(this);
        setContentView(R.layout.activity_main);
        bindViews();
        if (shopInfo == null)
            loadHomePage(true);
        else
            renderHome();
        pendingExtras = getIntent().getExtras();
        handlePendingExtras();
        // Registers this device each time the activity is created.
        ToolsCore.addDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingExtras = intent.getExtras();
        handlePendingExtras();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header and possibly reloads the home page when returning after a login or
        // logout on another screen.
        updateHeaderText();
        refreshCustomerIfChanged();
    }
}
