/*
 * Robolectric tests of the ways into the app: the splash screen following a start-up route set on
 * the stub, launcher activities receiving browser and payment returns, and push messages handled
 * by FBMessagingService. The file also holds the shared helpers viewWithText and click, which
 * ShellTest imports. Each test follows the chain of started screens: splash, then an interim
 * screen such as locale choice, update, welcome or login, then the home screen. Where a screen was
 * started for a result, the result is handed back by hand.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ChooseLocaleActivity;
import ir.torravel.prestashop.Activities.InternalLauncherActivity;
import ir.torravel.prestashop.Activities.LauncherActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The ways into the app: start-up routes, links back from a browser, push messages. */
public class StartupRoutesTest extends AppHarness {

    /** The view showing exactly this text (visible or not), or null. */
    static View viewWithText(View root, String text) {
        // Compares the whole text after trimming, so a label padded with spaces matches, but a
        // longer text that merely contains the words does not.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            // The search is depth-first in child order and returns the first match. Hidden views
            // are searched as well.
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = viewWithText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or the nearest parent that takes the click. */
    static void click(Activity activity, String text) {
        // Searches the whole window, starting from the decor view.
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        // Settling before the search lets pending layout and data appear. Settling after the click
        // lets its consequences run before the caller checks them.
        settle();
        View v = viewWithText(root, text);
        // Fails with the missing text in the message when no view shows it.
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The climb to the first ancestor with a click listener lets a label inside a clickable
        // row be clicked by its text.
        v.performClick();
        settle();
    }

    private SplashActivity splashOn(String route) {
        // The route is set before launch because the splash reads it when it starts.
        stub().setStartupRoute(route);
        return launch(SplashActivity.class);
    }

    @Test
    public void chooseLocaleKeepsTheChoiceAndStartsAgainInIt() {
        ChooseLocaleActivity chooser = follow(splashOn("choose_locale"), ChooseLocaleActivity.class);
        assertTrue(textsOf(chooser).containsAll(java.util.Arrays.asList("English", "فارسی")));
        click(chooser, "فارسی");
        // Choosing the second language sets id_lang to 2 and also sets the static localeChosen
        // flag.
        assertEquals(2, G.getCookie().id_lang);
        assertTrue(ChooseLocaleActivity.localeChosen);
        SplashActivity again = follow(chooser, SplashActivity.class);
        MainActivity main = follow(again, MainActivity.class);
        // Waits for more than three texts, so the home page has loaded before its content is
        // checked.
        pumpUntil(() -> textsOf(main).size() > 3);
        // the second start asks no locale again, and the home page comes in the chosen language
        assertTrue(textsOf(main).toString(), textsOf(main).contains("تی‌شرت مرغ مگس‌خوار"));
    }

    @Test
    public void newVersionOffersTheUpdateLinkThenGoesOn() {
        SplashActivity splash = splashOn("version_info");
        UpdateActivity update = follow(splash, UpdateActivity.class);
        assertTrue("the splash closes behind the next screen", splash.isFinishing());
        assertTrue(textsOf(update).toString(), textsOf(update).contains("A new version of the app is available. Update to get the latest features."));
        update.findViewById(R.id.updateButtonUpdate).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens a view intent on the shop's update page.
        assertTrue(store.getDataString().endsWith("/file/app-update"));
        update.findViewById(R.id.updateButtonContinue).performClick();
        MainActivity main = follow(update, MainActivity.class);
        pumpUntil(() -> textsOf(main).contains("Hummingbird printed t-shirt"));
    }

    @Test
    public void forcedUpdateLeavesNoWayOn() {
        // A forced version 1.1 hides Continue. Back then closes the update screen, and nothing is
        // started after it.
        stub().state().setLatestVersion("1.1", true);
        UpdateActivity update = follow(launch(SplashActivity.class), UpdateActivity.class);
        assertEquals(View.GONE, update.findViewById(R.id.updateButtonContinue).getVisibility());
        update.onBackPressed();
        assertTrue(update.isFinishing());
        assertEquals(null, shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void welcomePagesThenTheHomeScreen() {
        WelcomeActivity welcome = follow(splashOn("welcome"), WelcomeActivity.class);
        assertTrue(textsOf(welcome).toString(), textsOf(welcome).contains("Welcome to our shop"));
        // Two presses of Next, then Start, walk through the welcome pages. Start marks first use
        // as passed.
        click(welcome, "Next");
        click(welcome, "Next");
        click(welcome, "Start");
        assertTrue(G.getCookie().user_preferences.first_use_passed);
        MainActivity main = follow(welcome, MainActivity.class);
        pumpUntil(() -> textsOf(main).contains("Hummingbird printed t-shirt"));
    }

    @Test
    public void forcedLoginWithoutGuestThenTheHomeScreen() {
        SplashActivity splash = splashOn("force_login");
        Intent login = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("noGuest", false));
        // The login is started for a result with request code 1, which the shadow records apart
        // from the plain started intent.
        assertEquals(1, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        LoginActivity screen = launch(LoginActivity.class, login);
        assertFalse(textsOf(screen).contains("Guest"));
        ((EditText) screen.findViewById(R.id.loginTextBoxIdentity)).setText("john@example.com");
        ((EditText) screen.findViewById(R.id.loginTextBoxPassword)).setText("secret123");
        screen.findViewById(R.id.loginButtonLogin).performClick();
        pumpUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The login's result is not delivered to the splash automatically here, so its code and
        // data are handed over with receiveResult.
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        MainActivity main = follow(splash, MainActivity.class);
        pumpUntil(() -> textsOf(main).contains("Hummingbird printed t-shirt"));
    }

    @Test
    public void cancelledForcedLoginOffersRetryAndClose() {
        SplashActivity splash = splashOn("force_login");
        Intent login = waitForStarted(splash);
        // A cancelled login keeps the splash open and shows Retry and Close. Retry starts the
        // login again.
        shadowOf(splash).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(splash.isFinishing());
        View retry = splash.findViewById(R.id.splashButtonRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashButtonClose).getVisibility());
        retry.performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void browserLinkStartsTheSplashWhenTheAppIsNotRunning() {
        LauncherActivity launcher = launch(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("torravelshop://shop/home")));
        // With no home screen running, a view link goes through the splash, and the launcher
        // closes.
        assertEquals(SplashActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void browserReturnWithAProductGoesThroughTheSplashToTheProduct() {
        // The browser-return action carries the product ids as int extras. After the splash, the
        // home screen opens the product page itself.
        Intent back = new Intent("ir.torravel.shop.launchfrombrowser");
        back.putExtra("id_product", 1);
        back.putExtra("id_product_attribute", 0);
        SplashActivity splash = follow(launch(LauncherActivity.class, back), SplashActivity.class);
        MainActivity main = follow(splash, MainActivity.class);
        Intent product = waitForStarted(main);
        assertEquals(ProductPageActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(1, product.getIntExtra("id_product", 0));
    }

    @Test
    public void paymentReturnWhileRunningOpensTheOrderHistory() {
        startApp();
        logIn("john@example.com", "secret123");
        Intent back = new Intent("ir.torravel.shop.launchfrombrowser");
        back.putExtra("success", true);
        // With the app already running, a successful return goes straight to the home screen,
        // marked with the string extra gotoOrderHistory set to yes.
        MainActivity main = follow(launch(LauncherActivity.class, back), MainActivity.class);
        assertEquals("yes", main.getIntent().getStringExtra("gotoOrderHistory"));
        Intent history = waitForStarted(main);
        assertEquals("ir.torravel.prestashop.Activities.OrderHistoryActivity", history.getComponent().getClassName());
    }

    /** A push message about one product or category, as the push server hands it to the app. */
    private Notification push(String idKey, String id) {
        // The notifications already shown are recorded, so the new one is found as the only entry
        // missing from this list.
        NotificationManager nm = G.getContext().getSystemService(NotificationManager.class);
        java.util.List<Notification> before = shadowOf(nm).getAllNotifications();
        FBMessagingService service = Robolectric.setupService(FBMessagingService.class);
        // The large icon URL is built from the stub's webservice URL. The id key and value decide
        // what a tap opens.
        service.onMessageReceived(new RemoteMessage.Builder("shop@fcm.googleapis.com")
                .addData("title", "New arrivals").addData("text", "See the new t-shirt")
                .addData("large_icon_url", stub().wsUrl().replace("/webservice/", "/img/p/1-64x64.png"))
                .addData(idKey, id).build());
        // Returns the first notification that was not shown before, and fails the test if the
        // service showed none.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (!before.contains(n)) return n;
        throw new AssertionError("no notification shown");
    }

    @Test
    public void eachOfTwoPushNotificationsOpensItsOwnPage() throws InterruptedException {
        Notification category = push("id_category", "4");
        Thread.sleep(5);
        Notification product = push("id_product", "1");
        assertEquals(2, shadowOf(G.getContext().getSystemService(NotificationManager.class)).getAllNotifications().size());
        // Each PendingIntent shadow exposes its saved intent, so every notification's tap extras
        // are read directly.
        Intent older = shadowOf(category.contentIntent).getSavedIntent();
        assertEquals("4", older.getStringExtra("id_category"));
        assertNull("the newer message's product is not in the older tap", older.getStringExtra("id_product"));
        assertEquals("1", shadowOf(product.contentIntent).getSavedIntent().getStringExtra("id_product"));
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensTheCategory() {
        Notification n = push("id_category", "4");
        // Besides the channel, title, text and small icon, a large icon must be present, fetched
        // from the image that large_icon_url points to.
        assertEquals("channel_id", n.getChannelId());
        assertEquals("New arrivals", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See the new t-shirt", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InternalLauncherActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = follow(launch(InternalLauncherActivity.class, tap), SplashActivity.class);
        // A tap on a cold start goes launcher, splash, home screen, and the home screen then opens
        // the category with its id as a string extra.
        Intent category = waitForStarted(follow(splash, MainActivity.class));
        assertTrue(category.getComponent().getClassName().endsWith("CategoryActivity"));
        assertEquals("4", category.getStringExtra("id_category"));
    }

    @Test
    public void pushTapWhileRunningOpensTheProductAtOnce() {
        startApp();
        Intent tap = shadowOf(push("id_product", "1").contentIntent).getSavedIntent();
        // With the app running, the tap opens the product page directly, with id_product as an int
        // extra.
        ProductPageActivity page = follow(launch(InternalLauncherActivity.class, tap), ProductPageActivity.class);
        assertEquals(1, page.getIntent().getIntExtra("id_product", 0));
    }

    @Test
    public void newPushTokenIsKeptAndSentToTheShop() {
        startApp();
        Robolectric.setupService(FBMessagingService.class).onNewToken("token-42");
        assertEquals("token-42", G.getFirebaseId());
        // The token is stored in G at once, but the test has to wait until the stub has received
        // one device with it.
        pumpUntil(() -> stub().state().devices().size() == 1);
        assertEquals("token-42", stub().state().devices().get(0).firebase_id);
        assertEquals("ir.torravel.shop", stub().state().devices().get(0).app_id);
    }
}
