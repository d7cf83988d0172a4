/*
 * Drives the shop app's account flows under Robolectric: registering with a verification code,
 * logging in, recovering a password, the account options screen, and editing identity, password
 * and addresses, then logging out. Each test taps views and types into fields, pumps the main
 * looper until a condition holds, and checks both the screens and the state kept by stub()
 * (actions received, messages sent, codes, passwords) and by the cookie from G.getCookie().
 * Screens started for a result must be picked up with follow() and, once finished, have their
 * result handed back with returnResult before the caller's reaction is checked. The last tests
 * check the registration-settings rules and the cookie update directly, without any screen.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressEditActivity;
import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Activities.IdentityActivity;
import ir.torravel.prestashop.Activities.PasswordActivity;
import ir.torravel.prestashop.Activities.CodeVerificationActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Builds on AppHarness for startApp, follow, resume, logIn, pumpUntil, settle, stub, latestToast,
 * textsOf, waitForStarted and freshState; the private helpers below are written only in terms of
 * those and the Android views.
 */
public class AccountTest extends AppHarness {

    // region helpers

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A tap; a CustomButton takes it on its inner container, which fills it. */
    private static void click(Activity a, int id) {
        // An id not on the screen gives a null view, and tap then fails with a
        // NullPointerException.
        tap(a.findViewById(id));
    }

    private static void tap(View v) {
        // A CustomButton reacts to clicks on its customButtonContainer child, so the click is
        // forwarded there; any other view is clicked directly.
        View inner = v instanceof CustomButton ? v.findViewById(R.id.customButtonContainer) : v;
        inner.performClick();
    }

    /** Waits until the screen closes, then hands its result to the screen that started it. */
    private static void returnResult(Activity caller, Activity callee) {
        // The callee must be finishing first, otherwise its result code and result intent have not
        // been set yet.
        pumpUntil(callee::isFinishing);
        // Robolectric does not deliver a finished screen's result by itself; receiveResult matches
        // the callee's own starting intent to the caller's request and calls the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        // Lets the caller's reaction (a toast, a reloaded list, a shown form) run before the test
        // asserts on it.
        settle();
    }

    private static AlertDialog waitForDialog() {
        // Requires the dialog to be showing, so a dialog dismissed earlier in the same test is not
        // returned; callers dismiss or answer each dialog before waiting for the next one.
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText() {
        // String.valueOf turns a null message into the text "null", so a missing message fails as
        // a plain mismatch in assertEquals.
        return String.valueOf(shadowOf(waitForDialog()).getMessage());
    }

    /** The list's row at this position, scrolled into view and laid out. */
    private static View rowAt(RecyclerView list, int position) {
        // Scrolling alone does not bind the row; the view holder exists only after a layout pass
        // on the main looper.
        list.scrollToPosition(position);
        pumpUntil(() -> {
            // Each poll advances the looper clock by 20 ms so pending layout and scroll work runs
            // before the holder is looked up again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        collectTexts(row, texts);
        return texts;
    }

    /** The texts of every row of the list. */
    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Visits every adapter position in order, scrolling each into view, so rows that were off
        // screen are included too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) texts.addAll(texts(rowAt(list, i)));
        return texts;
    }

    /** The row whose texts contain {@code text}. */
    private static View row(RecyclerView list, String text) {
        // The first row containing the text wins; rowAt is called again to return it, since
        // scrolling on to later rows can rebind holders.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (texts(rowAt(list, i)).contains(text)) return rowAt(list, i);
        // Failing with an AssertionError makes the test report the missing text instead of a null
        // view.
        throw new AssertionError("no row " + text);
    }

    private static void waitRows(RecyclerView list, int count) {
        // The adapter is null until the screen sets it, and the count must match exactly, so this
        // also waits out a reload after an add or a delete.
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    private static String headerText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.navHeaderMainCustomerDisplay)).getText().toString();
    }

    private static long homePageLoads() {
        // Counts every get_home_page action stub() received; the tests wait for 1 after a login
        // and for 2 after the logout that follows it.
        return stub().actionsReceived().stream().filter("get_home_page"::equals).count();
    }

    /** From the home page's account button to the login screen. */
    private LoginActivity openLogin(MainActivity main) {
        // With no customer logged in this button leads to the login screen; once logged in the
        // same button opens the account options, as the account screen test shows.
        click(main, R.id.appBarMainUser);
        return follow(main, LoginActivity.class);
    }

    private CodeVerificationActivity startRegistration(LoginActivity login, String email) {
        ((TabLayout) login.findViewById(R.id.loginTabs)).getTabAt(1).select();
        type(login, R.id.registerTextBoxEmail, email);
        click(login, R.id.registerButtonContinue);
        // With the shop's default settings, Continue sends a code and opens the code screen.
        return follow(login, CodeVerificationActivity.class);
    }

    // endregion

    // region register, log in, recover

    @Test
    public void registerANewCustomerWithTheCodeTheShopSends() {
        LoginActivity login = openLogin(startApp());
        CodeVerificationActivity code = startRegistration(login, "ann@example.com");
        assertTrue(textsOf(code).contains("A verification code has been sent to ann@example.com."));
        // The code is read from stub()'s state, so the test needs no knowledge of how codes are
        // made.
        type(code, R.id.codeVerificationTextBoxCode, stub().state().verificationCodeFor("ann@example.com"));
        click(code, R.id.codeVerificationButtonAdvance);
        // Returning the code screen's OK result is what makes the login screen show its register
        // form.
        returnResult(login, code);

        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPanelRegisterForm).getVisibility());
        type(login, R.id.registerFormTextBoxFirstName, "Ann");
        type(login, R.id.registerFormTextBoxLastName, "Lee");
        type(login, R.id.registerFormTextBoxPassword, "annpass1");
        type(login, R.id.registerFormTextBoxConfirm, "annpass1");
        click(login, R.id.registerFormButtonSubmit);
        // Submitting the form finishes the login screen with RESULT_OK, checked below.
        pumpUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("annpass1", stub().state().passwordOf("ann@example.com"));
        // The cookie takes the display name built from the typed first and last names, plus the
        // email and the password used to log in.
        assertEquals("Ann Lee", G.getCookie().context_customer_display);
        assertEquals("ann@example.com", G.getCookie().email);
        assertEquals("annpass1", G.getCookie().password);
    }

    @Test
    public void aWrongCodeIsRefusedAndResendWorksAfterItsCountdown() {
        CodeVerificationActivity code = startRegistration(openLogin(startApp()), "ann@example.com");
        String first = stub().state().verificationCodeFor("ann@example.com");
        // Picks a code sure to differ from the real one: if the real code is 11111, 22222 is
        // typed, otherwise 11111.
        type(code, R.id.codeVerificationTextBoxCode, first.equals("11111") ? "22222" : "11111");
        click(code, R.id.codeVerificationButtonAdvance);
        assertEquals("The verification code is not correct.", dialogText());
        assertFalse(code.isFinishing());

        View resend = code.findViewById(R.id.codeVerificationButtonResend);
        // Resend is disabled as soon as a code has been sent.
        assertFalse(resend.isEnabled());
        // the shop's wait, 30 seconds, on the stand-in's side and on the screen's countdown
        stub().state().expireResendWait();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(resend.isEnabled());
        // The button stays disabled at 29 s and is enabled by 31 s, so the screen's countdown ends
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertTrue(textsOf(code).contains("Resend verification code"));
        int sent = stub().state().messagesSent().size();
        tap(resend);
        // Waits both for a new message to be recorded and for the button to be disabled again,
        // i.e. the countdown restarted.
        pumpUntil(() -> stub().state().messagesSent().size() > sent && !resend.isEnabled());

        // Reads the code again, since the resend may have replaced the first one.
        type(code, R.id.codeVerificationTextBoxCode, stub().state().verificationCodeFor("ann@example.com"));
        click(code, R.id.codeVerificationButtonAdvance);
        pumpUntil(code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
    }

    @Test
    public void logInFromTheHomePage() {
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        type(login, R.id.loginTextBoxIdentity, "john@example.com");
        type(login, R.id.loginTextBoxPassword, "secret123");
        click(login, R.id.loginButtonLogin);
        pumpUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Customer id 1 is the account stub() holds for this email.
        assertEquals(1, G.getCookie().id_customer);
        assertEquals("secret123", G.getCookie().password);

        // back on the home page: the drawer's header names the customer; the shop's home page is
        // dynamic, so it is loaded again for him
        resume(main);
        // The header joins the display name and the identity with a CRLF.
        assertEquals("John Doe\r\njohn@example.com", headerText(main));
        pumpUntil(() -> homePageLoads() == 1);
    }

    @Test
    public void aWrongPasswordShowsTheShopsErrorAndEmptyFieldsAreRefused() {
        LoginActivity login = openLogin(startApp());
        int before = stub().actionsReceived().size();
        // With the identity field empty the screen refuses locally.
        click(login, R.id.loginButtonLogin);
        assertEquals("Please enter your email or mobile number.", latestToast());
        type(login, R.id.loginTextBoxIdentity, "john@example.com");
        click(login, R.id.loginButtonLogin);
        assertEquals("Please enter your password.", latestToast());
        settle();
        // settle first, so a request sent by either refused tap would have reached stub() before
        // the count is compared.
        assertEquals(before, stub().actionsReceived().size());

        type(login, R.id.loginTextBoxPassword, "wrong");
        click(login, R.id.loginButtonLogin);
        assertEquals("Authentication failed.", dialogText());
        // A failed login leaves the screen open and stores neither a customer display nor a
        // password in the cookie.
        assertFalse(login.isFinishing());
        assertFalse(G.hasCustomerDisplay());
        assertNull(G.getCookie().password);
    }

    @Test
    public void recoverAPasswordWithTheCodeTheShopSends() {
        LoginActivity login = openLogin(startApp());
        type(login, R.id.loginTextBoxIdentity, "john@example.com");
        // Forgot uses the identity already typed into the login field.
        click(login, R.id.loginButtonForgot);
        CodeVerificationActivity code = follow(login, CodeVerificationActivity.class);
        type(code, R.id.codeVerificationTextBoxCode, stub().state().verificationCodeFor("john@example.com"));
        click(code, R.id.codeVerificationButtonAdvance);
        returnResult(login, code);

        // Only after the code screen's result is returned does the login screen ask for and report
        // the new password.
        assertEquals("Your new password has been sent to john@example.com.", latestToast());
        String password = stub().state().passwordOf("john@example.com");
        assertNotEquals("secret123", password);
        // The list of messages is the failure message, so a mismatch shows what was actually sent.
        assertTrue(stub().state().messagesSent().toString(), stub().state().messagesSent().contains("To john@example.com: your new password is " + password));
    }

    // endregion

    // region the account screen

    /** Taps the drawer's menu entry with this name. */
    private static void drawerMenu(MainActivity main, String name) {
        ViewGroup menu = main.findViewById(R.id.drawerMenuContainer);
        // Entries are matched by the label in drawerMenuItemText, and the tap goes to the row view
        // drawerMenuItemRow that carries the click.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.drawerMenuItemText);
            if (name.equals(text.getText().toString())) {
                tap(menu.getChildAt(i).findViewById(R.id.drawerMenuItemRow));
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    /** Logs in, back to the home page (loaded again for the customer), then its drawer's account key. */
    private AccountOptionsActivity openAccount(MainActivity main) {
        // Logs in without the UI, then resume makes the home page reload for the customer before
        // the drawer is used.
        logIn("john@example.com", "secret123");
        resume(main);
        pumpUntil(() -> homePageLoads() == 1);
        drawerMenu(main, "My account");
        return follow(main, AccountOptionsActivity.class);
    }

    @Test
    public void theAccountScreenListsTheShopsOptionsEachOpeningItsScreen() {
        MainActivity main = startApp();
        AccountOptionsActivity account = openAccount(main);
        assertTrue(textsOf(account).contains("John Doe\r\njohn@example.com"));
        // each option of the shop's configuration, in its order, and what it opens (a screen, or
        // the message / dialog the app shows instead)
        String[][] options = {{"Personal information", "IdentityActivity"}, {"Addresses", "AddressesActivity"},
                {"Order history", "OrderHistoryActivity"}, {"Online payments", "OrderHistoryActivity"},
                {"Vouchers", "DiscountsActivity"}, {"Wish list", "WishProductsActivity"},
                {"Product alerts", "You have no product alerts."}, {"Loyalty points", "LoyaltyActivity"},
                {"My wallet", "PrepaymentActivity"}, {"Saved carts", "KeyuppsavedcartsActivity"},
                {"Invite friends", "ReferralbyphoneActivity"}, {"Change password", "PasswordActivity"},
                {"Notification topics", "Offers and discounts"}, {"Log out", "Are you sure you want to log out?"}};
        RecyclerView list = account.findViewById(R.id.accountOptionsContainer);
        // The exact count makes an added or removed option fail the test as well as a reordered
        // one.
        assertEquals(options.length, list.getAdapter().getItemCount());
        for (int i = 0; i < options.length; i++) {
            View row = rowAt(list, i);
            assertTrue(texts(row).contains(options[i][0]));
            // Screens opened here are not followed, so the account screen stays current and each
            // later row can still be tapped.
            tap(row);
            String expected = options[i][1];
            // The expected value picks the check: a name ending in Activity is a screen, one
            // ending in a period a toast, anything else a dialog.
            if (expected.endsWith("Activity")) {
                // The regex drops everything up to the last dot, e.g. .Activities.IdentityActivity
                // becomes IdentityActivity.
                assertEquals(expected, waitForStarted(account).getComponent().getShortClassName().replaceAll(".*\\.", ""));
            } else if (expected.endsWith(".")) {
                pumpUntil(() -> expected.equals(latestToast()));
            } else {
                AlertDialog dialog = waitForDialog();
                // Only the last option, Log out, shows a message; the other dialog (Notification
                // topics) shows a list, and its first item is compared.
                String shown = i == options.length - 1 ? String.valueOf(shadowOf(dialog).getMessage()) : String.valueOf(shadowOf(dialog).getItems()[0]);
                assertEquals(expected, shown);
                // Dismissing it lets the next waitForDialog wait for a new dialog instead of
                // returning this one.
                dialog.dismiss();
            }
        }
        // the home header's account button opens it too
        click(main, R.id.appBarMainUser);
        // Once logged in, the header's account button leads to the account options instead of the
        // login screen.
        follow(main, AccountOptionsActivity.class);
    }

    /** Taps the account screen's option at this position; the screen it opens. */
    private <T extends Activity> T option(AccountOptionsActivity account, int position, Class<T> screen) {
        // Positions follow the option order checked above: 0 personal information, 1 addresses, 11
        // change password, 13 log out.
        tap(rowAt(account.findViewById(R.id.accountOptionsContainer), position));
        return follow(account, screen);
    }

    @Test
    public void editIdentity() {
        AccountOptionsActivity account = openAccount(startApp());
        IdentityActivity identity = option(account, 0, IdentityActivity.class);
        // The form opens filled with the customer's current first name.
        assertEquals("John", ((EditText) identity.findViewById(R.id.identityTextBoxFirstName)).getText().toString());
        type(identity, R.id.identityTextBoxFirstName, "Johnny");
        click(identity, R.id.identityButtonSave);
        // The returned result makes the account screen show the toast and redraw its header.
        returnResult(account, identity);
        assertEquals("Your personal information has been successfully updated.", latestToast());
        // the header is drawn again from the cookie, which the stand-in's answer updated
        assertTrue(textsOf(account).contains("Johnny Doe\r\njohn@example.com"));
        // The cookie's customer holds the new first name after the shop's answer.
        assertEquals("Johnny", G.getCookie().customer.firstname);
    }

    @Test
    public void changeThePasswordTheOldOneCheckedByTheShop() {
        // Position 11 is Change password.
        PasswordActivity page = option(openAccount(startApp()), 11, PasswordActivity.class);
        type(page, R.id.updatePasswordTextBoxCurrent, "not-mine");
        type(page, R.id.updatePasswordTextBoxPassword, "newpass9");
        type(page, R.id.updatePasswordTextBoxConfirm, "newpass9");
        click(page, R.id.updatePasswordButtonAdvance);
        assertEquals("Your current password is not correct.", dialogText());
        // The shop refused the change, so the stored password is still the old one.
        assertEquals("secret123", stub().state().passwordOf("john@example.com"));

        // Only the current password is retyped; the new and confirm fields still hold what was
        // typed before.
        type(page, R.id.updatePasswordTextBoxCurrent, "secret123");
        click(page, R.id.updatePasswordButtonAdvance);
        pumpUntil(page::isFinishing);
        assertEquals("Your password has been changed.", latestToast());
        assertEquals("newpass9", stub().state().passwordOf("john@example.com"));
        // The cookie takes the new password too, so later requests still log in.
        assertEquals("newpass9", G.getCookie().password);
    }

    @Test
    public void addressesListAddEditAndDelete() {
        AccountOptionsActivity account = openAccount(startApp());
        AddressesActivity addresses = option(account, 1, AddressesActivity.class);
        RecyclerView list = addresses.findViewById(R.id.commonRecyclerView);
        // The customer starts with two addresses in stub().
        waitRows(list, 2);
        assertTrue(rowTexts(list).containsAll(Arrays.asList("Home", "Office")));

        // toolbarButton1 opens an empty address form for adding.
        click(addresses, R.id.toolbarButton1);
        AddressEditActivity add = follow(addresses, AddressEditActivity.class);
        type(add, R.id.addressTextBoxAlias, "Summer");
        type(add, R.id.addressTextBoxAddress1, "9 Beach Road");
        type(add, R.id.addressTextBoxPostCode, "02101");
        type(add, R.id.addressTextBoxCity, "Boston");
        type(add, R.id.addressTextBoxPhone, "0211111111");
        click(add, R.id.addressEditButtonAdvance);
        returnResult(addresses, add);
        assertEquals("Your address has been added.", latestToast());
        // The list reloads after the add and shows three rows.
        waitRows(list, 3);

        // The row is found by its alias rather than by position, since adding changed the
        // positions.
        tap(row(list, "Office").findViewById(R.id.addressItemButtonEdit));
        AddressEditActivity edit = follow(addresses, AddressEditActivity.class);
        // The edit form opens filled with the address's current street.
        assertEquals("40 Valiasr Street", ((EditText) edit.findViewById(R.id.addressTextBoxAddress1)).getText().toString());
        type(edit, R.id.addressTextBoxAddress1, "42 Valiasr Street");
        click(edit, R.id.addressEditButtonAdvance);
        returnResult(addresses, edit);
        assertEquals("Your address has been updated.", latestToast());
        // The list reloads asynchronously, and the street may sit inside a longer text, so the
        // joined texts are searched as one string.
        pumpUntil(() -> rowTexts(list).toString().contains("42 Valiasr Street"));

        tap(row(list, "Home").findViewById(R.id.addressItemButtonDelete));
        AlertDialog confirm = waitForDialog();
        // The confirmation quotes the alias of the address being deleted.
        assertEquals("Delete \"Home\"?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(list, 2);

        // the shop kept each change: the list opened again shows them
        AddressesActivity again = option(account, 1, AddressesActivity.class);
        RecyclerView list2 = again.findViewById(R.id.commonRecyclerView);
        waitRows(list2, 2);
        assertTrue(rowTexts(list2).containsAll(Arrays.asList("Summer", "Office")));
        assertTrue(rowTexts(list2).toString().contains("42 Valiasr Street"));
    }

    @Test
    public void logOutForgetsTheCustomerAndReloadsTheHomePageForAGuest() {
        MainActivity main = startApp();
        AccountOptionsActivity account = openAccount(main);
        // Position 13 is Log out; its dialog's positive button confirms.
        tap(rowAt(account.findViewById(R.id.accountOptionsContainer), 13));
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pumpUntil(account::isFinishing);
        assertEquals("You have been logged out.", latestToast());
        // Logging out clears the email, the password and the customer id from the cookie.
        assertNull(G.getCookie().email);
        assertNull(G.getCookie().password);
        assertEquals(0, G.getCookie().id_customer);

        resume(main);
        // A second home page load follows the one made after logging in, this time for a guest.
        pumpUntil(() -> homePageLoads() == 2);
        // settle lets the guest answer reach the cookie before it is read.
        settle();
        assertNull(G.getCookie().customer);
        assertFalse(G.hasCustomerDisplay());
        // With no customer the header shows the guest label.
        assertEquals("Login and register", headerText(main));
        // the stand-in answered a guest: a new guest id, no customer
        assertNotEquals(0, G.getCookie().id_guest);
    }

    // endregion

    // region the rules the jobs rest on

    private static ConfigurationCore.RegistrationSettings settings(String required, String orders) {
        // Both arguments are placed into the JSON unquoted, so "null" yields JSON nulls; e.g.
        // {"email":1} with ["email"] gives
        // {"email_and_mobile_required":{"email":1},"email_and_mobile_orders":["email"]}.
        return ToolsCore.jsonDecode("{\"email_and_mobile_required\":" + required + ",\"email_and_mobile_orders\":" + orders + "}",
                ConfigurationCore.RegistrationSettings.class);
    }

    @Test
    public void registrationFieldRules() {
        // {required}, [orders] -> dual field, email first, email required, mobile required
        Object[][] cases = {
                {"{\"email\":1,\"mobile\":0}", "[\"email\",\"mobile\"]", true, true, true, false},
                {"{\"email\":0,\"mobile\":1}", "[\"mobile\",\"email\"]", true, false, false, true},
                {"{\"email\":1,\"mobile\":1}", "[\"email\",\"mobile\"]", true, true, true, true},
                // neither required: one "email or mobile" field
                {"{\"email\":0,\"mobile\":0}", "[\"email\",\"mobile\"]", false, true, false, false},
                // one field named only: no dual form, but that field is required
                {"{\"email\":1}", "[\"email\"]", false, false, true, false},
                {"null", "null", false, false, false, false}};
        // Each row lists the JSON for required, the JSON for orders, then the expected dual-field,
        // email-first, email-required and mobile-required flags.
        for (Object[] c : cases) {
            ConfigurationCore.RegistrationSettings rs = settings((String) c[0], (String) c[1]);
            // The label names the case in any failure, since all cases run in one test.
            String label = c[0] + " " + c[1];
            // E.g. the second row: only mobile required and mobile ordered first gives a dual
            // field, mobile first and email optional; the null row gives false for every flag.
            assertEquals(label, c[2], rs.isDualFieldRegistrationEnabled());
            assertEquals(label, c[3], rs.isEmailFirstFieldForRegistration());
            assertEquals(label, c[4], rs.isEmailRequiredForRegistration());
            assertEquals(label, c[5], rs.isMobileRequiredForRegistration());
        }
    }

    @Test
    public void theRegisterFormFollowsTheShopsSettings() {
        // the shop asks for the mobile, first, with its own message, and sends no code
        JsonObject rs = stub().state().configuration().getAsJsonObject("registration_settings");
        // The shop's configuration is changed in stub() before startApp, so the app reads these
        // settings when it starts.
        rs.add("email_and_mobile_required", JsonParser.parseString("{\"email\":0,\"mobile\":1}"));
        rs.add("email_and_mobile_orders", JsonParser.parseString("[\"mobile\",\"email\"]"));
        rs.addProperty("registration_error", "Your mobile number, please.");
        // With verification off, Continue should go straight to the register form without a code
        // screen.
        stub().state().registration().verify_registration = 0;

        LoginActivity login = openLogin(startApp());
        ((TabLayout) login.findViewById(R.id.loginTabs)).getTabAt(1).select();
        ViewGroup fields = login.findViewById(R.id.registerIdentityFields);
        // The mobile field comes first because the orders list starts with mobile.
        assertEquals(R.id.registerMobileContainer, fields.getChildAt(0).getId());
        // With separate email and mobile fields, the single combined identity field is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.registerIdentityContainer).getVisibility());
        List<String> labels = texts(fields);
        // The star marks the required field; email is optional here.
        assertEquals(Arrays.asList("Mobile *", "Email"), labels);

        type(login, R.id.registerTextBoxEmail, "ann@example.com");
        click(login, R.id.registerButtonContinue);
        // A missing required mobile shows the shop's own registration_error text, and no code is
        // asked for.
        assertEquals("Your mobile number, please.", latestToast());
        settle();
        assertFalse(stub().actionsReceived().contains("send_verification_code"));

        type(login, R.id.registerTextBoxMobile, "09127654321");
        click(login, R.id.registerButtonContinue);
        // With the mobile given, the form appears in place on the login screen.
        pumpUntil(() -> login.findViewById(R.id.loginPanelRegisterForm).getVisibility() == View.VISIBLE);
        assertTrue(textsOf(login).contains("Email or mobile: ann@example.com"));
        // No screen was started, confirming the code step was skipped.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void everyAnswerCopiesTheShopsContextAndKeepsTheLogin() {
        // Sets login data and a user preference that the answer below does not carry, to check
        // they are kept.
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = "john@example.com";
        cookie.password = "secret123";
        cookie.user_preferences.id_address_delivery = 9;
        // Each context_* field of the answer is copied to the matching cookie field, e.g.
        // context_id_cart 4 becomes id_cart 4; context_id_shop is not checked.
        CookieCore.update(ToolsCore.jsonDecode("{\"context_id_shop\":1,\"context_id_lang\":2,\"context_lang_iso_code\":\"fa\","
                + "\"context_id_currency\":3,\"context_id_cart\":4,\"context_nb_products\":5,\"context_id_customer\":6,"
                + "\"context_id_guest\":7,\"context_customer_display\":\"John Doe\",\"context_customer_identity\":\"john@example.com\","
                + "\"customer\":{\"firstname\":\"John\"}}", ResponseCore.class));
        // Read again so the test checks whichever cookie G holds after the update, whether or not
        // it is the same object.
        cookie = G.getCookie();
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), Arrays.asList(cookie.id_lang, cookie.id_currency, cookie.id_cart,
                cookie.nb_products, cookie.id_customer, cookie.id_guest));
        assertEquals("fa", cookie.lang_iso_code);
        assertEquals("John Doe", cookie.context_customer_display);
        assertEquals("john@example.com", cookie.context_customer_identity);
        assertEquals("John", cookie.customer.firstname);
        // The email, the password and the delivery address preference survive the update
        // unchanged.
        assertEquals("john@example.com", cookie.email);
        assertEquals("secret123", cookie.password);
        assertEquals(9, cookie.user_preferences.id_address_delivery);
    }

    @Test
    public void theLoginOutlivesTheAppsRestart() throws Exception {
        startApp();
        logIn("john@example.com", "secret123");
        // a new process: only what the app saved is left
        freshState();
        MainActivity main = startApp();
        // The customer's id and display name are restored from saved state, and the header is
        // drawn from them at start.
        assertEquals("John Doe", G.getCookie().context_customer_display);
        assertEquals(1, G.getCookie().id_customer);
        assertEquals("John Doe\r\njohn@example.com", headerText(main));
    }

    // endregion
}
