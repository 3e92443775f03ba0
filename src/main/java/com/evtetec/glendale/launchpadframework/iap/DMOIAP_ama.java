package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;

import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_ama;

public class DMOIAP_ama extends DMOIAP
{    
	public DMOIAP_ama(Activity activity){
		super(activity);
	}

	// NOTE: this is one way to feed the Google API key into this class. this allows for construction in an
	//       Activity (rather than the Application class or somewhere like that). Adding the 'configure'
	//       call gives us a way to pass in the key
	@Override
	public void configure(String googleIAPKey){
		super.configure(googleIAPKey);
		
        // The handler is built here, not in the constructor, so purchase calls made before
        // configure log "hasn't been initialized". Building it registers an observer with
        // PurchasingManager.
        mSkuPurchaseHandler=new PurchaseHandler_ama(mActivity,googleIAPKey,this);
	}
}
