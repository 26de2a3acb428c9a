/*
 * Manages a Google Play Games connection for sign-in, sign-out and achievements, driven by
 * NotificationCenter messages and activity lifecycle calls. The GoogleApiClient is built on the
 * first Msg_Services_Login, and sendStatus broadcasts its state after most changes. A connection
 * failure that has a resolution starts the sign-in UI at most once per login attempt.
 * onActivityResult handles the result of that UI and reconnects on success. onStop records a
 * disconnect so onResume can reconnect, and achievement reads requested before connecting run from
 * onConnected.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GooglePlayGamesServicesManager implements MessageHandler, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "DoodleJumpDC";
    
    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;
   
    private Activity mActivity = null;
    private Context mContext = null;
    
    /**
     * Request code for the achievements screen; onActivityResult claims only RC_SIGN_IN, so
     * results for this code return false.
     */
    private int REQUEST_ACHIEVEMENTS=1001;
    
    /**
     * True while the sign-in resolution activity is open; cleared when its result arrives or when
     * starting it throws.
     */
    private boolean mResolvingConnectionFailure = false;
    
    // Start the resolution flow automatically on the next connection failure.
    private boolean mAutoStartSignInFlow = true;
    
    //Flag to determine if by demand Achievement load task must be performed after sign in
    private boolean mLoadAchievementsByDemand = false;
    
    /**
     * Set only when onStop dropped a live connection, so onResume restores only what the lifecycle
     * took down.
     */
    private boolean mWasConnected = false;
    
    private static final int RC_SIGN_IN = 9001;
    
    public GooglePlayGamesServicesManager(Activity activity) {
       
    	mActivity = activity;
        mContext = activity;
    	
        mGoogleApiClient = null;
    }
    
    public void destroy()
    {
        Log.d(TAG, "Destroying GPGS manager.");
    	
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = null;
    }
    
    /**
     * Only broadcasts status; it does not connect.
     */
    public void onStart() {
    	sendStatus(false);    	
    }

    public void onResume() {
        // Reconnect if we were connected before onStop().
        if (mWasConnected &&!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
            // Cleared at once so a later resume without another stop does not reconnect again.
            mWasConnected = false;
        }
    }

    public void onStop() {
        // Disconnect from Google Play Games
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            
            sendStatus(false);
            
            mWasConnected = true;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    	Log.d(TAG, "onConnected() called. Sign in successful!");
        
        // A deferred load runs once, then the flag is cleared.
        if (mLoadAchievementsByDemand)
        {
	        LoadAchievementsTask loadTask = new LoadAchievementsTask(mGoogleApiClient);
	        loadTask.execute();
	        
	        mLoadAchievementsByDemand = false;
        }
        
        sendStatus(false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Attempt to reconnect
    	Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");

    	sendStatus(false);
    	
        // Each suspension triggers one connect call, with no retry limit.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);
        
        // Only the first failure after a login may start the resolution UI, because the auto-start
        // flag is cleared here and set again only by Msg_Services_Login. A later failure with no
        // resolution open does nothing, not even a status message.
        if (mResolvingConnectionFailure)
        {
        	Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");

        	sendStatus(false);
        }
        else
        {
	        if (mAutoStartSignInFlow)
	        {
	        	mAutoStartSignInFlow = false;
	            
	    		if (connectionResult.hasResolution())
	    		{
	        		try
	        		{
	        			mResolvingConnectionFailure = true;
	        			// The result of this activity comes back through onActivityResult under
	        			// RC_SIGN_IN.
	        			connectionResult.startResolutionForResult(mActivity, RC_SIGN_IN);
	        		}
	        		catch (IntentSender.SendIntentException e)
	        		{
	        			// There was an error with the resolution intent. Try again.
	        			mResolvingConnectionFailure = false;
	        			mGoogleApiClient.connect();
	        		}
	    		}
	    		else
	    		{
	    			sendStatus(false);
	    		}
	        }
        }
    }

	/**
	 * Handles only the sign-in result: RESULT_OK reconnects. Anything else shows an error and
	 * sends status with user_declined true, the only place that flag is set.
	 */
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		
		boolean handled = false;
		
    	switch (requestCode)
    	{
	    	case RC_SIGN_IN:
			    Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode="
			        + responseCode + ", intent=" + intent);
			    mResolvingConnectionFailure = false;
			    if (responseCode == Activity.RESULT_OK && mGoogleApiClient != null)
			    {
			    	 mGoogleApiClient.connect();
			    	 
			    	 sendStatus(false);
			    }
			    else
			    {
	                // Sign-in failed or was cancelled
	            	showErrorMsg("There was an issue with sign in. Please try again later.");
	
	    			sendStatus(true);
			    }
			    handled = true;
			    break;
    	}
    	
    	return handled;
    }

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
	 * With no client, for example before the first login or after destroy, both connected and
	 * connecting are reported false.
	 */
	private void sendStatus(boolean isUserDeclined) {
    	Messages.MsgServicesStatusData statusData = new Messages.MsgServicesStatusData();
        
        if (mGoogleApiClient != null)
        {
        	statusData.connected = mGoogleApiClient.isConnected();
        	statusData.connecting = mGoogleApiClient.isConnecting();        	
        }
        else
        {
       		statusData.connected = false;
       		statusData.connecting = false;
        }
        
        statusData.user_declined = isUserDeclined;
		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Services_Status, statusData, 0, 0);        
	}
	
	@Override
	public int handleMessage(int msgId, Object msgData, int sender) {
		

		switch (msgId)
		{
	    	case Messages.Msg_On_Destroy:
	    		destroy();
	    		break;
			case Messages.Msg_Services_Login:
		        if (mGoogleApiClient == null)
		        {
		        	// Built once and reused for later logins.
		        	mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
			        .addConnectionCallbacks(this)
			        .addOnConnectionFailedListener(this)
			        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
			        .build();
		        }

		    	// A login on an idle client re-arms the automatic sign-in flow before connecting;
		    	// status is sent even when a connection already exists or is pending.
		    	if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
		    	{
		    		//reset
		    		mAutoStartSignInFlow = true;
		    		
		    		mGoogleApiClient.connect();
		    	}
		    	sendStatus(false);		    	

		        break;
		    case Messages.Msg_Services_Logout:
		    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		            // Sign-out and disconnect are skipped when not connected, but status is still
		            // sent.
		            Games.signOut(mGoogleApiClient);
		            mGoogleApiClient.disconnect();
		        }
		    	
		    	sendStatus(false);		    	
		        break;
			case Messages.Msg_Services_GetStatus:
		    	//Send status
		    	sendStatus(false);		    	
		        break;
			case Messages.Msg_Achievements_Read:
				
		        if (mGoogleApiClient  != null && mGoogleApiClient.isConnected())
		        {
			        LoadAchievementsTask loadTask = new LoadAchievementsTask(mGoogleApiClient);
			        loadTask.execute();			        
		        }
		        else
		        {		        	
		        	//Perform achievement retrieval when connection established
		        	mLoadAchievementsByDemand = true;
		        }
				
		        break;
			case Messages.Msg_Achievements_Update:
				
		        // Updates sent while disconnected, or without a payload, are dropped.
		        if (mGoogleApiClient  != null && mGoogleApiClient.isConnected())
		        {
	        		Messages.MsgAchievementsStatusData data = (Messages.MsgAchievementsStatusData)msgData;
	        		
	        		if (data != null)
	        		{
				        UpdateAchievementsTask updTask = new UpdateAchievementsTask(mGoogleApiClient);
				        updTask.execute(data);		        			        		
	        		}
		        }
				
		        break;
			case Messages.Msg_Services_ShowAchievementsUI:
				
		        // Ignored when not connected.
		        if (mGoogleApiClient  != null && mGoogleApiClient.isConnected())
		        {
		        	mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
		        		
		        }
	        break;
		}
		
		return 0; 
	}

}
