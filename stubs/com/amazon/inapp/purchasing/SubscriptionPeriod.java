// Stand-in for Amazon's in-app purchasing SDK (version 1 API): when a subscription runs.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

	private final Date mStartDate;
	private final Date mEndDate;

	SubscriptionPeriod(Date startDate, Date endDate) {
		mStartDate = startDate;
		mEndDate = endDate;
	}

	public Date getStartDate() { return mStartDate; }
	// Null while the subscription runs
	public Date getEndDate() { return mEndDate; }
}
