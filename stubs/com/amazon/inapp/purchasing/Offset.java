// Stand-in for Amazon's in-app purchasing SDK (version 1 API): where a purchase updates request starts.
package com.amazon.inapp.purchasing;

public class Offset {

	private final String mOffset;

	private Offset(String offset) {
		mOffset = offset;
	}

	public static Offset fromString(String offset) {
		return new Offset(offset);
	}

	@Override
	public String toString() {
		return mOffset;
	}
}
