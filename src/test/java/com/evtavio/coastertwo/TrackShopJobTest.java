/*
 * Plays the track-type shop as a player would: each test starts from fresh(), opens the shop with
 * openShop and clicks buttons by label, then checks the world's coaster, the store and the shop's
 * private fields. Game state is read inside run calls, and private members are reached through
 * field. Dialog contents are compared as one string, each text followed by '|'. Purchase and
 * restore reach PurchaseManagerGoogleBilling, which succeeds only for SKUs added by grantPurchase
 * and otherwise reports "Billing is not available in this build." through the error path.
 */
package com.evtavio.coastertwo;

import static com.evtavio.coastertwo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.engine.core.util.Sample;
import app.iap.IapManager;
import app.ui.ButtonDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.ui.ExpandablePanel;
import com.evtavio.coastertwo.ui.settings.TrackShopPanel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The track type shop ("..." -> "Track Type"): select, purchase, demo and restore. */
public class TrackShopJobTest {
    @Before
    public void startGame() throws Exception {
        fresh();
    }

    /** A new coaster (type "bmsitdown"), then the shop. */
    private static void openShop() throws Exception {
        newCoaster();
        click("...");
        click("Track Type");
    }

    private static ExpandablePanel menu() throws Exception {
        // The HUD sits in the controller's private gameLoop field; its menu is the panel that
        // "..." opens, so isOpen tells whether the shop is still showing.
        TrackEditHud hud = field(controller, "gameLoop");
        return field(hud, "menu");
    }

    private static String dialog() throws Exception {
        return run(() -> {
            // Null means no ButtonDialog is on the stage, so a test can tell an absent dialog from
            // an empty one.
            ButtonDialog dialog = ButtonDialog.getDialog(game.getUiManager().getStage());
            return dialog == null ? null : texts(dialog);
        });
    }

    /** The keys the grid shows as owned (white). */
    private static String owned(TrackShopPanel shop) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each Sample is one grid cell: its second value is the type key and its third the cell
        // colour.
        for (Sample<String, String, Color> cell : GameHarness.<List<Sample<String, String, Color>>>field(shop, "names")) {
            // Compared by identity, so a cell counts as owned only when it holds the Color.WHITE
            // constant itself.
            if (cell.getThird() == Color.WHITE) out.append(cell.getSecond()).append(' ');
        }
        // Keys in grid order, each followed by a space, e.g. "bmsitdown stc ptc2 ".
        return out.toString();
    }

    @Test
    public void selectingAnOwnedTypeRebuildsTheTrack() throws Exception {
        openShop();
        TrackSegment first = run(() -> world().coaster.getSegment(0));
        Object before = field(first, "trackModel");
        click("Single Spined Inverted");
        // The code offers Demo only for a demo/<type>.sav, and none ships for this type.
        assertFalse(run(() -> texts(game.getUiManager().getStage().getRoot())).contains("Demo|"));
        click("Select");
        assertEquals("stc", run(() -> world().coaster.type));
        assertFalse(run(() -> menu().isOpen()));
        assertEquals(0, (int) run(() -> world().getCameraController().rideIndex));
        // The segment's mesh is built again, for the new type.
        for (int i = 0; i < 600 && field(first, "trackModel") == before; i++) frames(1);
        assertNotSame(before, field(first, "trackModel"));
        // The segment's forwardSolver reports which track id its meshes were built for.
        TrackMeshBuilder builder = field(first, "forwardSolver");
        assertEquals("stc", run(builder::getTrackId));
    }

    @Test
    public void demoLoadsTheShippedCircuitOfAnUnownedType() throws Exception {
        openShop();
        click("Multidimensional");
        click("Demo");
        clickFront("Load");
        settle();
        assertEquals("arrow4d", run(() -> world().coaster.type));
        assertTrue(run(() -> world().coaster.closedCircuit));
        assertTrue("a demo of an unowned type is not the player's own", run(() -> world().changed));
        assertFalse(run(() -> menu().isOpen()));
    }

    @Test
    public void purchaseWithoutPaymentKeepsTheTypeLocked() throws Exception {
        openShop();
        click("Box-Spined Hyper");
        click("Purchase");
        // Purchase first offers the whole set; "Just This One" buys only bmhyper, which was never
        // granted, so the purchase fails.
        assertEquals("Purchase|Purchase all 33 track types at a discount?|Purchase All|Just This One|Cancel|", dialog());
        clickFront("Just This One");
        assertEquals("Purchase Failed|Billing is not available in this build.|Okay|", dialog());
        clickFront("Okay");
        settle();
        // After the failure the player keeps the original type and the shop stays open.
        assertFalse(run(() -> game.getStore().isPurchased("bmhyper")));
        assertEquals("bmsitdown", run(() -> world().coaster.type));
        assertTrue(run(() -> menu().isOpen()));
        click("...");
    }

    @Test
    public void restoreRebuildsTheGridWithNothingNewlyOwned() throws Exception {
        openShop();
        TrackShopPanel shop = onStage(TrackShopPanel.class);
        // Kept by reference, so a rebuild shows as a new container object rather than changed
        // contents.
        Object grid = field(shop, "itemContainer");
        String owned = owned(shop);
        assertEquals("the types free by default", "bmsitdown stc ptc2 ", owned);
        // The stand-in has nothing to restore: the error is shown and the grid stays.
        click("Restore Purchases");
        assertEquals("Restore Failed|Billing is not available in this build.|Okay|", dialog());
        clickFront("Okay");
        settle();
        assertSame(grid, field(shop, "itemContainer"));
        // With a product already owned on record, the restore succeeds and the grid is rebuilt the same.
        IapManager store = game.getStore();
        PurchaseManagerGoogleBilling billing = field(store, "manager");
        // With one SKU granted, purchaseRestore answers with a single transaction for bmsitdown, a
        // type already free, so the owned set must not change.
        billing.grantPurchase("bmsitdown");
        click("Restore Purchases");
        assertEquals("Restore|Purchases restored.|Okay|", dialog());
        clickFront("Okay");
        settle();
        // A different container proves the grid was rebuilt after the successful restore.
        assertNotSame(grid, field(shop, "itemContainer"));
        assertEquals(owned, owned(shop));
        click("...");
    }
}
