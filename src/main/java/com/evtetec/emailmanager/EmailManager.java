package com.evtetec.emailmanager;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

/**
 * 
 * This is the class for Native Android communication with handling Intents and other platform-specific stuff
 * 
 */

public class EmailManager {
	// Activity
	private static Activity mActivity = null;
	
	// Callback
	private static String mCallbackGameObjectName = null;
	
	// Singleton instance
	private static EmailManager mInstance = null;
	
	
	// Get instance of manager
	public static EmailManager GetInstance() {
		// Created on first call and reused afterwards. All fields are static, so every instance
		// shares the same activity and callback name.
		if (mInstance == null) mInstance = new EmailManager();
		return mInstance;
	}
	
	// Init manager with activity class to access method "startActivity"
	public static void Init(Activity activity) {
		mActivity = activity;
	}
	
	// Set callback game object name
	public static void SetCallbackGameObjectName(String gameObjectName) {
		mCallbackGameObjectName = gameObjectName;
	}

	// Send email to specified endpoint; the body is sent as html.
	public void SendEmail(String sendEmail, String emailSubject, String emailBody) {
		
		// Check if manager is initialized
		if (mActivity == null) {
			// Without an activity there is nothing to start the intent from, so the email is
			// dropped after logging.
			Log.e("EmailManager","Init() shoud be called before using email!");
			return;
		}
		
		// Create email address array
		String[] emailAddressArray = new String[1];
		emailAddressArray[0] = sendEmail;
		
		// Prepare Intent for sharing the email
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressArray);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		sendIntent.setType("text/html");
		// Html.fromHtml turns the markup into styled text, so the mail app receives formatting
		// rather than raw tags.
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
		// Lets the target app start in its own task.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(sendIntent);
	}
	
}
