/*
 * Robolectric tests of the sticker market screens, run against StandInServer with
 * SignedInEngine.ME signed in. signIn points HTTPS at the server's SSL context, clears
 * EngineStandIn and StandInServer, mounts external storage with read and write permission and
 * registers the engine; signOut uninstalls it after each test. Each test first stores a pack zip
 * through uploadPack, then clicks through the market list or the pack page. It then polls with
 * SignedInEngine.within until downloaded sees the pack both selected and holding files.
 */
package com.zalrebex.zangi.screens.stikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.utils.AlertDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The sticker market (the server's featured packs for the user's country); a free pack is
 * downloaded from the pack's page, a paid one is bought with the balance when it covers the price.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerMarketTest {

    /**
     * The registered engine from signIn; the paid test writes the pack group id into its
     * configuration service.
     */
    private Engine engine;

    @Before
    public void signIn() throws Exception {
        // The app's HttpsURLConnection calls use this factory, built from StandInServer's own SSL
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());
        EngineStandIn.reset();
        StandInServer.reset();
        // Storage is mounted and both storage permissions are granted before the engine registers,
        // so its storage checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // ME is installed on the device and made known to the server before register signs the
        // engine in.
        SignedInEngine.install(SignedInEngine.ME);
        SignedInEngine.onServer(SignedInEngine.ME);
        engine = SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** The pack's files as the sticker store keeps them: its zip (one sticker and its box) under the density's folder. */
    private void uploadPack(int id) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is closed by the try block before toByteArray runs below, so the uploaded bytes
        // form a finished archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("s1.png"));
            zip.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            zip.putNextEntry(new ZipEntry("boxes/b1.txt"));
            // The box file maps b1.txt to one sticker, s1, at grid cell 0,0 spanning one column
            // and one row.
            zip.write("{\"b1.txt\":[{\"name\":\"s1\",\"startX\":0,\"startY\":0,\"xCount\":1,\"yCount\":1}]}".getBytes(StandardCharsets.UTF_8));
        }
        // For pack 1 the blob path is "zangistickersnew/android/1<density folder>/1.zip", where
        // the folder suffix comes from the running device's density.
        String folder = id + MediaFileUtils.getDensityFolder(RuntimeEnvironment.getApplication());
        StandInServer.current().putBlob("zangistickersnew/android/" + folder + "/" + id + ".zip", bytes.toByteArray());
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly and
     * case-sensitively, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Adapter items are compared to the title with equals, so a row only matches when its item is
     * that exact string; returns -1 otherwise.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    /**
     * A pack counts as downloaded only when it is known, selected and has at least one file; an
     * unknown pack gives false.
     */
    private static boolean downloaded(int id) {
        StickerPack pack = Engine.getInstance().getServicesW().getSticker(id);
        return pack != null && pack.isSelected() && !Engine.getInstance().getServicesW().getStickerFiles(id).isEmpty();
    }

    @Test
    public void aFreePackFromTheMarketDownloads() throws Exception {
        uploadPack(1);
        StickersTabActivity market = Robolectric.buildActivity(StickersTabActivity.class).setup().visible().get();
        ListView list = market.findViewById(android.R.id.list);
        // the featured packs of the user's country (world wide here) are listed once they arrive
        assertTrue(SignedInEngine.within(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2 && rowOf(list, "Smileys") >= 0));
        // The wait above guarantees this row exists, so row is never -1 here.
        int row = rowOf(list, "Smileys");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Idling the main looper lets the pack page opened by the click lay out before its buttons
        // are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The whole window is searched; the label is upper-cased because find compares text
        // exactly.
        View download = find(market.getWindow().getDecorView(), market.getString(R.string.download_button_txt).toUpperCase());
        assertNotNull(download);
        download.performClick();

        assertTrue(SignedInEngine.within(10000, () -> downloaded(1)));
    }

    @Test
    public void aPaidPackIsBoughtOnlyWhenTheBalanceCoversIt() throws Exception {
        uploadPack(2);
        // 0.50 is below the pack's price, so the first purchase attempt must fail.
        StandInServer.current().setBalance(SignedInEngine.ME, new BigDecimal("0.50"));
        // Group id 2 makes StickerMarketActivity show the pack uploaded as 2.
        engine.getConfigurationService().putInt(com.zalrebex.zangi.core.util.AppConstants.stickersGroupIdKey, 2);
        StickerMarketActivity page = Robolectric.buildActivity(StickerMarketActivity.class).setup().visible().get();
        View buy = page.findViewById(R.id.buy_stickers_button);
        // The buy button only becomes visible once the pack's details have arrived.
        assertTrue(SignedInEngine.within(5000, () -> buy.getVisibility() == View.VISIBLE && buy.isShown()));

        // too little credit: the app's own not-enough-credit answer, nothing bought
        buy.performClick();
        // The purchase prompt's negative button is the one that goes on with the purchase.
        AlertDialogs.getCurrentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String noCredit = page.getString(R.string.not_enought_credit_for_buy_sticker);
        assertTrue(SignedInEngine.within(5000, () -> {
            AlertDialog shown = AlertDialogs.getCurrentDialog();
            TextView message = shown == null ? null : shown.findViewById(android.R.id.message);
            return message != null && noCredit.contentEquals(message.getText());
        }));
        // The balance still reads 0.50: a failed purchase charges nothing.
        assertEquals(new BigDecimal("0.50"), StandInServer.current().balanceOf(SignedInEngine.ME));
        assertFalse(downloaded(2));
        // The no-credit dialog is answered before the second attempt opens a new prompt.
        AlertDialogs.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // enough credit: the price is taken and the pack downloads
        StandInServer.current().setBalance(SignedInEngine.ME, new BigDecimal("5.00"));
        buy.performClick();
        AlertDialogs.getCurrentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(SignedInEngine.within(10000, () -> downloaded(2)));
        // 5.00 minus the price leaves 4.01, so the pack cost 0.99.
        assertEquals(new BigDecimal("4.01"), StandInServer.current().balanceOf(SignedInEngine.ME));
    }
}
