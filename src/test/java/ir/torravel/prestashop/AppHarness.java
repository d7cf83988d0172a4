/*
 * Runs the app's real activities under Robolectric against a ShopStub server on a local port, with
 * the main looper paused so that network answers only land when the test pumps it. Before each
 * test it reseeds the server, points the app's ws_url meta-data at the chosen port when that is
 * not the default, and clears the static fields the app keeps between screens. After each test it
 * destroys every screen it built, newest first. Screens come from launch, recreated or follow,
 * which all record their controllers. pumpUntil is the wait loop behind every helper here and in
 * subclasses, and it fails after fifteen seconds.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SplashActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopStub;

/**
 * Runs the app as its host would: the stand-in web service on the manifest's port, the
 * activities built by Robolectric, and the main looper pumped until an answer arrives.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppHarness {
    /** The manifest's ws_url port; -Dstub.port=N runs the stand-in elsewhere and points the app at it. */
    public static final int PORT = Integer.getInteger("stub.port", 8765);
    /**
     * Shared by every test instance in the JVM; null until the first stub() call, and null again
     * after stopStub.
     */
    private static ShopStub stub;
    /**
     * Every controller this test built, in creation order, so that closeScreens can destroy them
     * in reverse.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** The stand-in, started once per test JVM and seeded afresh before each test. */
    protected static ShopStub stub() {
        // Lazy start: the first call in the JVM binds the port, and later calls reuse that same
        // instance.
        if (stub == null) stub = ShopStub.start(PORT);
        return stub;
    }

    /** Stops the stand-in; the next test starts a fresh one. */
    protected static void stopStub() {
        stub().stop();
        // Clearing the field makes the next stub() call start a new server instead of returning
        // the stopped one.
        stub = null;
    }

    @Before
    public void freshState() throws Exception {
        // Reseeds the server's data so that anything an earlier test changed there does not carry
        // into this one.
        stub().reset();
        // Only a non-default port needs the override; with the default port the manifest's own
        // ws_url is left as it is.
        if (PORT != 8765) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("ws_url", "http://127.0.0.1:" + PORT + "/webservice/");
        }
        // The app keeps its session in static fields; a new test is a new process.
        resetStatic(G.class, "cookie", "localization", "configuration", "appId", "wsUrl", "wsKey",
                "forceHttp", "forceHttps", "stripWww", "addWww");
        // Each name must be a declared field of that class, or getDeclaredField throws and the
        // test fails before it starts.
        resetStatic(MainActivity.class, "isActive", "shopInfo");
        resetStatic(ir.torravel.prestashop.Classes.StartupRouter.class, "shopInfo");
        resetStatic(ir.torravel.prestashop.Activities.ChooseLocaleActivity.class, "localeChosen", "chooseLocaleData");
    }

    @After
    public void closeScreens() {
        // Runs in reverse creation order, so a screen opened later goes down before the screen
        // that opened it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                // A RuntimeException from one controller is swallowed so that the remaining
                // screens are still destroyed.
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void resetStatic(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            Class<?> t = f.getType();
            // A primitive field cannot hold null, so boolean fields go back to false and int
            // fields to 0; every other field type is set to null.
            f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null);
        }
    }

    /** Builds and shows a screen the way the system starts it. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so the returned
        // activity is already on screen; its controller is kept for teardown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        // An empty Intent with no extras, for screens that need none.
        return launch(cls, new Intent());
    }

    /** The screen made anew from its saved state, as when the phone turns. */
    protected <T extends Activity> T recreated(T a) {
        Bundle state = new Bundle();
        // Saves state through the instrumentation into a fresh Bundle, as happens before a
        // configuration change.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, state);
        @SuppressWarnings("unchecked") Class<T> cls = (Class<T>) a.getClass();
        // Builds a new instance of the same class with the same intent and restores it from the
        // bundle. The old instance stays alive until teardown destroys it through its own
        // controller.
        ActivityController<T> c = Robolectric.buildActivity(cls, a.getIntent()).setup(state);
        controllers.add(c);
        return c.get();
    }

    /** The screen comes to the front again (the one above it has closed). */
    protected static void resume(Activity a) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pausing first keeps the lifecycle order legal. Resume then reruns the screen's onResume
        // work, and settle lets any requests that work sends come back.
        i.callActivityOnPause(a);
        i.callActivityOnResume(a);
        settle();
    }

    /** Starts the screen that {@code from} asked for last, or fails when it asked for none. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Fails with "timed out waiting" after fifteen seconds if nothing is ever started, so a
        // null result is not seen in practice.
        Intent next = waitForStarted(from);
        assertNotNull("no screen was started by " + from.getClass().getSimpleName(), next);
        // Compares class names because the intent's component carries only the name, not the
        // Class.
        if (!expected.getName().equals(next.getComponent().getClassName()))
            fail("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
        // The recorded intent, extras included, becomes the launch intent of the new screen.
        return launch(expected, next);
    }

    /** Waits until {@code from} starts another screen and returns its intent. */
    protected Intent waitForStarted(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands out each started intent once, and the one-slot array
        // carries it out of the lambda, which may only capture effectively final locals.
        pumpUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The app's start: the launcher screen, the shop info, then the home page. */
    protected MainActivity startApp() {
        SplashActivity splash = launch(SplashActivity.class);
        MainActivity main = follow(splash, MainActivity.class);
        // Waits until the home screen shows more than three non-blank visible texts, the point at
        // which the test treats its content as having arrived.
        pumpUntil(() -> textsOf(main).size() > 3);
        return main;
    }

    /** Logs in through the app's login screen, as a guest who taps the account button would. */
    protected LoginActivity logIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginTextBoxIdentity)).setText(email);
        ((EditText) login.findViewById(R.id.loginTextBoxPassword)).setText(password);
        login.findViewById(R.id.loginButtonLogin).performClick();
        // Returns once G.hasCustomerDisplay reports true, which needs the login request to have
        // been answered and handled on the main looper.
        pumpUntil(G::hasCustomerDisplay);
        return login;
    }

    /** Runs the main looper until the condition holds (the network answers arrive on it). */
    public static void pumpUntil(BooleanSupplier condition) {
        // Wall-clock deadline of fifteen seconds, so a condition that never holds fails the test
        // instead of hanging it.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            // In PAUSED looper mode, work posted to the main thread, network callbacks included,
            // runs only when the test idles the looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short real sleep gives background threads time to finish their requests
                // between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds runs whatever the satisfying step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending answers arrive for a short while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition depends only on time, so this keeps pumping for about 300 ms and can never
        // time out.
        pumpUntil(() -> System.currentTimeMillis() > end);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        // Null when no dialog has been shown; callers check isShowing themselves.
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible TextViews under the screen's window. */
    public static List<String> textsOf(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starts from the decor view so that action bar texts are included along with the content.
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so text inside a GONE
        // parent is never collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the rest are trimmed, so " Home " is collected as
            // "Home".
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
