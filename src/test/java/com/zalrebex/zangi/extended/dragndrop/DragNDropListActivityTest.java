/*
 * Builds three sticker packs with ids just above a per-run base, opens the drag-and-drop list, and
 * replays what ItemTouchHelper does for a drag: onMove from the owls' row onto the cats' row, then
 * clearView for the drop. The engine's sticker list is then read back, filtered to these three
 * packs, to check their new order and the sum of their timestamps.
 */
package com.zalrebex.zangi.extended.dragndrop;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.engine.EngineStandIn;

/** Dragging a sticker pack's row to another place changes the packs' order in the panel. */
@RunWith(RobolectricTestRunner.class)
public class DragNDropListActivityTest {

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** Packs of their own (the user's database outlives a test). */
    private final int base = 9000 + (int) (System.nanoTime() % 100000) * 3;

    /**
     * Claims ids base+1 to base+3; with a base of 9000 that is 9001, 9002 and 9003, so packs left
     * by runs with other bases are skipped.
     */
    private boolean mine(StickerPack pack) {
        return pack.getId() > base && pack.getId() <= base + 3;
    }

    /**
     * Names of this run's packs in the order getAllStickers returns them, which is the order the
     * drop is expected to change.
     */
    private List<String> order(Engine engine) {
        List<String> names = new ArrayList<>();
        for (StickerPack pack : engine.getServicesW().getAllStickers()) {
            if (mine(pack)) {
                names.add(pack.getName());
            }
        }
        return names;
    }

    /**
     * Index of the pack with this id among all packs, or -1 if absent; the test uses it as the
     * adapter position, so it counts every pack, not just this run's.
     */
    private static int position(Engine engine, int id) {
        List<StickerPack> all = engine.getServicesW().getAllStickers();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theDroppedPackTakesItsNewPlaceAndThePacksKeepTheirTimes() {
        Engine engine = SignedInEngine.startSignedIn();
        String[] names = {"cats", "dogs", "owls"};
        for (int i = 0; i < names.length; i++) {
            StickerPack pack = new StickerPack();
            pack.setId(base + 1 + i);
            pack.setName(names[i]);
            // Timestamps 100, 200 and 300 sum to 600, the total asserted after the drop.
            pack.setTimestamp(100L * (i + 1));
            engine.getServicesW().addSticker(pack);
        }
        DragNDropListActivity activity = Robolectric.buildActivity(DragNDropListActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int owls = position(engine, base + 3);
        int cats = position(engine, base + 1);

        // as ItemTouchHelper reports a drag of the owls' row up to the cats' place, then the drop
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(owls);
        activity.dragCallback.onMove(list, dragged, list.findViewHolderForAdapterPosition(cats));
        activity.dragCallback.clearView(list, dragged);

        assertEquals(List.of("owls", "cats", "dogs"), order(engine));
        long total = 0;
        for (StickerPack pack : engine.getServicesW().getAllStickers()) {
            if (mine(pack)) {
                total += pack.getTimestamp();
            }
        }
        assertEquals(600L, total);
    }
}
