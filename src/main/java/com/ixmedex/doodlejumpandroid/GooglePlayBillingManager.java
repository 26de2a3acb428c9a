/*
 * Runs Google Play in-app billing work one job at a time through a FIFO queue of JobRequest items.
 * handleMessage turns query, purchase and restore messages into jobs. While the helper is not set
 * up, it queues a setup job ahead of them. manageNextRequest starts the job at the head of the
 * queue with an asynchronous IabHelper call. The listener callbacks forward to overloads that
 * receive activeRequest, report the outcome through NotificationCenter messages, and call
 * completeRequest to start the next job. The cached Inventory lets an already-owned consumable be
 * found and consumed again.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmedex.billing.IabHelper;
import com.ixmedex.billing.IabResult;
import com.ixmedex.billing.Inventory;
import com.ixmedex.billing.Purchase;
import com.ixmedex.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GooglePlayBillingManager implements MessageHandler, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
    
    /**
     * Internal job id for helper setup; handleMessage has no case for it, so it only reaches
     * manageNextRequest through the queue.
     */
    public static final int Msg_IAP_SetupIAB = -2000;

    private Activity mActivity = null;
    private Context mContext = null;
    private IabHelper mIabHelper = null;
    /**
     * Inventory from the latest successful restore or SKU query; cleared when each new query or
     * restore starts and on destroy, and read when a purchase reports an item already owned
     * without a Purchase object.
     */
    private Inventory mInventory = null;
    /**
     * True only after startSetup reported success; every job except setup checks it and takes a
     * not-set-up branch when it is false.
     */
    private boolean isHelperSetup = false;

    public static final int ACTIVITY_REQUEST_CODE = 3100;

	/**
	 * Jobs waiting to run, appended at the tail and removed from the head only by
	 * manageNextRequest.
	 */
	LinkedList<JobRequest> requestQueue = new LinkedList<JobRequest>();
	/**
	 * The single job whose asynchronous call is in flight, or null when idle; the listener
	 * callbacks rely on it being the job that made the call.
	 */
	JobRequest activeRequest = null;
    
    static final String TAG = "DoodleJump";
    
    enum Status
    {
    	Pending,
    	Active
    }
    
    /**
     * One queued billing operation: the id picks the branch of manageNextRequest that runs it, and
     * the payload is cast to the message type that branch expects.
     */
    private class JobRequest
    {
    	public int msgId;
    	public Object msgData;
    	/**
    	 * Starts Pending; manageNextRequest switches it to Active so a repeated call cannot launch
    	 * the same job twice.
    	 */
    	public Status status;
    	
    	JobRequest(int id, Object data)
    	{
    		msgId = id;
    		msgData = data;
    		status = Status.Pending;
    	}
    }
    
    /**
     * Creates the helper but does not start setup; setup runs later as a queued job.
     */
    public GooglePlayBillingManager(Activity activity)
    {
    	mActivity = activity;
        mContext = activity;
        String base64EncodedPublicKey = GoogleConstants.SXR("", 1)+GoogleConstants.SXR("", 2)+GoogleConstants.SXR("", 3)+GoogleConstants.SXR("", 4)+GoogleConstants.SXR("", 5)+GoogleConstants.SXR("", 6);
        mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
    }
    
    /**
     * Drops every queued and active job and releases the helper, ignoring any exception from
     * dispose. Afterwards mIabHelper is null, so a later setup job completes without calling
     * startSetup. Query and purchase jobs then report Service_Unavailable, and restore jobs just
     * complete.
     */
    public void destroy()
    {
        Log.d(TAG, "Destroying helper.");

        requestQueue.clear();
        activeRequest = null;

        isHelperSetup = false;
        if (mIabHelper != null) {
        	try {
        		mIabHelper.dispose();
        	} 
        	catch (Exception e)
        	{
        		
        	}
            mIabHelper = null;
        }
        
        mInventory = null;
    }
	
	/**
	 * Every SKU counts as consumable unless it equals an entry of
	 * GoogleConstants.NonConsumableSkus, found by a linear scan; a null sku never equals a
	 * non-null entry, so it counts as consumable.
	 */
	public boolean isSkuConsumableItem(String sku)
	{
		boolean isConsumable = true;
		
		for (String non_consumable_sku : GoogleConstants.NonConsumableSkus)
		{
			if (non_consumable_sku.equals(sku))
			{
				isConsumable = false;
				break;
			}
		}
		
		return isConsumable;
	}
	
    /**
     * Returns true only when the helper is set up and handleActivityResult claims the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	boolean processed = false;
    	
    	if (mIabHelper != null && isHelperSetup)
    	{
    		processed = mIabHelper.handleActivityResult(requestCode, resultCode, intent);
    	}
    	
    	return processed;
    }

    /**
     * Sends the alert request through sendMessage rather than the thread-safe variant used for
     * billing results; the negative and neutral buttons stay null.
     */
    private void showErrorMsg(final String msg)
    {
    	Messages.MsgShowAlertDialogData msgBox = new Messages.MsgShowAlertDialogData();
    	msgBox.alert_dialog_id = -1;
    	msgBox.message = msg;
    	msgBox.positive_button_text = "";
    	msgBox.negative_button_text = null;
    	msgBox.neutral_button_text = null;
    	msgBox.title = "Attention";
    	msgBox.user_data = 0;
    	
    	NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, msgBox, 0, 0);
    }

	/**
	 * The listener methods carry no job, so each forwards with activeRequest, which is right
	 * because only one job runs at a time.
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		onConsumeFinished (purchase, result, activeRequest);
	}

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    	onQueryInventoryFinished(result, inventory, activeRequest);
    }

	@Override
	public void onIabSetupFinished(IabResult result) {
		onIabSetupFinished(result, activeRequest);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		onIabPurchaseFinished(result, purchase, activeRequest);
	}

	/**
	 * Reached only through the anonymous listener built for restore jobs, which keeps restore
	 * results apart from SKU-query results.
	 */
	public void onRestoreInventoryFinished(IabResult result, Inventory inventory) {
		onRestoreInventoryFinished(result, inventory, activeRequest);
	}

	/**
	 * On failure the jobs queued behind still run, but they see isHelperSetup false and take their
	 * not-set-up branches.
	 */
	public void onIabSetupFinished(IabResult result, JobRequest request) {
        // We have finished with the setup.
    	isHelperSetup = result.isSuccess();
        
        completeRequest(request);
	}

	/**
	 * Caches the inventory and walks the purchases. A purchased non-consumable is announced as a
	 * successful transaction at once. A consumable gets a purchase job appended to the queue. If
	 * billing answers that job with already owned, onIabPurchaseFinished can find the purchase in
	 * mInventory and consume it. On failure nothing is reported and the queue advances.
	 */
	public void onRestoreInventoryFinished(IabResult result, Inventory inventory, JobRequest request) {
		if (result.isSuccess())
		{
			mInventory = inventory;
			
			List<Purchase> purchases = inventory.getAllPurchases();
			
			for (Purchase purchase : purchases) {
				
				if (purchase.getPurchaseState() == 0) //Only retrieve purchased items
				{
					if (isSkuConsumableItem(purchase.getSku()))
					{
						//Add to queue the job of consuming the product
						Messages.MsgIAPPurchaseItemData msgData = new Messages.MsgIAPPurchaseItemData();
						msgData.sku = purchase.getSku();
				    	requestQueue.addLast(new JobRequest(Messages.Msg_IAP_PurchaseItem, msgData));
					}
					else
					{						
					    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
					    msgData.sku = purchase.getSku();
					    msgData.status = IAPStatus.Success;
				        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
					}
				}
			}
		}
		
        completeRequest(request);
    }


    /**
     * Keeps a requested SKU only if the inventory has details for it and none of sku, title,
     * description or price is null. The flag is reset for each SKU, so one bad entry drops only
     * itself. With skus {a, b} where only a has full details, one message carries [a] with
     * Success. If neither qualifies, only the fallback message with null skus is sent. Each call
     * sends exactly one Msg_IAP_ProductSkuStatus message.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory inventory, JobRequest request) {    	
    	Log.d(TAG, "Query finished: " + result); 
    	
		boolean productListRetrieved = false;
		
		Messages.MsgProductSkuStatusData msgData = new Messages.MsgProductSkuStatusData();
				
        if (result.isSuccess()) {
        	mInventory = inventory;
        	
        	String[] skus = null;
        	
        	// A null job or payload leaves skus null, which leads to the fallback message below.
        	if (request != null && request.msgData != null)
        	{
        		skus = ((Messages.MsgQueryProductSkusData)request.msgData).skus;
        	}
        	
        	productListRetrieved = skus != null && skus.length > 0;
        	
        	if (productListRetrieved)
        	{
        		ArrayList<SkuData> skuAvailableList = new ArrayList<SkuData>();
        		
	            for (int i = 0; i < skus.length; ++i)
	            {
	            	SkuData skut = new SkuData();
	            	
	            	productListRetrieved = inventory.hasDetails(skus[i]);
	            	if (productListRetrieved)
	            	{
	            		SkuDetails skuDetails = inventory.getSkuDetails(skus[i]);
	            		skut.sku = skuDetails.getSku();
	            		skut.title = skuDetails.getTitle();
	            		skut.description = skuDetails.getDescription();
	            		skut.price = skuDetails.getPrice();
	            		
	            		if (skut.sku == null || skut.title == null || skut.description == null || skut.price == null)
	            		{
	            			skut = null;
	            			productListRetrieved = false;
	            		}
	            	}
	            	else
	            	{
	            		Log.e(TAG, "Inventory missing details for SKU: " + skus[i]);
	            	}
	            	
	            	if (productListRetrieved)
	            	{
	            		skuAvailableList.add(skut);
	            	}
	            }

	            if (skuAvailableList.size() > 0)
	            {
		        	msgData.skus = new SkuData[skuAvailableList.size()];
		        	msgData.skus = skuAvailableList.toArray(msgData.skus);
		        	msgData.status = IAPStatus.Success;

		    		NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0);
		    		
		    		productListRetrieved = true;
	            }
        	}
        }

        if (!productListRetrieved)
        {
        	msgData.skus = null;
        	// Error when billing is set up but nothing usable came back; Service_Unavailable when
        	// it is not set up.
        	msgData.status = isHelperSetup ? IAPStatus.Error : IAPStatus.Service_Unavailable;

    		NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0);
        }

        
        completeRequest(request);
    }

    // Callback for when a purchase is finished
	public void onIabPurchaseFinished(IabResult result, Purchase purchase, JobRequest request) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
 	
        boolean success = result.isSuccess();

        // A consumable leaves the job active until onConsumeFinished completes it; a
        // non-consumable is reported and completed here.
        if (success) {
            Log.d(TAG, "Purchase was successful.");
           
            if (isSkuConsumableItem(purchase.getSku()))
            {
	            // consume the item
	            mIabHelper.consumeAsync(purchase, this);    	
            }
            else
            {
            	
			    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
			    msgData.sku = purchase.getSku();
			    msgData.status = IAPStatus.Success;
		        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
		        
		        completeRequest(request);
            }
        }
        else if (result.getResponse() == 7) {
        	Log.d(TAG, "Purchase failed. Product is already owned.");
            
        	String sku = null;
        	
        	if (purchase != null)
        	{
        		sku = purchase.getSku();
        	}
        	else if (request != null)
        	{
        		sku = ((Messages.MsgIAPPurchaseItemData)request.msgData).sku;
        	}
        	
        	success = sku != null;
        	
        	if (success)
        	{
        		if (purchase == null)
        		{
        			if (mInventory != null)
        			{
        				Log.d(TAG, "Product found in inventory.");
        				
        				purchase = mInventory.getPurchase(sku);
        			}
        			else
        			{
        				Log.d(TAG, "Inventory is null so prior purchase cannot be acquired.");
        			}
        		}
        		
        		success = purchase != null && isSkuConsumableItem(sku);
        		if (success)
        		{
	        		//Re-consume item if possible
        			Log.d(TAG, "Attempting to re-consume product: " + sku);
        			mIabHelper.consumeAsync(purchase, this);
        		}

        		if (!success)
        		{
	        		success = sku != null && !isSkuConsumableItem(sku);
        			if (success)
        			{
        				showErrorMsg("You have previously purchased this item.  You will not be charged.");
        			
				        Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
				        msgData.sku = sku;
				        msgData.status = IAPStatus.Success;
				        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
				        
				        completeRequest(request);
        			}
        		}
        	}        	
        }
        
        // Every failure path ends here with one transaction message and completeRequest; the SKU
        // comes from the Purchase, else from the job payload, else an empty string.
        if (!success)
        {
		    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
		    if (purchase != null)
		    {
		    	msgData.sku = purchase.getSku();
		    }
		    else if (request != null)
		    {
	    		msgData.sku = ((Messages.MsgIAPPurchaseItemData)request.msgData).sku;
		    }
		    else
		    {
	    		msgData.sku = "";
		    }
	    	
		    // Mapping follows the log labels: -1005 and 1 mean cancelled, 7 already owned, 3
		    // unavailable, and anything else a generic error.
		    switch (result.getResponse())
		    {
			    case -1005:
			    case 1:
			    	Log.d(TAG, "BILLING: PURCHASE CANCELLED");
	        		msgData.status = IAPStatus.User_Cancelled;
	        		break;
			    case 7:
			    	Log.d(TAG, "BILLING: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				    msgData.status = IAPStatus.Item_Already_Owned;
				    break;
			    case 3:
			    	Log.d(TAG, "BILLING: BILLING UNAVAILABLE");
				    msgData.status = IAPStatus.Service_Unavailable;
				    break;
			    default:
			    	Log.d(TAG, "BILLING: UNKNOWN PURCHASE ERROR");
	        		msgData.status = IAPStatus.Error;
	        		break;
		    }
	        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
	        
	        completeRequest(request); 
        }
    }

    /**
     * The SKU comes from the Purchase, else from the job payload, else "undefined", so the message
     * never carries a null SKU.
     */
    public void onConsumeFinished(Purchase purchase, IabResult result, JobRequest request) {
        Log.d(TAG, "Consumed purchase finished: " + result);

        String sku = null;
        
        if (purchase != null)
        {
        	sku = purchase.getSku();
        }
    	
    	if (sku == null)
    	{
    		sku = ((Messages.MsgIAPPurchaseItemData)request.msgData).sku;
    	}

    	if (sku == null)
    	{
    		Log.d(TAG, "Attempt to consume product failed. SKU could not be retrieved.");

    		sku = "undefined";
    	}

	    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
	    msgData.sku = sku;
	    msgData.status = result.isSuccess() ? IAPStatus.Success : IAPStatus.Error;
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
    
    	completeRequest(request);
    }

	/**
	 * Frees the active slot and starts the next job. Jobs that finish synchronously inside
	 * manageNextRequest re-enter here, so a run of them drains in nested calls.
	 */
	private void completeRequest(JobRequest request) {
		activeRequest = null;
		manageNextRequest();		
	}
	
	/**
	 * Takes the queue head only when idle. Each branch either starts one asynchronous IabHelper
	 * call, whose callback later calls completeRequest, or calls completeRequest itself.
	 */
	private void manageNextRequest()
	{
		if (activeRequest == null && !requestQueue.isEmpty())
		{
			activeRequest = requestQueue.removeFirst();
		}
		
		if (activeRequest != null && activeRequest.status == Status.Pending)
		{
			activeRequest.status = Status.Active;
			
			JobRequest request = activeRequest;
			
			switch (request.msgId)
			{
				// Setup is skipped once it has succeeded, which happens when several requests each
				// queued a setup job before the first one finished.
				case Msg_IAP_SetupIAB:
					if (!isHelperSetup && mIabHelper != null)
					{
				        mIabHelper.startSetup(this);
					}
					else
					{
						completeRequest(request);			        
					}
					break;
				case Messages.Msg_IAP_RestorePurchases:
			    	// Clearing first means a failed restore leaves mInventory null rather than
			    	// stale.
			    	mInventory = null;
					if (isHelperSetup)
					{
				        // Init stores the manager and returns the listener, so the listener can be
				        // built inline as the call argument.
				        mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				            public GooglePlayBillingManager manager = null;
				            
				                    	@Override
				        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				
				            	manager.onRestoreInventoryFinished(result, inv);
				        }
				        
				        public IabHelper.QueryInventoryFinishedListener Init(GooglePlayBillingManager googleManager)
				        {
				        	manager = googleManager;
				        	return this;
				        }
			    	}.Init(this));
					}
					else
					{
						completeRequest(request);
					}
					break;
				case Messages.Msg_IAP_QueryProductSkus:
			    	mInventory = null;
					if (isHelperSetup)
					{
						Messages.MsgQueryProductSkusData skuData = (Messages.MsgQueryProductSkusData)request.msgData;
						
						ArrayList<String> list = new ArrayList<String>(Arrays.asList(skuData.skus));
						
				        mIabHelper.queryInventoryAsync(true, list, this);					
					}
					else
					{
						Messages.MsgProductSkuStatusData msgData = new Messages.MsgProductSkuStatusData();
						msgData.skus = null;
						// This branch runs only when isHelperSetup is false, so the status sent is
						// Service_Unavailable.
						msgData.status = isHelperSetup ? IAPStatus.Error : IAPStatus.Service_Unavailable;
						
			    		NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0);
			    		
						completeRequest(request);						
					}
			    	break;
				case Messages.Msg_IAP_PurchaseItem:			
					if (isHelperSetup)
					{					
						Messages.MsgIAPPurchaseItemData purchaseItem = (Messages.MsgIAPPurchaseItemData)request.msgData;
						
						// If launchPurchaseFlow throws, the job completes below without a
						// transaction message; otherwise it stays active until the purchase
						// callback.
						boolean success = true;
						try
						{
							// launch the purchase UI flow.
							// We will be notified of completion via onIabPurchaseFinished
							mIabHelper.launchPurchaseFlow(mActivity, purchaseItem.sku, ACTIVITY_REQUEST_CODE, this);
						}
						catch (Exception e)
						{
							success = false;
						}
						
						// Sends an analytics event with the SKU or a placeholder and whether an
						// exception occurred; failures here are ignored so the job still proceeds.
						try
						{
							String [] flurryParams = new String[4];
							flurryParams[0] = "";
							flurryParams[1] = (purchaseItem != null) ? (purchaseItem.sku != null ? purchaseItem.sku : "unknown") : "invalid";
							flurryParams[2] = "success";
							flurryParams[3] = success ? "no error" : "exception";
							
							Messages.MsgFlurryLogEventData flurryData = new Messages.MsgFlurryLogEventData();
							flurryData.event = "launchPurchaseFlow Exception";
							flurryData.params = flurryParams;
							
							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Flurry_Log_Event, flurryData, 0, 0);			
						}
						catch (Exception e)
						{
						}	

		        		if (!success) completeRequest(request);
					}
					else
					{
					    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
					    msgData.sku = null;
					    msgData.status = isHelperSetup ? IAPStatus.Error : IAPStatus.Service_Unavailable;
				        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, msgData, 0, 0);
						
						completeRequest(request);						
					}
					break;
				// Unknown ids are logged and completed so the queue keeps moving.
				default:
					Log.e("ERROR", "No billing handler for msgId: " + request.msgId);
					completeRequest(request);
					break;
			}
		}
	}

	/**
	 * A restore triggered by Msg_Native_Environment_Ready carries no payload. The return value is
	 * always 0.
	 */
	@Override
	public int handleMessage(int msgId, Object msgData, int sender) {
	
		switch (msgId)
		{
			case Messages.Msg_On_Destroy:
				destroy();
				break;
			case Messages.Msg_IAP_QueryProductSkus:
			case Messages.Msg_IAP_PurchaseItem:
			case Messages.Msg_IAP_RestorePurchases:
		    	if (!isHelperSetup)
		    	{
			    	//Queue the setup ahead of the request
			    	requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null));
		    	}  
		    	
		    	requestQueue.addLast(new JobRequest(msgId, msgData));
		    	
		    	manageNextRequest();
		    	
		    	break;
		    case Messages.Msg_Native_Environment_Ready:
		    	if (!isHelperSetup)
		    	{
			    	//Queue the setup ahead of the restore
			    	requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null)); 
		    	}
		    	
		    	requestQueue.addLast(new JobRequest(Messages.Msg_IAP_RestorePurchases, null)); 

		    	manageNextRequest();
		    	
		    	break;
		}

		return 0;
    }
}
