/*
 * Robolectric tests of the home screen's surroundings: the drawer menu, the slide show, the
 * floating buttons, the bottom ribbon, notification topics and leaving the screen. Each test
 * starts the app through the harness and drives it by clicking views found by their shown text,
 * using StartupRoutesTest.click. The screens that a click starts are read back from the activity's
 * shadow, and target reduces each one to a short class name or an action. Menus that rebuild the
 * home screen are followed with recreatedBy. Data from the shop, such as floating buttons or
 * configuration flags, is set on the stub before startApp so that the first load sees it.
 */
package ir.torravel.prestashop;

import static ir.torravel.prestashop.StartupRoutesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonParser;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The home screen's shell: drawer menu, floating buttons, bottom ribbon, topics, leaving. */
public class ShellTest extends AppHarness {

    /**
     * Looked up anew on each call, so it also works on a home screen that a menu choice has
     * recreated. The container's direct children are the drawer entries, which the entry count
     * relies on.
     */
    private static View drawer(MainActivity main) {
        return main.findViewById(R.id.drawerMenuContainer);
    }

    /** Clicks a drawer entry and returns the screen (or outside app) it started. */
    private static Intent drawerItem(MainActivity main, String name) {
        // click settles before and after, so the started intent is already queued.
        // getNextStartedActivity also removes it from the queue, so each call sees only the entry
        // just clicked, or null if nothing started.
        click(drawer(main), name);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Explicit intents are named by their short class name and implicit ones by their action, so
     * callers can test either kind with endsWith. For example, a chooser yields ACTION_CHOOSER.
     */
    private static String target(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /**
     * Share entries wrap their real intent in a chooser. This checks the wrapper and returns the
     * inner intent, which is carried in EXTRA_INTENT.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void drawerEntriesOpenTheirTargets() {
        MainActivity main = startApp();
        // The drawer must hold exactly twenty direct children before any entry is clicked.
        assertEquals(20, ((ViewGroup) drawer(main)).getChildCount());
        assertTrue(target(drawerItem(main, "Categories")).endsWith("CategoriesActivity"));
        Intent clothes = drawerItem(main, "Clothes");
        assertTrue(target(clothes).endsWith("CategoryActivity"));
        // The category entry carries its id as a string extra, not an int.
        assertEquals("3", clothes.getStringExtra("id_category"));
        assertTrue(target(drawerItem(main, "New products")).endsWith("NewProductsActivity"));
        assertTrue(target(drawerItem(main, "Top sellers")).endsWith("BestSalesProductsActivity"));
        assertTrue(target(drawerItem(main, "Price drop")).endsWith("SpecialProductsActivity"));
        assertTrue(target(drawerItem(main, "Shopping cart")).endsWith("OrderStep1Activity"));
        assertTrue(target(drawerItem(main, "My account")).endsWith("LoginActivity"));
        Intent about = drawerItem(main, "About us");
        assertTrue(target(about).endsWith("WebViewActivity"));
        assertTrue(about.getStringExtra("url").endsWith("/file/about-us"));
        assertTrue(drawerItem(main, "Delivery").getStringExtra("html").contains("Orders leave our shop"));
        // External links start an intent whose data string is the link itself.
        assertEquals("https://www.example.com/blog", drawerItem(main, "Our blog").getDataString());
        assertEquals("Try our shop app: https://www.example.com/app",
                shared(drawerItem(main, "Share the app")).getStringExtra(Intent.EXTRA_TEXT));
        Intent shop = shared(drawerItem(main, "Share the shop"));
        assertEquals("Our shop", shop.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body joins the message and the link with \r\n.
        assertEquals("Visit our shop: https://www.example.com\r\nhttps://www.example.com", shop.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("bazaar://details?id=ir.torravel", drawerItem(main, "Rate the app").getDataString());
        // Contact us does not start its screen at once. The app first sends get_contact to the
        // shop, so the test waits for that request at the stub and then for the started intent.
        click(drawer(main), "Contact us");
        pumpUntil(() -> stub().actionsReceived().contains("get_contact"));
        assertTrue(target(waitForStarted(main)).endsWith("ContactActivity"));
    }

    @Test
    public void inAppPagesShowTheirContentAndTitle() {
        MainActivity main = startApp();
        // The intent the drawer started is passed to launch, so the page screen is built exactly
        // as the drawer asked.
        WebViewActivity about = launch(WebViewActivity.class, drawerItem(main, "About us"));
        assertEquals("About us", about.getSupportActionBar().getTitle().toString());
        // About us is loaded as a URL, while Delivery arrives as HTML text. Each is therefore read
        // from the matching load record of the WebView shadow.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webViewContent)).getLastLoadedUrl().endsWith("/file/about-us"));
        WebViewActivity delivery = launch(WebViewActivity.class, drawerItem(main, "Delivery"));
        assertEquals("Delivery", delivery.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf((WebView) delivery.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data.contains("Orders leave our shop"));
    }

    @Test
    public void homeSlideShowTurnsAndATapOpensTheSlidesTarget() {
        MainActivity main = startApp();
        // The slider is the first child of the content container. Its first slide opens a product
        // and its second opens category 3, as checked below.
        SliderLayout slides = (SliderLayout) ((ViewGroup) main.findViewById(R.id.content_main_container)).getChildAt(0);
        assertEquals(0, slides.getCurrentPosition());
        slides.getCurrentSlider().getView().performClick();
        assertTrue(target(shadowOf(main).getNextStartedActivity()).endsWith("ProductPageActivity"));
        // The slider turns on its own, so pumpUntil keeps the loop running until it shows position
        // 1.
        pumpUntil(() -> slides.getCurrentPosition() == 1);
        slides.getCurrentSlider().getView().performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertTrue(target(category).endsWith("CategoryActivity"));
        assertEquals("3", category.getStringExtra("id_category"));
    }

    @Test
    public void drawerLogOutIsOfferedToACustomerAndLogsOut() {
        MainActivity main = startApp();
        // As a guest, the drawer has no Log out entry, so viewWithText returns null.
        assertNull(StartupRoutesTest.viewWithText(drawer(main), "Log out"));
        logIn("john@example.com", "secret123");
        resume(main);
        // the home page reloads for the customer, with the log-out entry
        pumpUntil(() -> StartupRoutesTest.viewWithText(drawer(main), "Log out") != null);
        // Logging out rebuilds the home screen, so the later checks use the new activity rather
        // than main.
        MainActivity guest = recreatedBy(() -> click(drawer(main), "Log out"));
        assertFalse(G.hasCustomerDisplay());
        pumpUntil(() -> textsOf(guest).contains("Hummingbird printed t-shirt"));
        assertNull(StartupRoutesTest.viewWithText(drawer(guest), "Log out"));
    }

    @Test
    public void drawerListsAskTheShopForTheCustomer() {
        MainActivity main = startApp();
        logIn("john@example.com", "secret123");
        // These entries need the logged-in customer and fetch data first, so the started intent is
        // awaited rather than read at once.
        click(drawer(main), "Order history");
        assertTrue(target(waitForStarted(main)).endsWith("OrderHistoryActivity"));
        click(drawer(main), "Wish list");
        assertTrue(target(waitForStarted(main)).endsWith("WishProductsActivity"));
    }

    /** Picks an entry of a drawer menu's choice; the home screen is then created anew. */
    private MainActivity choose(MainActivity main, String menu, int which) {
        // The click and the dialog choice run inside the action, so the creation callback is
        // already registered when the recreation happens.
        return recreatedBy(() -> {
            click(drawer(main), menu);
            // which is the zero-based list position; 1 picks the second language or currency.
            shadowOf((AlertDialog) latestDialog()).clickOnItem(which);
        });
    }

    /** Runs the action and returns the home screen it creates anew. */
    private MainActivity recreatedBy(Runnable action) {
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand back the created activity. The callback is registered before the
        // action runs, so a creation that happens inside the click is not missed.
        MainActivity[] created = new MainActivity[1];
        ((Application) G.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                // Only a MainActivity counts. If several are created, the last one is kept.
                if (a instanceof MainActivity) created[0] = (MainActivity) a;
            }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        action.run();
        pumpUntil(() -> created[0] != null);
        return created[0];
    }

    /**
     * Presses the positive button and settles, so the dialog's handler (saving topics, or logging
     * out) has run before the caller checks its effect.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void languageChangeReloadsTheHomePageInIt() {
        MainActivity main = choose(startApp(), "Language", 1);
        // Item 1 corresponds to language id 2 in the cookie.
        assertEquals(2, G.getCookie().id_lang);
        pumpUntil(() -> textsOf(main).contains("تی‌شرت مرغ مگس‌خوار"));
        // the app's own texts follow too
        assertEquals("ورود و ثبت‌نام", ((TextView) main.findViewById(R.id.navHeaderMainCustomerDisplay)).getText().toString());
    }

    @Test
    public void currencyChangeReloadsTheHomePageInIt() {
        MainActivity main = choose(startApp(), "Currency", 1);
        assertEquals(2, G.getCookie().id_currency);
        // The texts are joined into one string because the euro sign appears inside a price, not
        // as a text of its own.
        pumpUntil(() -> textsOf(main).toString().contains("€"));
    }

    @Test
    public void customerShortcutsOpenTheAccountAndLogOutToAGuestHomePage() {
        MainActivity start = startApp();
        logIn("john@example.com", "secret123");
        // The ribbon's Home button starts a new home screen for the customer, which is followed
        // here.
        click(start.findViewById(R.id.bottomRibbon), "Home");
        MainActivity main = follow(start, MainActivity.class);
        // Tapping the header shows the customer's shortcuts.
        main.findViewById(R.id.navHeaderMainContainer).performClick();
        View shortcuts = main.findViewById(R.id.mainUserShortcuts);
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        // the wallet is the account screen's work: it opens and runs it
        click(shortcuts, "My wallet");
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        PrepaymentActivity wallet = follow(account, PrepaymentActivity.class);
        assertEquals("My wallet", wallet.getSupportActionBar().getTitle().toString());
        // This counts home-page requests before logging out. The same activity is kept, so the
        // reload shows only as this count rising.
        int loads = count("get_home_page");
        click(shortcuts, "Log out");
        ok((AlertDialog) latestDialog());
        assertFalse(G.hasCustomerDisplay());
        pumpUntil(() -> count("get_home_page") > loads);
        // After logging out, the main menu shows again on the same activity.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainMenu).getVisibility());
        assertTrue(textsOf(main).contains("Hummingbird printed t-shirt"));
    }

    /**
     * Counts how often one action appears in the stub's request log; each repeat counts
     * separately.
     */
    private static int count(String action) {
        int n = 0;
        for (String a : stub().actionsReceived()) if (a.equals(action)) n++;
        return n;
    }

    @Test
    public void floatingButtonsOpenTheirTargets() {
        // Two buttons are added after the stub's own ones before start-up. Since the stack places
        // the last one on top, they become inner children 0 and 1 below.
        stub().state().fabs().add(JsonParser.parseString("{\"action\":\"url_app\",\"icon\":\"i\",\"link\":\"/file/terms\",\"name\":\"Terms\",\"color_bg\":\"#000000\"}"));
        stub().state().fabs().add(JsonParser.parseString("{\"action\":\"url_share\",\"icon\":\"s\",\"link\":\"https://x.example\",\"share_subject\":\"Shop\",\"share_body\":\"Look\",\"color_bg\":\"#000000\"}"));
        MainActivity main = startApp();
        ViewGroup fabs = main.findViewById(R.id.mainSocialContainer);
        ViewGroup inner = main.findViewById(R.id.mainSocialInnerContainer);
        assertEquals(View.VISIBLE, fabs.getVisibility());
        // Clicking child 1 of the outer container makes the inner stack visible.
        fabs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, inner.getVisibility());
        // added one over the other: the last fab on top
        inner.getChildAt(0).performClick();
        Intent share = shared(shadowOf(main).getNextStartedActivity());
        // The share body joins share_body and the link with \r\n, in the same form as the drawer's
        // shop share.
        assertEquals("Look\r\nhttps://x.example", share.getStringExtra(Intent.EXTRA_TEXT));
        inner.getChildAt(1).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/file/terms"));
        inner.getChildAt(2).performClick();
        assertEquals("https://www.example.com", shadowOf(main).getNextStartedActivity().getDataString());
        inner.getChildAt(3).performClick();
        // Contact fetches first, so its screen is awaited.
        assertTrue(target(waitForStarted(main)).endsWith("ContactActivity"));
    }

    @Test
    public void aSingleFloatingButtonShowsAndActsItself() {
        while (stub().state().fabs().size() > 1) stub().state().fabs().remove(1);
        // With only one floating button left, child 1 acts as that button directly instead of
        // opening a stack. Here the button dials a number.
        MainActivity main = startApp();
        ViewGroup fabs = main.findViewById(R.id.mainSocialContainer);
        assertEquals(View.VISIBLE, fabs.getVisibility());
        fabs.getChildAt(1).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void bottomRibbonButtonsOpenTheirScreens() {
        MainActivity main = startApp();
        View ribbon = main.findViewById(R.id.bottomRibbon);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        // Each pair is a ribbon label and the end of the class name its screen must have. The
        // assertion message names the button that failed.
        for (String[] b : Arrays.asList(new String[]{"Home", "MainActivity"}, new String[]{"Categories", "CategoriesActivity"},
                new String[]{"Search", "SearchActivity"}, new String[]{"Profile", "LoginActivity"}, new String[]{"Cart", "OrderStep1Activity"})) {
            click(ribbon, b[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertTrue(b[0] + " -> " + next, target(next).endsWith(b[1]));
        }
    }

    @Test
    public void versionCheckSaysLatestOrOffersTheUpdate() {
        MainActivity main = startApp();
        click(drawer(main), "Check for updates");
        // When the app is up to date, the check answers with a toast, which is awaited by its
        // text.
        pumpUntil(() -> "You are using latest version of this application.".equals(latestToast()));
        // Raising the shop's latest version to a non-forced 2.0 makes the same entry start the
        // update screen.
        stub().state().setLatestVersion("2.0", false);
        click(drawer(main), "Check for updates");
        UpdateActivity update = follow(main, UpdateActivity.class);
        update.findViewById(R.id.updateButtonContinue).performClick();
        // over a running home screen the update screen only closes
        assertTrue(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    /** The cookie as the app keeps it. */
    private static String savedCookie() {
        // Reads the raw JSON saved under the key cookie, or an empty string if nothing has been
        // saved yet.
        return PreferenceManager.getDefaultSharedPreferences(G.getContext()).getString("cookie", "");
    }

    @Test
    public void firstUseAsksTheTopicsAndKeepsTheChoice() {
        // Enabling subscribe_on_first_use makes start-up show the topics dialog.
        stub().state().configuration().addProperty("subscribe_on_first_use", 1);
        startApp();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Item 0 is the offers topic, as the saved list confirms.
        shadowOf(dialog).clickOnItem(0);
        ok(dialog);
        // The saved cookie is the failure message, so a failure shows what was actually stored.
        assertTrue(savedCookie(), savedCookie().contains("\"subscribed_notification_topics\":[\"offers\"]"));
        assertTrue(G.getCookie().user_preferences.first_use_passed);
    }

    @Test
    public void accountOptionShowsTheSavedTopicsTicked() {
        MainActivity main = startApp();
        // Without the configuration flag, start-up shows no dialog.
        assertNull("first use asks nothing when the shop says so", latestDialog());
        logIn("john@example.com", "secret123");
        ToolsCore.gotoUserAccount(main);
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        ((RecyclerView) account.findViewById(R.id.accountOptionsContainer)).scrollToPosition(12);
        // The option list is scrolled to position 12 first, so that the Notification topics row is
        // laid out and can be found by its text.
        click(account, "Notification topics");
        AlertDialog dialog = (AlertDialog) latestDialog();
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertTrue(savedCookie().contains("\"subscribed_notification_topics\":[\"news\"]"));
        click(account, "Notification topics");
        AlertDialog again = (AlertDialog) latestDialog();
        // The dialog reopens with the saved topic ticked. Clicking it again unticks it, which
        // leaves an empty topic list.
        assertTrue(again.getListView().isItemChecked(1));
        shadowOf(again).clickOnItem(1);
        ok(again);
        assertTrue(savedCookie().contains("\"subscribed_notification_topics\":[]"));
    }

    @Test
    public void leavingTheHomeScreenAsksForAReviewOnce() {
        // review_on_exit of -1 asks only once. The first back press opens the store link and
        // finishes the screen; the second starts nothing.
        stub().state().configuration().addProperty("review_on_exit", -1);
        MainActivity main = startApp();
        main.onBackPressed();
        assertEquals("bazaar://details?id=ir.torravel", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reviewEveryNDaysWaitsForThem() {
        stub().state().configuration().addProperty("review_on_exit", 7);
        MainActivity main = startApp();
        long day = 24L * 60 * 60 * 1000;
        // last_review is set six days back, inside the seven-day gap, so back starts nothing.
        // Eight days back passes the gap, and the store link opens.
        G.getCookie().user_preferences.last_review = new Date().getTime() - 6 * day;
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
        G.getCookie().user_preferences.last_review = new Date().getTime() - 8 * day;
        main.onBackPressed();
        assertEquals("bazaar://details?id=ir.torravel", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressOnBackReturnsToTheHomeScreen() {
        MainActivity main = startApp();
        click(main.findViewById(R.id.bottomRibbon), "Categories");
        CategoriesActivity screen = follow(main, CategoriesActivity.class);
        // A second event 600 ms after the down, with repeat count 1 and FLAG_LONG_PRESS, is what
        // the screen receives as a long press of back.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        screen.dispatchKeyEvent(down);
        screen.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 600, 1, KeyEvent.FLAG_LONG_PRESS));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(target(home).endsWith("MainActivity"));
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing home screen instead of stacking a new
        // one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
