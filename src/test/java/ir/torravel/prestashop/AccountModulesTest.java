/*
 * Robolectric tests that sign in through the app's real screens and check the account features
 * against the server state read through stub().state(): wish list, product alerts, saved carts,
 * referral tabs, loyalty points, vouchers and the empty-list toasts. Each test starts from a
 * logged-in home screen and opens a screen from the drawer or the account options. It asserts on
 * the texts shown and, where it changes something, on the toast or dialog and on the server state.
 * Helpers from OrdersTest and AppHarness drive taps, waits and screen changes.
 */
package ir.torravel.prestashop;

import static ir.torravel.prestashop.OrdersTest.drawer;
import static ir.torravel.prestashop.OrdersTest.find;
import static ir.torravel.prestashop.OrdersTest.home;
import static ir.torravel.prestashop.OrdersTest.press;
import static ir.torravel.prestashop.OrdersTest.tap;
import static ir.torravel.prestashop.OrdersTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddInvitationActivity;
import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsDetailActivity;
import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.Classes.FragmentTabAdapter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Wish list, alerts, saved carts, referral, loyalty points and vouchers. */
public class AccountModulesTest extends AppHarness {

    /**
     * Home screen logged in as the account whose lists all have entries; the empty-list test logs
     * in with a second account instead.
     */
    private MainActivity john() {
        return home(this, "john@example.com", "secret123");
    }

    /**
     * Opens the account options from the drawer, picks option and returns the screen of class
     * screen that it starts.
     */
    private <T extends Activity> T option(MainActivity main, String option, Class<T> screen) {
        drawer(main, "My account");
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        choose(account, option);
        return follow(account, screen);
    }

    /** Scrolls the account options to this one and taps it. */
    static void choose(AccountOptionsActivity account, String option) {
        // A RecyclerView only creates views for rows near the visible area, so the option is
        // scrolled into view before tap looks for its text. The loop does not stop at a match, so
        // with duplicate titles the last one is scrolled to.
        RecyclerView list = account.findViewById(R.id.accountOptionsContainer);
        for (int i = 0; i < G.getConfiguration().account_options.size(); i++)
            if (option.equals(G.getConfiguration().account_options.get(i).title)) list.scrollToPosition(i);
        OrdersTest.tap(account, option);
    }

    /** The list row that shows this text. */
    private static View row(View list, String text) {
        // settle lets pending layout finish so the text is in the tree. The climb stops at the
        // list's direct child, which is the row, so the text must be found inside list.
        settle();
        View v = find(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /**
     * Texts of every view under root, gathered by collectTexts; used where only one fragment or
     * dialog should be searched.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    @Test
    public void wishListShowsTheWishedProductsEachOpeningItsPage() {
        MainActivity main = john();
        drawer(main, "Wish list");
        WishProductsActivity wishes = follow(main, WishProductsActivity.class);
        // The title and both wished products must be shown; the whole list goes into the failure
        // message.
        List<String> shown = textsOf(wishes);
        assertTrue(shown.toString(), shown.contains("Wish list") && shown.contains("Hummingbird printed t-shirt")
                && shown.contains("Mug The best is yet to come"));
        OrdersTest.tap(wishes, "Mug The best is yet to come");
        // Tapping a card must start the product page with that product's id_product, which is 6
        // for this mug.
        Intent page = shadowOf(wishes).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(6, page.getIntExtra("id_product", 0));
    }

    @Test
    public void alertsListTheAlertedProductAndRemoveIt() {
        MainActivity main = john();
        // the customer asks for an alert on an out-of-stock mug from its page
        main.openProductPage(7, 0, "Mug Today is a good day");
        ProductPageActivity page = follow(main, ProductPageActivity.class);
        View bell = page.findViewById(R.id.productPageButtonAlerted);
        // The bell appears only once the page has loaded; pressing it must leave exactly one entry
        // in stub().state().alerts(1).
        pumpUntil(() -> bell.getVisibility() == View.VISIBLE);
        press(bell);
        pumpUntil(() -> stub().state().alerts(1).size() == 1);

        drawer(main, "Product alerts");
        AlertsActivity alerts = follow(main, AlertsActivity.class);
        assertTrue(textsOf(alerts).contains("Mug Today is a good day"));
        // row finds that alert's own row, so its delete button is the one pressed; yes answers the
        // confirmation.
        press(row(alerts.findViewById(R.id.commonRecyclerView), "Mug Today is a good day").findViewById(R.id.alertItemButtonDelete));
        yes();
        // The empty view appearing marks the end of the removal; then the server list must be
        // empty and the toast must confirm it.
        pumpUntil(() -> alerts.findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE);
        assertTrue(stub().state().alerts(1).isEmpty());
        assertEquals("Your alert has been removed.", latestToast());
    }

    @Test
    public void savedCartOpensItsDetailWithItsDownloadLinkAndLoadsIntoTheCart() {
        KeyuppsavedcartsActivity list = option(john(), "Saved carts", KeyuppsavedcartsActivity.class);
        List<String> shown = textsOf(list);
        assertTrue(shown.toString(), shown.contains("Birthday gifts") && shown.contains("Office supplies"));
        OrdersTest.tap(list, "Birthday gifts");
        KeyuppsavedcartsDetailActivity detail = follow(list, KeyuppsavedcartsDetailActivity.class);
        // The detail screen must show the text "101" from the saved cart.
        assertTrue(textsOf(detail).contains("101"));

        // Download must start an ACTION_VIEW intent whose link lies under the harness's /file/
        // path on PORT.
        press(detail.findViewById(R.id.keyuppsavedcartsDetailButtonDownload));
        Intent download = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString(), download.getDataString().startsWith("http://127.0.0.1:" + PORT + "/file/"));

        // Loading asks for confirmation and then opens OrderStep1Activity; the cart of the current
        // cookie must then hold the saved cart's two lines, in the form cartLines reports them.
        press(detail.findViewById(R.id.keyuppsavedcartsDetailButtonLoad));
        yes();
        Intent cart = waitForStarted(detail);
        assertEquals(OrderStep1Activity.class.getName(), cart.getComponent().getClassName());
        assertEquals(List.of("6:0:0 x 2", "3:0:0 x 1"), stub().state().cartLines(G.getCookie().id_cart));
    }

    @Test
    public void savedCartsAreDeletedFromTheListAndFromTheDetail() {
        KeyuppsavedcartsActivity list = option(john(), "Saved carts", KeyuppsavedcartsActivity.class);
        View rows = list.findViewById(R.id.commonRecyclerView);
        // Deleting from the list removes the row in place and shows a toast that names the cart.
        press(row(rows, "Office supplies").findViewById(R.id.keyuppsavedcartItemButtonDelete));
        yes();
        pumpUntil(() -> find(rows, "Office supplies") == null);
        assertEquals("The saved cart \"Office supplies\" has been deleted.", latestToast());

        OrdersTest.tap(list, "Birthday gifts");
        KeyuppsavedcartsDetailActivity detail = follow(list, KeyuppsavedcartsDetailActivity.class);
        // Deleting from the detail finishes that screen; the list only learns of it through the
        // result.
        press(detail.findViewById(R.id.keyuppsavedcartsDetailButtonDelete));
        yes();
        pumpUntil(detail::isFinishing);
        // the detail hands the deleted id back; the list is left empty
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyViewContainer).getVisibility());
        assertTrue(textsOf(list).contains("You have no saved carts."));
    }

    @Test
    public void referralTabsShowThePagesTheirLabelsNameInviteAndResend() {
        // The three tabs are checked in order: each tab's title, and one text its page must show.
        ReferralbyphoneActivity referral = option(john(), "Invite friends", ReferralbyphoneActivity.class);
        TabLayout tabs = referral.findViewById(R.id.referralbyphoneTabs);
        ViewPager pager = referral.findViewById(R.id.referralbyphoneContainer);
        FragmentTabAdapter pages = (FragmentTabAdapter) pager.getAdapter();
        // a friend shows the day her account was made (Sara's: 40 days ago), not the day of the invitation
        String[][] expected = {{"Information", "Invite your friends by phone."}, {"Invitations", "Ali Karimi"},
                {"Friends", "Sara Ahmadi, Mobile: 09351112233, Registered on: " + LocalDate.now().minusDays(40)}};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            settle();
            assertEquals(expected[i][0], tabs.getTabAt(i).getText().toString());
            // The fragment is taken from the FragmentTabAdapter at the pager's current item, so
            // only that page's texts are searched.
            Fragment page = pages.getItem(pager.getCurrentItem());
            String shown = texts(page.getView()).toString();
            assertTrue(expected[i][0] + ": " + shown, shown.contains(expected[i][1]));
        }

        // resend the invitation to Ali, then invite a new friend from the invitations tab
        tabs.getTabAt(1).select();
        settle();
        // The first resend succeeds with a toast that names the number.
        OrdersTest.tap(referral.invitationsFragment.getView(), "Resend invitation");
        pumpUntil(() -> "The invitation has been sent again to 09127654321.".equals(latestToast()));
        // A second resend right after must be refused with a dialog asking to wait.
        OrdersTest.tap(referral.invitationsFragment.getView(), "Resend invitation");
        pumpUntil(() -> latestDialog() != null
                && texts(latestDialog().getWindow().getDecorView()).contains("Please wait a minute before sending this invitation again."));
        // The dialog is dismissed so that later taps reach the invitations page.
        latestDialog().dismiss();
        OrdersTest.tap(referral.invitationsFragment.getView(), "Invite a friend");
        AddInvitationActivity add = follow(referral, AddInvitationActivity.class);
        ((EditText) add.findViewById(R.id.addInvitationTextBoxFirstName)).setText("Reza");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxLastName)).setText("Rahimi");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("09121112222");
        // Advancing with first name, last name and identity filled must finish
        // AddInvitationActivity with a result.
        press(add.findViewById(R.id.addInvitationButtonAdvance));
        pumpUntil(add::isFinishing);
        // Robolectric does not deliver a finished screen's result by itself, so it is handed to
        // the referral screen; the new invitation must then be listed and its message recorded as
        // sent.
        shadowOf(referral).receiveResult(shadowOf(referral).getNextStartedActivityForResult().intent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        assertTrue(texts(referral.invitationsFragment.getView()).contains("Reza Rahimi"));
        assertTrue(stub().state().messagesSent().contains("To 09121112222: John Doe invites you to our shop."));
    }

    @Test
    public void loyaltyPointsShowTheSummaryAndTheOrdersThatEarnedThem() {
        LoyaltyActivity loyalty = option(john(), "Loyalty points", LoyaltyActivity.class);
        List<String> shown = textsOf(loyalty);
        // The summary and the order that earned points must be shown; the other order reference
        // must not appear.
        assertTrue(shown.toString(), shown.contains("You have 5 points available, worth $2.50.") && shown.contains("Order: XKBKNABJK"));
        assertFalse(shown.toString().contains("OHSATSERP"));
    }

    @Test
    public void vouchersListTheCustomersOwnAndTheHighlightedOnes() {
        DiscountsActivity vouchers = option(john(), "Vouchers", DiscountsActivity.class);
        RecyclerView list = vouchers.findViewById(R.id.customerListRecyclerView);
        String shown = textsOf(vouchers).toString();
        // Only rows near the visible area are bound, so texts are collected at the top and again
        // after scrolling to the last voucher; both kinds must appear, and "Free shipping on any
        // order." must appear in neither.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        shown += textsOf(vouchers);
        assertTrue(shown, shown.contains("15% for John") && shown.contains("Welcome 10%"));
        assertFalse(shown, shown.contains("Free shipping on any order."));
    }

    @Test
    public void emptyListsShowTheShopsMessageAndOpenNoScreen() {
        // The second account has empty lists. Each choice must end in the shop's toast, and
        // neither the home screen nor the account screen may start another screen.
        MainActivity main = home(this, "sara@example.com", "sara2026");
        drawer(main, "Wish list");
        pumpUntil(() -> "Your wish list is empty.".equals(latestToast()));
        drawer(main, "My account");
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        choose(account, "Saved carts");
        pumpUntil(() -> "You have no saved carts.".equals(latestToast()));
        choose(account, "Loyalty points");
        pumpUntil(() -> "You have no loyalty points yet.".equals(latestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(account).getNextStartedActivity());
    }
}
