package com.badlogic.gdx.pay.android.googlebilling;

import android.app.Activity;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android billing backend of gdx-pay (gdx-pay-android-googlebilling), which the
 * Maven registry does not serve. It talks to no store and answers unpaid: the install succeeds, no
 * product information is available, and every purchase or restore fails through the observer's
 * error path. Only a SKU granted by grantPurchase (a test's own call) is sold or restored.
 */
public class PurchaseManagerGoogleBilling implements PurchaseManager {
  private final List<String> granted = new ArrayList<>();
  private PurchaseObserver observer;

  /**
   * The activity is ignored here. The gdx-pay backend uses it to connect to Google Play Billing.
   */
  public PurchaseManagerGoogleBilling(Activity activity) {
  }

  /** Lets the next purchase or restore of this SKU succeed. */
  public void grantPurchase(String identifier) {
    granted.add(identifier);
  }

  @Override
  public String storeName() {
    return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
  }

  @Override
  public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
    this.observer = observer;
    observer.handleInstall();
  }

  @Override
  public boolean installed() {
    return observer != null;
  }

  @Override
  public void dispose() {
    observer = null;
  }

  @Override
  public void purchase(String identifier) {
    if (granted.contains(identifier)) {
      observer.handlePurchase(transaction(identifier));
    } else {
      observer.handlePurchaseError(new IllegalStateException("Billing is not available in this build."));
    }
  }

  @Override
  public void purchaseRestore() {
    if (granted.isEmpty()) {
      observer.handleRestoreError(new IllegalStateException("Billing is not available in this build."));
      return;
    }
    Transaction[] transactions = new Transaction[granted.size()];
    for (int i = 0; i < transactions.length; i++) {
      transactions[i] = transaction(granted.get(i));
    }
    observer.handleRestore(transactions);
  }

  @Override
  public Information getInformation(String identifier) {
    return Information.UNAVAILABLE;
  }

  private Transaction transaction(String identifier) {
    Transaction transaction = new Transaction();
    transaction.setIdentifier(identifier);
    transaction.setStoreName(storeName());
    return transaction;
  }
}
