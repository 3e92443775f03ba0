/*
 * DMOIAP variant whose configure, after the base call, installs a PurchaseHandler_goo built from
 * the activity, the key and this object as delegate.
 */
package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;

import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_goo;

public class DMOIAP_goo extends DMOIAP
{    
	public DMOIAP_goo(Activity activity){
		super(activity);
	}

	@Override
	public void configure(String googleIAPKey){
		super.configure(googleIAPKey);
		
        mSkuPurchaseHandler=new PurchaseHandler_goo(mActivity,googleIAPKey,this);
	}
}
