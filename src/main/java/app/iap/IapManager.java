/*
 * Gates features behind one-time entitlement purchases and remembers which SKUs are owned in
 * libGDX Preferences, one boolean per SKU. With no PurchaseManager the class is disabled:
 * isPurchased answers true and purchase, restore and lookups do nothing. Otherwise callers
 * register each SKU and then call init, which installs a PurchaseListener. The listener's
 * callbacks run on the render thread through postRunnable, set installed, fill skuInfos, persist
 * purchases and fire the callbacks queued by purchase and restorePurchases. Purchase and restore
 * requests made before install finishes are dropped without notice.
 */
package app.iap;

import app.Game;
import app.exception.AppException;
import app.ui.ButtonDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Hook to check whether player has access to our app's features, and a uniform way to ensure they do have it.
public class IapManager {

  private Preferences prefs;
  private Game game;
  /**
   * Counts registerSku calls that asked for a real offer, including while disabled; SKUs
   * registered as disabled are not counted.
   */
  private int offerCount = 0;
  private boolean installed = false;
  private Map<String, Information> skuInfos = new HashMap<>();
  /**
   * Callbacks waiting on a purchase, per SKU; a list exists only for SKUs registered as real
   * offers, and it is emptied after each successful purchase of that SKU.
   */
  private Map<String, List<PurchaseCallback>> pendingCallbacks = new HashMap<>();
  private List<RestoreCallback> restoreCallbacks = new ArrayList<>();
  private boolean disabled = false;

  private final String prefsName;
  final private PurchaseManager manager;
  private PurchaseManagerConfig config;

  public IapManager(String prefsName, PurchaseManager manager) {
    this.prefsName = prefsName + ".iap";
    this.manager = manager;

    if (manager == null) {
      disabled = true;
    } else {
      config = new PurchaseManagerConfig();
    }
  }

  /**
   * Returns store details, or null when disabled or when the store reports none or UNAVAILABLE; it
   * throws before install completes, so callers only reach it once installed is true.
   */
  private Information getSkuInfo2(String sku) {
    if (disabled) {
      return null;
    }

    if (!installed) {
      throw new AppException("getSkuInfo() called when UIapController was not yet initialized.");
    }
    Information info = manager.getInformation(sku);
    if (info != null && !info.equals(Information.UNAVAILABLE)) {
      Gdx.app.log("com.example.coastertwo.UIapController", "Get SKU info: " + info.toString());
      return info;
    }
    return null;
  }

  private void recordPurchase(Transaction transaction) {
    if (disabled) {
      return;
    }
    loadPreferences();
    // Keyed by the transaction identifier, the same key isPurchased reads; flush persists it so
    // the purchase survives a restart.
    prefs.putBoolean(transaction.getIdentifier(), true);
    prefs.flush();
  }

  private void installObserver() {
    if (disabled) {
      return;
    }
    try {
      Gdx.app.log("com.example.coastertwo.UIapController", "PMC has " + config.getOfferCount());
      manager.install(new PurchaseListener(), config, true);
    } catch (Exception ex) {
      // Reads game's stage, which is why init assigns game before calling installObserver.
      ButtonDialog.show(new ButtonDialog("Error", "Failed to install IAP purchase observer.", new String[]{"Okay"}) {
        @Override
        public void onButtonPressed(int buttonIndex) {
        }
      }, game.getUiManager().getStage());
      Gdx.app.error("com.example.coastertwo", "Failed to install IAP purchase observer", ex);
    }
  }

  private void loadPreferences() {
    if (prefs != null) {
      return;
    }
    prefs = Gdx.app.getPreferences(prefsName);
  }

  /**
   * A disabled SKU is treated as free: it is marked owned at once, never offered to the store and
   * left out of offerCount, so registerSku("x", true) makes isPurchased("x") true even with a
   * working manager.
   */
  public void registerSku(String sku, boolean disabled) {
    loadPreferences();
    if (disabled) {
      skuInfos.put(sku, null);
      prefs.putBoolean(sku, true);
      prefs.flush();
      return;
    }
    offerCount++;

    if (this.disabled) {
      return;
    }

    // config is passed to manager.install when init runs, so offers added here reach the store
    // through that call.
    config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(sku));

    pendingCallbacks.put(sku, new ArrayList<>());

    // Before install the entry is a null placeholder; handleInstall later refreshes every key.
    skuInfos.put(sku, installed ? getSkuInfo2(sku) : null);
  }

  public int getOfferCount() {
    return offerCount;
  }

  public boolean isPurchased(String sku) {
    if (disabled) {
      return true;
    }
    loadPreferences();
    return prefs.getBoolean(sku, false);
  }


  public void purchase(String sku, PurchaseCallback callback) {
    if (disabled) {
      return;
    }
    if (!installed) {
      return;
    }
    // The callback runs later from handlePurchase; the SKU must have been registered as a real
    // offer for its list to exist.
    manager.purchase(sku);
    pendingCallbacks.get(sku).add(callback);
  }

  public void restorePurchases(RestoreCallback callback) {
    if (disabled) {
      return;
    }
    if (!installed) {
      return;
    }
    // Each queued callback runs once in handleRestore and is then discarded.
    restoreCallbacks.add(callback);
    manager.purchaseRestore();
  }

  public static class PurchaseCallback {
    public void onPurchased() {}
  }

  public static class RestoreCallback {
    public void onRestored() {}
  }

  public void init(Game game) {
    this.game = game;
    installObserver();
  }

  class PurchaseListener implements PurchaseObserver {

    @Override
    public void handleInstall() {
      // postRunnable moves the work onto the render thread, where the other methods read installed
      // and skuInfos.
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          // Set before the loop because getSkuInfo2 throws while installed is false.
          installed = true;
          for (String sku : skuInfos.keySet()) {
            skuInfos.put(sku, getSkuInfo2(sku));
          }
        }
      });
    }

    @Override
    public void handleInstallError(Throwable e) {
      Gdx.app.log("com.example.coastertwo.UIapController", "Install error: " + e.getMessage());
    }

    @Override
    public void handlePurchase(Transaction transaction) {
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          // Recorded before the callbacks so any of them calling isPurchased already sees true.
          recordPurchase(transaction);
          for (PurchaseCallback callback : pendingCallbacks.get(transaction.getIdentifier())) {
            callback.onPurchased();
          }
          // Cleared so each callback fires for one purchase only.
          pendingCallbacks.get(transaction.getIdentifier()).clear();
        }
      });
    }

    @Override
    public void handlePurchaseError(
        final Throwable error) {
      Gdx.app.log("com.example.coastertwo.UIapController", "Purchase error: " + error.getMessage());
      String errorMessage = error.getMessage();
      // Known store messages are matched case-insensitively and replaced with text a player can
      // act on; any other message is shown as is.
      if (errorMessage == null) {
        errorMessage = "Unknown Error.";
      } else if (errorMessage.toLowerCase().contains("wrong product info count returned: 0")) {
        errorMessage = "Apple's servers are out of date. Please try again later.";
      } else if (errorMessage.toLowerCase().contains("item is already owned")) {
        errorMessage = "You already own this. Press \"Restore Purchases\".";
      }
      final String finalErrorMessage = errorMessage;
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          ButtonDialog.show(new ButtonDialog("Purchase Failed", finalErrorMessage, new String[]{"Okay"}) {
            @Override
            public void onButtonPressed(int buttonIndex) {
            }
          }, game.getUiManager().getStage());
          error.printStackTrace();
        }
      });
    }

    @Override
    public void handleRestore(final Transaction[] transactions) {
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          // The dialog and the callbacks run even when the store returns an empty array.
          ButtonDialog.show(new ButtonDialog("Restore", "Purchases restored.", new String[]{"Okay"}) {
            @Override
            public void onButtonPressed(int buttonIndex) {
            }
          }, game.getUiManager().getStage());
          for (Transaction transaction : transactions) {
            Gdx.app.log("com.example.coastertwo.UIapController", "Restoring purchase: " + transaction.getIdentifier());
            recordPurchase(transaction);
          }
          for (RestoreCallback callback : restoreCallbacks) {
            callback.onRestored();
          }
          restoreCallbacks.clear();
        }
      });
    }

    @Override
    public void handleRestoreError(final Throwable error) {
      Gdx.app.log("com.example.coastertwo.UIapController", "Restore error: " + error.getMessage());
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          ButtonDialog.show(new ButtonDialog("Restore Failed", error.getMessage(), new String[]{"Okay"}) {
            @Override
            public void onButtonPressed(int buttonIndex) {
            }
          }, game.getUiManager().getStage());
          error.printStackTrace();
        }
      });
    }

    @Override
    public void handlePurchaseCanceled() { // lets us know that they tried to purchase item, but then cancelled.
    }
  }
}
