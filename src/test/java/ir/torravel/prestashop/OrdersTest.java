/*
 * Drives the shop app under Robolectric through a signed-in customer's order screens and the
 * contact form. It checks both what the screens show and what the stub shop server recorded. Each
 * test starts the app, logs in, and walks the drawer or the account options to the screen under
 * test. follow, settle, pumpUntil, textsOf, stub and latestDialog come from AppHarness. The static
 * helpers find, tap, drawer, press and yes act on views by their shown text or id, the way a
 * finger would.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.LauncherActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderDetailActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;

import java.util.List;

import org.junit.Test;

import shopstub.Store;

/** Order history, order detail, reorder, order messages, paying an unpaid order, contact form. */
public class OrdersTest extends AppHarness {

    // ------------------------------------------------------------ helpers (shared with AccountModulesTest)

    /** The app's start, then John logs in. */
    static MainActivity home(AppHarness h, String email, String password) {
        // Logging in after startApp leaves the home screen in place, so the caller gets it back
        // and can drive the drawer from it.
        MainActivity main = h.startApp();
        h.logIn(email, password);
        return main;
    }

    /** The view showing exactly this text under root, whatever its visibility (closed drawer). */
    static View find(View root, String text) {
        // Matches only the whole trimmed text, so a label that merely contains the text inside a
        // longer sentence is not found. Visibility is ignored, which is how items of a closed
        // drawer are still reached. The search is depth-first, and the first match in child order
        // wins.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the row or button that shows this text, as a finger would. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The click goes to the nearest ancestor that has a listener, because rows usually put the
        // listener on their container rather than on the label itself.
        v.performClick();
    }

    static void tap(Activity a, String text) {
        // The search starts at the window's decor view, so it covers the whole window of the
        // activity. settle() runs first so the tree is searched after the harness has let the
        // activity catch up.
        settle();
        tap(a.getWindow().getDecorView(), text);
    }

    /** A drawer menu of the home screen. */
    static void drawer(MainActivity main, String menu) {
        // Searching only inside the drawer's menu container keeps a home-screen label with the
        // same text from matching first.
        tap(main.findViewById(R.id.drawerMenuContainer), menu);
    }

    /** The drawer's "My account" and then one of the account options. */
    AccountOptionsActivity account(MainActivity main, String option) {
        // The drawer entry opens the account options screen, and the option is then chosen there.
        // The options activity is returned so the caller can follow whatever that option starts.
        drawer(main, "My account");
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        AccountModulesTest.choose(account, option);
        return account;
    }

    /** A tap on a button; a CustomButton takes it on its inner container. */
    static void press(View button) {
        // A CustomButton keeps its click listener on an inner container, so clicking the outer
        // view would do nothing. Views without that child are clicked directly.
        View inner = button.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : button).performClick();
    }

    /**
     * Confirms the most recent dialog through its positive button. The cast means the latest
     * dialog must be an AlertDialog.
     */
    static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reaches an order's detail as a user does: log in, open Order history from the drawer, then
     * tap the row whose trimmed text is the reference.
     */
    OrderDetailActivity detail(String reference) {
        MainActivity main = home(this, "john@example.com", "secret123");
        drawer(main, "Order history");
        OrderHistoryActivity history = follow(main, OrderHistoryActivity.class);
        tap(history, reference);
        return follow(history, OrderDetailActivity.class);
    }

    static String browsed(Activity a) {
        // Consumes the next started intent and requires an ACTION_VIEW. Each call therefore checks
        // one link opened in the browser, in start order, and a second call needs a second start.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing was opened", i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void orderHistoryFromTheDrawerOpensTheDetailWithItsPartsAndDocuments() {
        MainActivity main = home(this, "john@example.com", "secret123");
        drawer(main, "Order history");
        OrderHistoryActivity history = follow(main, OrderHistoryActivity.class);
        List<String> rows = textsOf(history);
        // The history list must show its title and both orders of this customer.
        assertTrue(rows.toString(), rows.contains("Order history") && rows.contains("XKBKNABJK") && rows.contains("OHSATSERP"));

        tap(history, "XKBKNABJK");
        OrderDetailActivity detail = follow(history, OrderDetailActivity.class);
        List<String> texts = textsOf(detail);
        // The detail must show both product lines with their options, the amounts, the order's two
        // messages and the tracking number.
        for (String shown : new String[]{"Hummingbird printed t-shirt - Size : S, Color : White", "Mug The best is yet to come",
                "$26.18", "$7.00", "$56.81", "Please ring the bell twice.", "Noted, thank you!", "1Z999AA10123456784"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertEquals("Standard delivery", ((TextView) detail.findViewById(R.id.orderDetailLabelCarrier)).getText().toString());

        // The invoice and follow-up buttons each open a browser link, which browsed takes one at a
        // time.
        press(detail.findViewById(R.id.orderDetailButtonInvoice));
        assertTrue(browsed(detail).endsWith("/file/invoice-XKBKNABJK.pdf"));
        press(detail.findViewById(R.id.orderDetailButtonFollowup));
        assertEquals("https://tracking.example.com/?n=1Z999AA10123456784", browsed(detail));
        tap(detail, "1Z999AA10123456784");
        // Tapping the tracking number opens an item dialog, and its item 2 must open the same URL
        // as the follow-up button.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(2); // "Open tracking link"
        assertEquals("https://tracking.example.com/?n=1Z999AA10123456784", browsed(detail));
    }

    @Test
    public void reorderFillsTheCartAgainAndOpensIt() {
        OrderDetailActivity detail = detail("XKBKNABJK");
        press(detail.findViewById(R.id.orderDetailButtonReorder));
        Intent next = waitForStarted(detail);
        assertEquals(OrderStep1Activity.class.getName(), next.getComponent().getClassName());
        // Each stub cart line is three colon-separated ids, then the quantity; the third id is the
        // customization, 0 when there is none. Reorder must rebuild both lines, and the cookie's
        // product count is their quantity sum, 1 + 2 = 3.
        assertEquals(List.of("1:1:0 x 1", "6:0:0 x 2"), stub().state().cartLines(G.getCookie().id_cart));
        assertEquals(3, G.getCookie().nb_products);
    }

    @Test
    public void aMessageIsAddedToTheOrderButAnEmptyOneIsNotSent() {
        OrderDetailActivity detail = detail("OHSATSERP");
        View messages = detail.findViewById(R.id.orderDetailMessagesContainer);
        // Before any message has been sent, this order's message list is hidden.
        assertEquals(View.GONE, messages.getVisibility());
        EditText box = detail.findViewById(R.id.orderDetailMessageFormTextBoxMessage);
        // A message of blanks only counts as empty: nothing reaches the stub, and focus returns to
        // the text box.
        box.setText("   ");
        press(detail.findViewById(R.id.orderDetailMessageFormButtonSend));
        settle();
        assertFalse(stub().actionsReceived().contains("add_message_to_order"));
        assertTrue(box.hasFocus());

        box.setText("Please send it gift wrapped.");
        ((Spinner) detail.findViewById(R.id.orderDetailMessageFormSpinnerProducts)).setSelection(1);
        press(detail.findViewById(R.id.orderDetailMessageFormButtonSend));
        // The message list turns visible only after the send has come back, so the test waits on
        // that rather than on a fixed delay.
        pumpUntil(() -> messages.getVisibility() == View.VISIBLE);
        assertTrue(textsOf(detail).contains("Please send it gift wrapped."));
        // A successful send clears the box and shows the shop's toast. The stub stores the message
        // under order id 2, the id this reference carries in the gateway link below.
        assertEquals("", box.getText().toString());
        assertEquals("Message successfully sent", latestToast());
        assertEquals(List.of("Please send it gift wrapped."), stub().state().orderMessages(2));
    }

    @Test
    public void anUnpaidOrderIsPaidFromItsDetailAndTheLinkBackShowsItPaid() {
        OrderDetailActivity detail = detail("OHSATSERP");
        // This order is unpaid, so its payment options are shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.orderDetailPaymentsContainer).getVisibility());
        tap(detail.findViewById(R.id.orderDetailPaymentsContainer), "Pay online by card");
        String gateway = browsed(detail);
        // The gateway link carries the order id, and ends with the action the browser uses to come
        // back to the app.
        assertTrue(gateway, gateway.contains("/gateway/pay?id_order=2&") && gateway.endsWith("back_to_app_action=ir.torravel.shop"));

        // the gateway takes the payment and sends the customer back to the app
        assertTrue(stub().markOrderPaid(2));
        // The action and the success extra are what the launcher receives when the browser sends
        // the customer back. The launcher must reach the home screen, which in turn opens order
        // history, where the order now shows as paid.
        Intent back = new Intent("ir.torravel.shop.launchfrombrowser").putExtra("success", true);
        MainActivity main = follow(launch(LauncherActivity.class, back), MainActivity.class);
        OrderHistoryActivity history = follow(main, OrderHistoryActivity.class);
        assertTrue(textsOf(history).contains("Payment accepted"));
    }

    @Test
    public void gatewayOrdersListOnlyTheOnlinePayments() {
        MainActivity main = home(this, "john@example.com", "secret123");
        // Online payments reuses OrderHistoryActivity, listing only gateway orders, so the
        // card-paid order is present and the other order is absent.
        AccountOptionsActivity account = account(main, "Online payments");
        OrderHistoryActivity list = follow(account, OrderHistoryActivity.class);
        List<String> texts = textsOf(list);
        assertTrue(texts.toString(), texts.contains("Online payments") && texts.contains("OHSATSERP"));
        assertFalse(texts.contains("XKBKNABJK"));
    }

    @Test
    public void contactMessageKeepsTheChosenRecipientOrderAndProduct() {
        MainActivity main = home(this, "john@example.com", "secret123");
        drawer(main, "Contact us");
        ContactActivity contact = follow(main, ContactActivity.class);
        ((Spinner) contact.findViewById(R.id.contactSpinnerRecipients)).setSelection(1);
        // The orders spinner is scanned for the entry that starts with the reference, since its
        // items show more than the bare reference.
        Spinner orders = contact.findViewById(R.id.contactSpinnerOrders);
        for (int i = 0; i < orders.getCount(); i++)
            if (String.valueOf(orders.getItemAtPosition(i)).startsWith("XKBKNABJK")) orders.setSelection(i);
        // The products spinner depends on the chosen order, so the test settles before expecting
        // it to be visible.
        settle();
        Spinner products = contact.findViewById(R.id.contactSpinnerProducts);
        assertEquals(View.VISIBLE, products.getVisibility());
        products.setSelection(1);
        assertEquals("Mug The best is yet to come", products.getSelectedItem());
        ((EditText) contact.findViewById(R.id.contactTextBoxMessage)).setText("The mug arrived chipped.");
        press(contact.findViewById(R.id.contactButtonAdvance));
        // Waits until the stub has recorded the message, then settles so that the toast is posted
        // before it is read.
        pumpUntil(() -> !stub().state().contactMessages().isEmpty());
        settle();

        Store.ContactMessage kept = stub().state().contactMessages().get(0);
        // Spinner positions become shop ids: recipient position 1 is contact 2, the chosen order
        // is id 1, and product position 1, the mug, is product 6.
        assertEquals(2, kept.id_contact);
        assertEquals(1, kept.id_order);
        assertEquals(6, kept.id_product);
        assertEquals("The mug arrived chipped.", kept.message);
        assertEquals("Your message has been successfully sent to our team.", latestToast());
    }

    // ------------------------------------------------------------ rules and error paths

    @Test
    public void withoutOrdersTheShopsMessageShowsAndNoListOpens() {
        // This customer has no orders, so the drawer entry shows the shop's message as a toast and
        // starts no activity.
        MainActivity main = home(this, "sara@example.com", "sara2026");
        drawer(main, "Order history");
        pumpUntil(() -> "You have no orders.".equals(latestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
