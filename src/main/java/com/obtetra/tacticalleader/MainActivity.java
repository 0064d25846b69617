/*
 * Bridges a Unity game to in-app billing through IabHelper: Unity calls Init, then
 * AddQueryProductId and Query to restore an owned item, or Purchase to buy one, and then Consume
 * to use it up. Each call returns a numeric code at once, and the asynchronous listeners later
 * report to the AndroidManager object through UnitySendMessage, sending the purchase as text and
 * then a result code. The purchased field carries the single current purchase from a query or
 * purchase to Consume, and purchaseType decides how its order id is reported. Codes share a tens
 * digit per step, and success codes end in 1, such as 41 for a launched purchase and 51 for a
 * finished one.
 */
package com.obtetra.tacticalleader;

import android.content.Intent;
import android.provider.Settings;

import com.obtetra.tacticalleader.util.IabHelper;
import com.obtetra.tacticalleader.util.IabResult;
import com.obtetra.tacticalleader.util.Inventory;
import com.obtetra.tacticalleader.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage from this activity.
	 */
	static final String CallerGameObject = "AndroidManager";
	
	static final String CallerFuncAndroidId = "CallbackAndroidId";
	
	static final String CallerFuncResult = "CallbackResult";
	static final String CallerFuncPurchase = "CallbackPurchase";
	
	/**
	 * Only these two values pass the range checks in Query and Purchase; any other type returns 12
	 * or 42.
	 */
	static final int PurchaseTypeNormal = 1;
	static final int PurchaseTypeFakeOrderId = PurchaseTypeNormal + 1;
	
	/**
	 * Request code passed to launchPurchaseFlow; the resulting activity result is routed back to
	 * the helper in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Null until Init creates it, and null again after onDestroy; each listener checks it first
	 * and reports 32, 52 or 72 when it is gone.
	 */
	IabHelper helper = null;
	/**
	 * The one purchase that Consume acts on, set by an inventory hit or a finished purchase, and
	 * cleared only by a successful consume.
	 */
	Purchase purchased = null;
	/**
	 * Duplicates are kept, and the list is cleared only after a query reaches the lookup loop, so
	 * ids added before a failed query carry over to the next one.
	 */
	List<Integer>queryProductIds = new ArrayList<Integer>();
	/**
	 * Written by the setup callback and by the UI-thread runnables, and read back by the calling
	 * method right after it posts them.
	 */
	int error = 0; 
	int purchaseType = 0;
	
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = 
    		new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (null == helper) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "32");
				return;
			}
			if (null == result) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "33");
				return;
			}
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "34");
				return;				
			}
			if (queryProductIds.isEmpty()) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "35");
				return;
			}
			boolean empty = true;
            // Each id is turned into a SKU string, so 1001 becomes "1001"; the first owned one
            // becomes the current purchase and is sent to Unity, and later ids are not checked.
            for (int productId : queryProductIds) {
            	Purchase purchase = inventory.getPurchase(Integer.toString(productId));
            	if (null != purchase) {
            		empty = false;
            		purchased = purchase;
            		UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncPurchase, MakePurchasedString(purchase));
            		break;
            	}
            }
            // Cleared before the empty check, so after a query that finds nothing (37) ids must be
            // added again.
            queryProductIds.clear();
            if (empty) {
            	UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "37");
            	return;
            }
            UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "31");
		}
	};
	
	 IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = 
			 new IabHelper.OnIabPurchaseFinishedListener() {
					
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (null == helper) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "52");
				return;
			}
			if (null == result) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "53");
				return;
			}
			// These response values get their own codes ahead of the generic failure check, which
			// would otherwise report them as 56.
			if (result.getResponse() == -1005 || result.getResponse() == 1) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "54");
				return;
			}
			if (result.getResponse() == 7) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "55");
				return;
			}
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "56");
				return;				
			}
			if (null == purchase) {
				UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "57");
				return;
			}
			// Stored before the callbacks so that a Consume from Unity after code 51 finds it.
			purchased = purchase;
			UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncPurchase, MakePurchasedString(purchase));
            UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "51");
		}
	};
	
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = 
			new IabHelper.OnConsumeFinishedListener() {
				     public void onConsumeFinished(Purchase purchase, IabResult result) {
				         if (null == helper) {
								UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "72");
								return;
				         } else if (null == purchase || null == result) {
				        	 	UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "73");
				        	 	return;
				         } else if (result.isFailure()) {
				        	 	UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "74");
								return;				
				         } else {
				        	 	// Cleared on success, so a second Consume returns 64 until another
				        	 	// query or purchase sets a purchase.
				        	 	purchased = null;
				        	 	UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncResult, "71");
				         }
				     }
				 };
	
	/**
	 * Returns 1 once setup is started, 2 or 3 for a missing or empty key, 4 if a helper already
	 * exists, and 5 if the setup callback has already reported failure.
	 */
	public int Init (String base64EncodedPublicKey) {
		if (null == base64EncodedPublicKey) 
			return 2;
		if (base64EncodedPublicKey.isEmpty())
			return 3;
		if (null != helper) 
			return 4;
		
		helper = new IabHelper(this, base64EncodedPublicKey);
		helper.enableDebugLogging(false);
		error = 0;
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
		        if (!result.isSuccess()) {
		            error = 5;
		        }
			}
		});
		if (0 != error) 
			return error;
		return 1;
	}
	
	/**
	 * Posts an inventory lookup for the ids added so far; returns 11, 12 for a type outside 1..2,
	 * or 13 if the helper reported another async operation in progress.
	 */
	public int Query(int thePurchaseType) {
		if (thePurchaseType < PurchaseTypeNormal || 
				thePurchaseType > PurchaseTypeFakeOrderId)
			return 12;
		purchaseType = thePurchaseType;
		error = 0;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	      	      helper.queryInventoryAsync(gotInventoryListener);
	      	} catch (IabHelper.IabAsyncInProgressException e) {
	      	      error = 13;
	      	}
	        }
	    });
		if (0 != error) 
			return error;
		return 11;		
	}
	
	public int AddQueryProductId(int productId) {
		queryProductIds.add(productId);
		return 21;
	}
	
	/**
	 * Builds the space-separated text "orderId sku token" sent with CallbackPurchase, e.g. "X 1001
	 * T" for order X, SKU 1001 and token T.
	 */
	private String MakePurchasedString(Purchase purchase) {
		StringBuilder strings = new StringBuilder();
		// The fake order id type reports a fixed order id instead of the real one
		if (PurchaseTypeFakeOrderId == purchaseType)
			strings.append("GPA.1377-0698-5432-31940");
		else
			strings.append(purchase.getOrderId());
		strings.append(" ");
		strings.append(purchase.getSku());
		strings.append(" ");
		strings.append(purchase.getToken());
		return strings.toString();
	}
	
	/**
	 * The product id becomes the SKU and the payload is stored with the purchase, and Consume
	 * later requires the same payload; returns 41 once posted, 42 to 45 for a bad type, a zero id,
	 * a missing payload or no helper, and 46 if another async operation was in progress.
	 */
	public int Purchase(final int thePurchaseType, final int theProductId, final String thePayload) {
		if (thePurchaseType < PurchaseTypeNormal || 
				thePurchaseType > PurchaseTypeFakeOrderId)
			return 42;
		if (0 == theProductId)
			return 43;
		if (null == thePayload || thePayload.isEmpty())
			return 44;
		if (null == helper) {
			return 45;
		}
		purchaseType = thePurchaseType;
		error = 0;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	      	      helper.launchPurchaseFlow(MainActivity.this, 
	      	    		  Integer.toString(theProductId), RC_REQUEST, 
	      	    		  purchaseFinishedListener, thePayload);
	      	} catch (IabHelper.IabAsyncInProgressException e) {
	      	      error = 46;
	      	}
	        }
	    });
		if (0 != error) 
			return error;
		return 41;			
	}
	
	/**
	 * Checks run in order: a payload is present (62), a helper exists (63), there is a current
	 * purchase (64), and the payload equals the one stored with that purchase (65).
	 */
	public int Consume(final String thePayLoad) {
		if (null == thePayLoad || thePayLoad.isEmpty()) 
			return 62;
		if (null == helper) 
			return 63;
		if (null == purchased) 
			return 64;
		if (!thePayLoad.equals(purchased.getDeveloperPayload()))
			return 65;
		error = 0;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	      	      helper.consumeAsync(purchased, consumeFinishedListener);
	      	} catch (IabHelper.IabAsyncInProgressException e) {
	      	      error = 66;
	      	}
	        }
	    });
		return 61;		
	}
	
	/**
	 * The id is not returned; it is delivered to Unity's CallbackAndroidId.
	 */
	public void AndroidId() {
        String strID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UnityPlayer.UnitySendMessage(CallerGameObject, CallerFuncAndroidId, strID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == helper) return;

		// Pass on the activity result to the helper for handling
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
		    // not handled, so handle it ourselves
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}
		
	/**
	 * Nulling the helper after disposing it makes late listener calls report 32, 52 or 72, and
	 * makes Purchase and Consume return 45 and 63.
	 */
	public void onDestroy() {
	    super.onDestroy();
	    if (helper != null) {
	    		helper.disposeWhenFinished();
	    		helper = null;
	    }
	}
}
