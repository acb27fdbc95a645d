package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ProfileImageActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.register.RegistrationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/** My account (the More tab's header opens it) and the account steps it leads to, signed in on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class) // the common store of each account's sign-up (password generated or set)
public class MyAccountTest {

    private static final String ME = SignedInEngine.ME;
    private final Context app = RuntimeEnvironment.getApplication();
    private BaseFragmentActivity host;

    @Before
    public void signIn() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(ME);
        // as the app's sign-up leaves them: the number without its country code, the getting-started pages seen
        settings().putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ME.substring(3), true);
        settings().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        StandInServer.reset();
        EngineStandIn.reset();
    }

    private static PreferencesService settings() {
        return Engine.getInstance().getConfigurationService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen the intent names in the app's fragment host; returns the screen's view. */
    private View open(Intent intent) {
        host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        idle();
        Class<?> screen = (Class<?>) intent.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME);
        return host.getSupportFragmentManager().findFragmentByTag(screen.getName()).getView();
    }

    /** The More tab (SettingsFragment, home's last tab). */
    private View moreTab() {
        FragmentActivity home = Robolectric.setupActivity(FragmentActivity.class);
        SettingsFragment more = new SettingsFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        return more.getView();
    }

    /** Taps the More tab's account header. */
    private View openMyAccount() {
        moreTab().findViewById(R.id.my_accaunt).performClick();
        return open(nextStarted());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps the text the dialog shows last. */
    private static void tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Edit photo, "choose photo", and a 40x30 picture picked in the gallery that opens; the crop makes it square. */
    private void pickPhoto(Activity screen, View root) throws Exception {
        root.findViewById(R.id.edit_photo).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        File photo = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("com.pcglobalco.bingotelapp.PHOTO_URI", photo.getPath()));
        idle();
    }

    /** The profile the server gives others, once it has a name and a picture. */
    private static boolean serverHasNameAndPhoto(String firstName) throws InterruptedException {
        return SignedInEngine.within(10000, () -> {
            UserProfileObject p = ZangiHttpService.getInstance().getProfile(ME, false).getBody();
            return p != null && firstName.equals(p.getFirstName()) && p.getImg() != null && !p.getImg().isEmpty();
        });
    }

    /** The add-profile step of sign-up takes a name and a photo; continuing sends both to the server. */
    @Test
    public void addProfileStepSendsNameAndPhoto() throws Exception {
        Intent intent = new Intent(app, RegistrationActivity.class)
                .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        idle();
        View root = registration.findViewById(R.id.registration_fragment_container);
        type(root, R.id.edit_first_name, "Ann");
        type(root, R.id.edit_last_name, "Lee");
        pickPhoto(registration, root);
        root.findViewById(R.id.continue_btn).performClick();
        assertTrue(registration.isFinishing());
        assertTrue(serverHasNameAndPhoto("Ann"));
    }

    /** Edit mode takes a new name and a cropped photo, Done sends them; the avatar opens the photo at full size. */
    @Test
    public void editNameAndPhotoThenViewThePhoto() throws Exception {
        View root = openMyAccount();
        shadowOf(host).clickMenuItem(R.id.edit_profile);
        type(root, R.id.edit_first_name, "Bob");
        type(root, R.id.edit_last_name, "Ray");
        pickPhoto(host, root);
        shadowOf(host).clickMenuItem(R.id.edit_profile);
        assertEquals("Bob Ray", ((TextView) root.findViewById(R.id.account_id)).getText().toString());
        assertTrue(serverHasNameAndPhoto("Bob"));

        root.findViewById(R.id.account_icon_id).performClick();
        Intent full = shadowOf(host).getNextStartedActivityForResult().intent;
        ViewGroup content = Robolectric.buildActivity(ProfileImageActivity.class, full).setup().get().findViewById(android.R.id.content);
        ImageView photo = (ImageView) content.getChildAt(0);
        assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    /** On an e-mail account a blank first name is refused: Done keeps the fields open and nothing is kept. */
    @Test
    public void emailAccountRefusesABlankName() {
        settings().putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "ann@mail.example", true);
        View root = openMyAccount();
        shadowOf(host).clickMenuItem(R.id.edit_profile);
        type(root, R.id.edit_first_name, " ");
        type(root, R.id.edit_last_name, "Lee");
        shadowOf(host).clickMenuItem(R.id.edit_profile);
        assertEquals(View.VISIBLE, root.findViewById(R.id.edit_info_container).getVisibility());
        assertFalse(Engine.getInstance().getProfileService().getCurrentProfile() != null
                && "Lee".equals(Engine.getInstance().getProfileService().getCurrentProfile().getLastName()));
    }

    /** A generated password is replaced through registration's password screen; the row then offers to change it. */
    @Test
    public void setThePasswordFromMyAccount() throws Exception {
        RegistrationParams generated = new RegistrationParams();
        generated.setUserId(ME);
        generated.setGeneratedPassword(1);
        MainApplication.Companion.getCommonStorageService().saveRegistrationParams(generated);
        View root = openMyAccount();
        TextView title = root.findViewById(R.id.pass_code_title);
        assertEquals(app.getString(R.string.my_account_set_password_title), title.getText().toString());

        root.findViewById(R.id.pass_code_container).performClick();
        Intent toRegistration = shadowOf(host).getNextStartedActivityForResult().intent;
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
        idle();
        type(registration.getWindow().getDecorView(), R.id.password_edit_text, "better8");
        type(registration.getWindow().getDecorView(), R.id.password_confirm_edit_text, "better8");
        registration.findViewById(R.id.continue_btn).performClick();
        assertTrue(SignedInEngine.within(10000, registration::isFinishing));
        // registration saves the account (its password no longer generated) on the app's executor as it finishes: a user
        // is back on My account after that; on a loaded machine the hand-back below could come first
        assertTrue(SignedInEngine.within(10000, () -> MainApplication.Companion.getCommonStorageService().getRegistrationParams(ME).getGeneratedPassword() != 1));
        shadowOf(host).receiveResult(toRegistration, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertTrue(SignedInEngine.within(5000, () -> app.getString(R.string.my_account_change_password_title).equals(title.getText().toString())));

        HttpURLConnection check = (HttpURLConnection) new URL(StandInServer.urlFor("SIGN_IN_BY_PASSWORD")).openConnection();
        check.setDoOutput(true);
        check.getOutputStream().write(("phone=" + ME + "&password=better8").getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(check.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("SUCCESS"));
    }

    /** The web cabinet opens in the browser, signed in with the account's number, password and country. */
    @Test
    public void webCabinetOpensInTheBrowser() {
        openMyAccount().findViewById(R.id.my_recent_calls).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cabinet.example/login/loginr?username=" + ME.substring(3) + "&password=" + SignedInEngine.PASSWORD
                + "&country=374&uri_string=recents", browser.getDataString());

        // a password with the URL's own signs in it reaches the cabinet whole
        settings().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "a&b+c=d#e", true);
        openMyAccount().findViewById(R.id.my_recent_calls).performClick();
        Uri cabinet = nextStarted().getData();
        assertEquals("a&b+c=d#e", cabinet.getQueryParameter("password"));
        assertEquals("recents", cabinet.getQueryParameter("uri_string"));
    }

    /** The signed-in user's database, with their history. */
    private File history() {
        ZangiDatabaseHelper.DatabaseHolder.getInstance(app).getWritableDatabase();
        return app.getDatabasePath(ME + ".db");
    }

    /** Signing out and keeping the history restarts the app at registration; the database stays. */
    @Test
    public void signOutKeepingHistory() {
        File db = history();
        View root = openMyAccount();
        root.findViewById(R.id.sign_out_btn).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.keep_history).toUpperCase());
        assertTrue(host.isFinishing());
        assertFalse(RegistrationManager.isLoggedIn());
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals(RegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(db.exists());
    }

    /** Signing out and deleting the history deletes the database and restarts the app. */
    @Test
    public void signOutDeletingHistory() throws Exception {
        File db = history();
        View root = openMyAccount();
        root.findViewById(R.id.sign_out_btn).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.delete_history).toUpperCase());
        assertTrue(SignedInEngine.within(10000, () -> ShadowProcess.wasKilled(Process.myPid())));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(db.exists());
        assertFalse(RegistrationManager.isLoggedIn());
    }

    /** More tab, Settings, Privacy, Delete account, and the confirmation's Delete. */
    private void deleteAccount() {
        RecyclerView rows = moreTab().findViewById(R.id.screen_tab_recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ScreenTabItem row = (ScreenTabItem) rows.getChildAt(i);
            if (app.getString(R.string.settings_title).contentEquals(row.getItemText().getText())) row.performClick();
        }
        open(nextStarted()).findViewById(R.id.privace_settings_layout).performClick();
        open(nextStarted()).findViewById(R.id.delete_account_list).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Storage allowed at the app's question and the system's prompt, the server forgets the account, and the app restarts without its data. */
    @Test
    public void deleteTheAccount() throws Exception {
        File db = history();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deleteAccount();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RegistrationTest.allow(host);
        assertTrue(SignedInEngine.within(10000, () -> ShadowProcess.wasKilled(Process.myPid())));
        assertFalse(StandInServer.current().isRegistered(ME));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(db.exists());
    }

    /** A deletion the server refuses (here: a stale password) leaves the account's data and the app as they were. */
    @Test
    public void aRefusedDeletionKeepsTheData() throws Exception {
        File db = history();
        settings().putString(RegistrationManager.PASSWORD_KEY, "stale", true);
        deleteAccount();
        assertFalse(SignedInEngine.within(3000, () -> ShadowProcess.wasKilled(Process.myPid())));
        assertTrue(StandInServer.current().isRegistered(ME));
        assertTrue(db.exists());
    }
}
