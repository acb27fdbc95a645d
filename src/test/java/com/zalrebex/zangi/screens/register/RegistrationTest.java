package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.WhyZangiFragmentActivity;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.managers.LoginManager;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.screens.settings.more.settings.MyAccountFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Sign-up and sign-in from the launcher, through the registration screens' own views.
 * The app's boot and the second start of a signed-in app are StartRunner's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class RegistrationTest {

    private static final String NUMBER = "91234567";
    private static final String HOME = "com.zalrebex.zangi.screens.HomeActivity";

    private final boolean emailVariant = AppConstants.isReadReceiptsEnabled;
    private MainActivity splash;
    private Intent toRegistration;
    private RegistrationActivity registration;

    /** HTTPServices builds its retrofit base URL once per JVM: each test's server listens where the first one did. */
    @BeforeClass
    public static void onePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(StandInServer.PORT_PROPERTY, String.valueOf(free.getLocalPort()));
        }
    }

    @Before
    public void start() throws InterruptedException {
        SignedInEngine.startApp(false);
        // The settings service outlives each test's application: start signed out, from a first launch.
        LoginManager.INSTANCE.clearUserData(RuntimeEnvironment.getApplication());
        Engine.getInstance().getConfigurationService().putString(RegistrationManager.USERNAME_KEY, "", true);
        Engine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", false, true);
        RegistrationManager.INSTANCE.setLoggedOut(false);
    }

    @After
    public void stop() {
        AppConstants.isReadReceiptsEnabled = emailVariant;
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        StandInServer.reset();
        EngineStandIn.reset();
    }

    /** Starts the launcher and the registration screen it routes to. */
    private RegistrationActivity launch() {
        splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        toRegistration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        registration = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
        idle();
        return registration;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return registration.getSupportFragmentManager().findFragmentById(R.id.registration_fragment_container);
    }

    private boolean waitFor(Class<?> screen) throws InterruptedException {
        return SignedInEngine.within(5000, () -> screen.isInstance(shown()));
    }

    private void click(int id) {
        registration.findViewById(id).performClick();
        idle();
    }

    /** The last question the app shows (a progress dialog may come up after it). */
    private static AlertDialog question() {
        AlertDialog shown = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    /** Presses the positive button of the question the app shows. */
    private void confirm() {
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the app's own toast (a custom view) shown last. */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) registration.findViewById(id)).setText(text);
        idle();
    }

    @Test
    public void gettingStartedPagesThenUserIdScreen() throws Exception {
        launch();
        assertTrue(shown() instanceof GettingStartedFragment);
        for (int page = 0; page < 4; page++) {
            click(R.id.next_button_id);
        }
        assertTrue(waitFor(EnterUserIdFragment.class));
        assertTrue(Engine.getInstance().getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false));
    }

    /** From the launcher to the code screen: country code and number typed, the number confirmed. */
    private void enterNumber(String number) throws Exception {
        Engine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        launch();
        assertTrue(waitFor(EnterUserIdFragment.class));
        type(R.id.country_code, "374");
        type(R.id.user_id, number);
        click(R.id.continue_btn);
    }

    private void reachCode() throws Exception {
        reachCode(NUMBER);
    }

    private void reachCode(String number) throws Exception {
        enterNumber(number);
        assertTrue(SignedInEngine.within(5000, () -> question() != null));
        confirm();
        assertTrue(waitFor(PinCodeFragment.class));
    }

    /** The code the server sent last, once the code screen's own request has been answered. */
    private String codeFor(String user) throws Exception {
        SignedInEngine.within(2000, () -> false);
        assertTrue(SignedInEngine.within(5000, () -> StandInServer.current().lastCodeFor(user) != null));
        return StandInServer.current().lastCodeFor(user);
    }

    /** Signs up by phone and allows, at the system's prompts, the two permissions the setup asks for, up to the profile step. */
    private void signUpToProfile() throws Exception {
        reachCode();
        type(R.id.pin_code, codeFor("374" + NUMBER));
        assertTrue(waitFor(RegistrationPermissionFragment.class));
        click(R.id.continue_btn);
        allow(registration);
        assertTrue(SignedInEngine.within(5000, () -> "STORAGE_PERMISSION_SCREEN".equals(shown().getTag())));
        click(R.id.continue_btn);
        allow(registration);
        assertTrue(waitFor(MyAccountFragment.class));
    }

    /** The system's permission prompt the screen opened last, answered with "allow". */
    public static void allow(Activity asking) {
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * It stops mid sign-up with the sign-up's requests still going. Its name places it (JUnit's default order goes by the
     * names' hashes) just before the store-page test, which waits on no server: when it ran just before the wrong-code
     * test, that test's number check went unanswered in whole-suite runs.
     */
    @Test
    public void theCodeComesByVoiceCall() throws Exception {
        reachCode();
        String bySms = codeFor("374" + NUMBER);
        click(R.id.send_audio_pin_btn);
        assertTrue(SignedInEngine.within(5000, () -> !bySms.equals(StandInServer.current().lastCodeFor("374" + NUMBER))));
        type(R.id.pin_code, StandInServer.current().lastCodeFor("374" + NUMBER));
        assertTrue(waitFor(RegistrationPermissionFragment.class));
    }

    @Test
    public void setupNameThenFinishRoutesHome() throws Exception {
        signUpToProfile();
        type(R.id.edit_first_name, "Ann");
        type(R.id.edit_last_name, "Lee");
        click(R.id.continue_btn);
        assertTrue(registration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertEquals("Ann", Engine.getInstance().getProfileService().getCurrentProfile().getFirstName());
        assertTrue(SignedInEngine.within(5000, () -> "Lee".equals(
                ZangiHttpService.getInstance().getProfile("37491234567", false).getBody().getLastName())));
    }

    @Test
    public void finishingRoutesHome() throws Exception {
        signUpToProfile();
        click(R.id.continue_btn);
        assertTrue(registration.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(splash).receiveResult(toRegistration, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals(HOME, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The titles the pager's pages show. */
    private static Set<String> pageTitles(ViewPager pager) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.page_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void whyThisAppPagesLinkToTheStorePage() {
        Uri page = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.application_link) + "/features/messaging");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        ActivityController<WhyZangiFragmentActivity> whyController = Robolectric.buildActivity(WhyZangiFragmentActivity.class).setup();
        // made again (a rotation), each page keeps its own page
        whyController.recreate();
        idle();
        WhyZangiFragmentActivity why = whyController.get();
        assertEquals(4, pageTitles(why.findViewById(R.id.view_pager)).size());
        for (int i = 0; i < 3; i++) {
            why.findViewById(R.id.next_button_id).performClick();
            idle();
        }
        ViewPager pager = why.findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());
        pager.getChildAt(3).findViewById(R.id.learn_more_button).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getData());
    }

    /** An account the server already holds, with a password its user set. */
    private static void serverAccount(String number, String password) throws Exception {
        post("REGISTER_USER", "username=" + number + "&password=" + password);
        post("SET_VERIFY_CALL", "username=" + number + "&verifycode=" + StandInServer.current().lastCodeFor(number));
    }

    private static String post(String urlType, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.urlFor(urlType)).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** From the launcher to the password screen of a number the server holds with the user's own password. */
    private void reachPassword(String number) throws Exception {
        serverAccount("374" + number, "secret7");
        // This device signed this number in with a password of the user's before.
        RegistrationParams before = new RegistrationParams();
        before.setUserId("374" + number);
        before.setGeneratedPassword(0);
        MainApplication.Companion.getCommonStorageService().saveRegistrationParams(before);
        enterNumber(number);
        assertTrue(waitFor(EnterPasswordFragment.class));
    }

    @Test
    public void signInWithAnExistingPassword() throws Exception {
        String number = "91234568";
        reachPassword(number);
        type(R.id.password_edit_text, "secret7");
        click(R.id.continue_btn);
        assertTrue(waitFor(RegistrationPermissionFragment.class));
        assertEquals("374" + number, Engine.getInstance().getConfigurationService().getString(RegistrationManager.USERNAME_KEY, ""));
    }

    @Test
    public void aWrongCodeGivesTheAppsError() throws Exception {
        // a number of its own: late work of the test before, signed in as NUMBER, may reach this test's server
        reachCode("91234570");
        String code = codeFor("37491234570");
        type(R.id.pin_code, code.equals("0000") ? "1111" : "0000");
        assertTrue(SignedInEngine.within(5000, () -> registration.getString(R.string.invalid_pin_code).equals(toast())));
        assertTrue(shown() instanceof PinCodeFragment);
    }

    @Test
    public void anEmptyNumberGivesTheAppsError() throws Exception {
        enterNumber("");
        assertTrue(SignedInEngine.within(5000, () -> registration.getString(R.string.invalid_number_new).equals(toast())));
        assertTrue(shown() instanceof EnterUserIdFragment);
    }

    @Test
    public void forgotPasswordSetsANewOneTheCodeConfirms() throws Exception {
        String number = "91234569";
        reachPassword(number);
        String old = StandInServer.current().lastCodeFor("374" + number);
        click(R.id.forgot_password_btn);
        assertTrue(waitFor(CreatePasswordFragment.class));
        type(R.id.password_edit_text, "better8");
        type(R.id.password_confirm_edit_text, "better8");
        click(R.id.continue_btn);
        assertTrue(waitFor(PinCodeFragment.class));
        assertTrue(SignedInEngine.within(5000, () -> !old.equals(StandInServer.current().lastCodeFor("374" + number))));
        type(R.id.pin_code, StandInServer.current().lastCodeFor("374" + number));
        assertTrue(waitFor(RegistrationPermissionFragment.class));
        assertTrue(post("SIGN_IN_BY_PASSWORD", "phone=374" + number + "&password=better8").contains("SUCCESS"));
    }

    /**
     * E-mail sign-in is offered by the build variant with AppConstants.isReadReceiptsEnabled on: only then does the
     * user id screen's continue check the e-mail with the server (verifyNumber) and ask for its code
     * (requestEmailValidation); otherwise it checks a phone number only. A wrong code gets the app's own error first.
     */
    @Test
    public void emailCodeSignIn() throws Exception {
        AppConstants.isReadReceiptsEnabled = true;
        Engine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        launch();
        assertTrue(waitFor(EnterUserIdFragment.class));
        click(R.id.btn_email);
        type(R.id.et_text_email, "ann@example.com");
        click(R.id.continue_btn);
        // three requests in a row: the location, whether the e-mail has a password, the code by e-mail
        assertTrue(SignedInEngine.within(15000, () -> shown() instanceof PinCodeFragment));
        String code = codeFor("ann@example.com");
        type(R.id.pin_code, code.equals("0000") ? "1111" : "0000");
        assertTrue(SignedInEngine.within(5000, () -> registration.getString(R.string.invalid_pin_code).equals(toast())));
        type(R.id.pin_code, code);
        assertTrue(waitFor(RegistrationPermissionFragment.class));
        String number = Engine.getInstance().getConfigurationService().getString(RegistrationManager.USERNAME_KEY, "");
        assertTrue(StandInServer.current().isRegistered(number));
        assertTrue(SignedInEngine.within(5000, () -> "ann@example.com".equals(Identity.INSTANCE.getEmail())));
    }
}
