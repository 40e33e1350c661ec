/*
 * Routes broadcasts by action. A TAKE_ACTION intent (its action string is read from preferences)
 * relaunches the app's launch activity, carrying the notification's message id and its web, video
 * or text payload. GCM RECEIVE and REGISTRATION intents are handed to a fixed intent service
 * through GCMBaseIntentService.runIntentInService and answered with RESULT_OK. The constructor
 * registers this class as the registrar's retry receiver once per loaded class. The three action
 * checks are separate ifs, so every intent is tested against all of them.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ie.tordenor.ElementWavePrefs;

/**
 * {@link BroadcastReceiver} that handles notification actions and hands GCM
 * messages and registration callbacks to the intent service named by
 * {@link #getGCMIntentServiceClassName(Context)}.
 */
public class GCMBroadcastReceiverPlus extends BroadcastReceiver {

	private String TAG = "GCMBroadcastReceiverPlus";
	
    /** Action of an incoming GCM message. */
    private static final String MESSAGE_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    
    /** Constant value for the registration callback. */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    
    /**
     * Static, so only the first instance created while the class is loaded sets the retry receiver
     * name; later instances skip the call.
     */
    private static boolean mReceiverSet = false;
    
    public GCMBroadcastReceiverPlus() {
        // The registrar has no way of being sure which receiver the
        // messages will come to, so register this class once.
        if (!mReceiverSet) {
            mReceiverSet = true;
            GCMRegistrar.setRetryReceiverClassName(getClass().getName());
        }
    }

    /**
     * Opens the app for notification actions and forwards GCM messages and
     * registration callbacks to the intent service.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // TEST_MODE only gates the debug logging below; it does not change routing.
        boolean mTestMode = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
        
    	String TAKE_ACTION = ElementWavePrefs.getPreference(context, "TAKE_ACTION");
        // The intent must carry an action, since equals is called on it; if the TAKE_ACTION
        // preference is null, this branch never matches.
        if (intent.getAction().equals(TAKE_ACTION))
        {        
           String message_id = intent.getExtras().getString("msg_id");           
           // A missing id becomes the empty string, so the extras, the log line and the stored
           // preference always get a non-null value.
           if (message_id == null) message_id = ""; 
            
            if (mTestMode) {
            	Log.d(TAG,"Sending READ RECEIPT (id: " + message_id + ")");
            }

            // Only one payload is acted on, checked in the order web, video, text; if all three
            // are missing, nothing is launched.
            String webAction = intent.getExtras().getString("web");
            String textAction = intent.getExtras().getString("text");
            String videoAction = intent.getExtras().getString("video");
                      
            // The package's own launch intent; whichever branch runs adds its extras to it before
            // starting it.
            Intent myIntent = context
            		.getPackageManager()
            		.getLaunchIntentForPackage( context.getPackageName() );
            
            // This check only logs; it has no effect on which branch runs.
            if(((intent.getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0)) { 
            	if (mTestMode) {
            		Log.d(TAG, "Activity brought to front... ");
            	}
            }
            
            // --- WEB PAGE ---
            if (webAction != null) {
            	if (mTestMode){
            		Log.d(TAG,"Web is: " + webAction);
            		Log.d(TAG,"Text is: " + textAction);
            	}
            	
              myIntent.putExtra("msg_id", message_id);
              myIntent.putExtra("notification_text", textAction);
              myIntent.putExtra("notification_web", webAction);
              
              // Also keeps the id in preferences under message_id, apart from the extra on the
              // launched intent.
              ElementWavePrefs.setPreference(context, "message_id", message_id);
                              
              // A receiver's Context is not an Activity, so starting an activity from it needs
              // FLAG_ACTIVITY_NEW_TASK.
              myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
              
              context.startActivity(myIntent);
            
            // --- VIDEO ---
            } else if (videoAction != null) {
            	
            	if (mTestMode) {
            		Log.d(TAG,"Video is: " + videoAction);
             		Log.d(TAG,"Text is: " + textAction);
            	}
            	
              myIntent.putExtra("msg_id", message_id);
              myIntent.putExtra("notification_text", textAction);
              myIntent.putExtra("notification_video", videoAction);
              
              ElementWavePrefs.setPreference(context, "message_id", message_id);
              
              myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
              
              context.startActivity(myIntent);
            
            // --- TEXT ---  
            } else if (textAction != null) {
            	if (mTestMode)
            		Log.d(TAG,"Text isss: " + textAction);
              
              myIntent.putExtra("msg_id", message_id);
              myIntent.putExtra("notification_text", textAction);
              ElementWavePrefs.setPreference(context, "message_id", message_id);
              
              myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
              
              context.startActivity(myIntent);              
                           
            } 

        }
        
        
        // Messages and registration callbacks take the same path to the service named by
        // getGCMIntentServiceClassName.
        if (intent.getAction().equals(MESSAGE_RECEIVE)) {
            String className = getGCMIntentServiceClassName(context);
            GCMBaseIntentService.runIntentInService(context, intent, className);
            // Reports success back to the sender of an ordered broadcast.
            setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
        } 
        if (intent.getAction().equals(REGISTRATION)) {
            String className = getGCMIntentServiceClassName(context);
            GCMBaseIntentService.runIntentInService(context, intent, className);
            setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
        }
    }

    /**
     * Gets the class name of the intent service that will handle GCM messages.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        // The name is fixed whatever the context; a subclass can override this method to target
        // another service.
        return "ie.tordenor.ElementWaveGcmService";
    }
}
