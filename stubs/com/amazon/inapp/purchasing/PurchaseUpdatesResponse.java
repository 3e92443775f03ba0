// Stand-in for Amazon's in-app purchasing SDK (version 1 API): the answer to a purchase updates request.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Returns the user, status, receipts, revoked SKUs, next offset and more-pages flag it was built
 * with, unchanged.
 */
public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mIsMore;

	PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
			Set<String> revokedSkus, Offset offset, boolean isMore) {
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getUserId() { return mUserId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Set<String> getRevokedSkus() { return mRevokedSkus; }
	public Offset getOffset() { return mOffset; }
	public boolean isMore() { return mIsMore; }
}
