/*
 * Wraps an in-app billing helper so an app can start purchases, keep a local copy of owned items
 * and ask for their status. Construction creates the helper and starts asynchronous setup; on
 * success, setup sets billingSupported and queries inventory, and on failure it disposes the
 * helper. Purchases, inventory queries and consumption each report back through a listener field.
 * Those listeners update the shared mInventory and tell the optional PurchaseFeedback. Every entry
 * point checks mHelper first, so once onDestroy has set it to null, calls and late callbacks do
 * nothing.
 */
package app.norvonia.core.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.norvonia.core.inapp.util.IabException;
import app.norvonia.core.inapp.util.IabHelper;
import app.norvonia.core.inapp.util.IabResult;
import app.norvonia.core.inapp.util.Inventory;
import app.norvonia.core.inapp.util.Purchase;

import java.util.ArrayList;

public class PurchaseManager {
    private static final String TAG = "PurchaseManager";

    public static final String STATUS_ITEM_EMPTY = "Not Yet Purchase";
    public static final String STATUS_ITEM_FOUND = "Purchased Valid";
    public static final String STATUS_MARKET_NOT_SUPPORTED = "Android market not supported";

    public static final String PRODUCT_TYPE_INAPP = "inapp";
    public static final String PRODUCT_TYPE_SUBSCRIPTIONS = "subs";
    public static final String PRODUCT_TYPE_ALL = null;

    /**
     * These three hooks hold the defaults for subclasses to override: logging stays off unless
     * getDebugState returns "DEBUG_ENABLE", the payload sent with a purchase is empty, and every
     * purchase passes verification.
     */
    protected String getDebugState() { return ""; }
    protected String createDeveloperPayload( final String sku ) { return ""; }
    protected boolean verifyDeveloperPayload( final Purchase purchase ) {
        purchase.getDeveloperPayload();
        return true;
    }

    private final boolean REQUEST_SKU_DETAILS = false;
    private boolean billingSupported = false;
    private final boolean consumeNotReady = true;
    private IabHelper mHelper;
    private Inventory mInventory;

    /**
     * Both log helpers call getDebugState on each message, so a subclass can switch logging on or
     * off at run time.
     */
    private void message( final String MSG ) { if( getDebugState().equals( "DEBUG_ENABLE" ) ) Log.d( PurchaseManager.TAG, MSG ); }
    private void complain( final String MSG ) { if( getDebugState().equals( "DEBUG_ENABLE" ) ) Log.e( PurchaseManager.TAG, MSG ); }


    // CALL BACK
    public static final String REPORT_INVENTORY_RESTORE_ERROR = "Error found in restore inventory";
    public static final String REPORT_PURCHASE_ERROR = "Error found in purchasing";
    public static final String REPORT_VERIFICATION_FAILED = "Authenticity verification failed";
    public static final String REPORT_CONSUMING_ERROR = "Error while consuming";
    /**
     * Callbacks arrive from the listeners below: onBillingSupportChecked once setup ends,
     * onRestoredInventory after each successful query, onErrorFound with one of the REPORT_
     * strings, and onUpdateStatus with a PurchaseState value.
     */
    public interface PurchaseFeedback {
        public boolean isConsumingProduct( final String SKU );
        public void onBillingSupportChecked( boolean result );
        public void onErrorFound( final String report, final IabResult result );
        public void onRestoredInventory();
        public void onUpdateStatus( final String sku , final int status );
    }
    /**
     * PURCHASED, CANCELED and REFUNDED share the numbering of Purchase.getPurchaseState; CONSUMED
     * is sent only by the consume listener.
     */
    public class PurchaseState {
        public static final int	PURCHASED = 0;
        public static final int	CANCELED = 1;
        public static final int	REFUNDED = 2;
        public static final int	CONSUMED = 3;
        public static final int	UNKNOWN = -1;
    }
    /**
     * May stay null, so each listener checks it before every callback.
     */
    public PurchaseFeedback feedback = null;
    // ******************************************************************** CALL BACK

    // LISTENER
    // ****************************************** QueryInventoryFinishedListener
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished( final IabResult result, final Inventory inventory ) {
            PurchaseManager.this.message( "Query inventory finished." );
            // A null helper means onDestroy already ran, so a callback arriving late is dropped.
            if( PurchaseManager.this.mHelper == null ) return;
            if( result.isFailure() ) {
                PurchaseManager.this.complain("Failed to query inventory: " + result);
                if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onErrorFound( PurchaseManager.REPORT_INVENTORY_RESTORE_ERROR, result );
                return;
            } PurchaseManager.this.message( "Query inventory was successful." );
            /* Drop cancelled purchases from the inventory */
            if( inventory != null )
                for( String sku : inventory.getAllOwnedSkus() )
                    if( inventory.getPurchase( sku ).getPurchaseState() == 1 ) inventory.erasePurchase( sku );
            // By this point owned items whose purchase state is 1 (CANCELED) have been erased, so
            // status and count ignore them; on failure the old inventory is kept.
            PurchaseManager.this.mInventory = inventory;
            if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onRestoredInventory();
        } };
    // *************************************** OnIabPurchaseFinishedListener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished( final IabResult result, final Purchase purchase ) {
            PurchaseManager.this.message( "Purchase finished: " + result + ", purchase: " + purchase );
            if( PurchaseManager.this.mHelper == null ) return;
            if( result.isFailure() ) {
                PurchaseManager.this.complain("Error purchasing: " + result);
                if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onErrorFound( PurchaseManager.REPORT_PURCHASE_ERROR, result );
                return;
            } if( !PurchaseManager.this.verifyDeveloperPayload( purchase ) ) {
                PurchaseManager.this.complain("Error purchasing. Authenticity verification failed.");
                if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onErrorFound( PurchaseManager.REPORT_VERIFICATION_FAILED, result );
                return;
            } PurchaseManager.this.message( "Purchase successful." );
            // The purchase is added to the local inventory right away, so status reports it before
            // the follow-up restore query returns.
            PurchaseManager.this.mInventory.addPurchase( purchase );
            if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onUpdateStatus( purchase.getSku(), purchase.getPurchaseState() );
            restore();
            // Because consumeNotReady is true, consumption starts only when feedback exists and
            // isConsumingProduct returns true for this SKU; with feedback null the item is never
            // consumed.
            if( !PurchaseManager.this.consumeNotReady || ( PurchaseManager.this.feedback != null && PurchaseManager.this.feedback.isConsumingProduct( purchase.getSku() ) ) ) {
                PurchaseManager.this.message( "Starting consumption." );
                PurchaseManager.this.mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
        } };
    // ************************************************************ LISTENER
    // ************************************************ onConsumeFinishedListener
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished( final Purchase purchase, final IabResult result ) {
            PurchaseManager.this.message("Consumption finished. Purchase: " + purchase + ", result: " + result );
            if( PurchaseManager.this.mHelper == null ) return;
            if( !result.isSuccess() ) {
                PurchaseManager.this.complain("Error while consuming: " + result);
                if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onErrorFound( PurchaseManager.REPORT_CONSUMING_ERROR, result );
            } if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onUpdateStatus( purchase.getSku(), PurchaseState.CONSUMED );
            PurchaseManager.this.message( "End consumption flow." );
        } };

    /**
     * The constructor's PRODUCT_TYPE replaces this initial value through setup, and restore and
     * restoreSync use it when no type is given.
     */
    private String mDefaultType = PRODUCT_TYPE_ALL;
    private final int RC_REQUEST = 10001; // (arbitrary) request code for the purchase flow
    // ******************************************************************* LISTENER
    // ********************************************************* CONSTRUCTOR

    public PurchaseManager( final Context CONTEXT, final String PRODUCT_TYPE, final String PUBLIC_KEY ) { setup( CONTEXT, PRODUCT_TYPE, PUBLIC_KEY ); }
    /**
     * The feedback is assigned before setup, so the setup and first inventory callbacks can reach
     * it.
     */
    public PurchaseManager( final Context CONTEXT, final String PRODUCT_TYPE, final String PUBLIC_KEY, final PurchaseFeedback feedback ) {
        this.feedback = feedback;
        setup( CONTEXT, PRODUCT_TYPE, PUBLIC_KEY );
    }

    private void setup( final Context CONTEXT,final String TYPE, final String PUBLIC_KEY ) {
        CONTEXT.getApplicationContext();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper( CONTEXT, PUBLIC_KEY );

        // enable debug logging only when the debug state asks for it
        final String DEBUG_STATE = getDebugState();
        mHelper.enableDebugLogging( DEBUG_STATE.equals( "DEBUG_ENABLE" ) );

        // Stored before startSetup, because the setup callback calls restore, which reads this
        // type.
        mDefaultType = TYPE;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
            // onBillingSupportChecked runs after either branch; it gets true only if setup
            // succeeded while the helper was still alive.
            public void onIabSetupFinished( IabResult result ) {
                PurchaseManager.this.message( "Setup finished." );
                    if( result.isSuccess() ) {
                        // Have we been disposed of in the meantime? If so, quit.
                        if( PurchaseManager.this.mHelper != null ) {
                            PurchaseManager.this.billingSupported = true;
                            // IAB is fully set up. Now, let's get an inventory of stuff we own.
                            PurchaseManager.this.message( "Setup successful. Querying inventory." );
                            PurchaseManager.this.restore();
                        }
                    } else {
                        // Oh noes, there was a problem.
                        PurchaseManager.this.complain("Problem setting up in-app billing: " + result);
                        // Disposing here leaves billingSupported false, so status then returns
                        // STATUS_MARKET_NOT_SUPPORTED.
                        PurchaseManager.this.onDestroy();
                    } if( PurchaseManager.this.feedback != null ) PurchaseManager.this.feedback.onBillingSupportChecked( PurchaseManager.this.billingSupported );
            } } );
    }

    // ********************************************************* ACTIVITY CALLBACK
    public boolean onActivityResult( final int REQUEST, final int RETURN, final Intent DATA ) {
        message( "onActivityResult(" + REQUEST + "," + RETURN + "," + DATA );
        // Once the helper is disposed this returns false without handing the result on.
        if( mHelper == null ) return false;
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult( REQUEST, RETURN, DATA );
    }

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {
        message( "Destroying helper." );
        if( mHelper != null ) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    // ********************************************************** CONSOLE CALLBACK

    // *********************************************************************** HOOK
    public String catalog() { return null; }
    /**
     * The arguments are not read; refresh always returns a list, so this returns true and starts
     * an inventory query.
     */
    public boolean open( final String STORE_FOLDER, final String CATALOG_CSV ) {
        return ( refresh() != null );
    }
    public void close() {}
    /**
     * Any purchase result comes back through onActivityResult with RC_REQUEST and then
     * mPurchaseFinishedListener; an IllegalStateException from the helper is caught and no flow
     * starts.
     */
    public void order( final Activity ACTIVITY, final String SKU ) {
        if( mHelper != null )
            try {
                mHelper.launchPurchaseFlow( ACTIVITY, SKU, RC_REQUEST, mPurchaseFinishedListener, createDeveloperPayload( SKU ) );
            } catch( IllegalStateException e ) {
            }
    }

    /**
     * The list holds zero or one order number, the one for SKU.
     */
    public ArrayList<String> orderNumbers( final String SKU ) {
        final String ORDER_KEYWORD = orderNumber( SKU );
        final ArrayList<String> LIST = new ArrayList<String>(); if( ORDER_KEYWORD != null ) LIST.add( ORDER_KEYWORD );
        return LIST;
    }

    private String orderNumber( final String SKU ) {
        if( mInventory == null || !mInventory.hasPurchase( SKU ) ) return null;
        final Purchase PURCHASE = mInventory.getPurchase( SKU );
        final String KEY = PURCHASE.getOrderId();
        if( KEY == null ) return null;
        // Keeps the text after the first dot: "ABC.123-45" gives "123-45"; with no dot indexOf
        // returns -1, so the whole id is returned.
        return KEY.substring( KEY.indexOf( "." ) + 1 );
    }

    /**
     * The returned literals equal STATUS_ITEM_FOUND, STATUS_ITEM_EMPTY and
     * STATUS_MARKET_NOT_SUPPORTED.
     */
    public String status( final String SKU ) {
        if( mInventory != null && mInventory.hasPurchase( SKU ) ) return "Purchased Valid";
        return billingSupported ? "Not Yet Purchase" : "Android market not supported";
    }

    public boolean expiry( final String SKU ) { return true; }
    /**
     * Returns -1 whether or not an inventory is loaded.
     */
    public int quantity( final String SKU ) { return ( mInventory != null ) ? -1 : -1; }
    // *************************************************************************** INVENTORY
    public int count() { return ( mInventory == null ) ? 0 : mInventory.getAllOwnedSkus().size(); }
    public void restoreSync() { restoreSync( mDefaultType ); }
    /**
     * Runs the query on the calling thread and sends its outcome through mGotInventoryListener, so
     * the sync and async paths handle results the same way.
     */
    public void restoreSync( final String ITEM_TYPE ) {
        if( mHelper == null ) return;
        IabResult result = new IabResult( 0, "Inventory refresh successful." );
        Inventory inv = null;
        // An IabException replaces the preset result with its own; an IllegalStateException keeps
        // the preset result and leaves inv null.
        try { inv = mHelper.queryInventory( ITEM_TYPE, false /* queryDetails */, null ); } catch( IllegalStateException e ) { } catch( IabException ex ) { result = ex.getResult(); }
        mGotInventoryListener.onQueryInventoryFinished( result, inv );
    }

    public void restoreInApp() { restore( PRODUCT_TYPE_INAPP ); }
    public void restoreSubscriptions() { restore( PRODUCT_TYPE_SUBSCRIPTIONS ); }
    public void restore() { restore( mDefaultType ); }
    /**
     * No item details are requested; the result arrives later through mGotInventoryListener.
     */
    public void restore( final String ITEM_TYPE ) {
        if( mHelper == null ) return;
        mHelper.queryInventoryAsync( ITEM_TYPE, false /* queryDetails */, null, mGotInventoryListener );
    }
    // REFRESH
    // Query new instance
    public synchronized ArrayList<String> refresh() {
        // The returned list copies mInventory as it is when restore returns, so it may not yet
        // include the results of the query just started.
        restore();
        return ( mInventory == null ) ? new ArrayList<String>() : new ArrayList<String>( mInventory.getAllOwnedSkus() );
    }
    /**
     * The query finishes before the copy is taken, so the list reflects it unless the query failed
     * and the old inventory was kept.
     */
    public synchronized ArrayList<String> refreshSync() { restoreSync(); return ( mInventory == null ) ? new ArrayList<String>() : new ArrayList<String>( mInventory.getAllOwnedSkus() ); }
}
