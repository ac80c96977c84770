package com.bralaro.usb;

/**
 * It specifies a device's product id and vendor id.
 * By implementing equals method, the object can be searched out in the List collection.
 *
 */
class FingerPidVid {
	FingerPidVid(int vendorId, int productId) {
		mVendorId = vendorId;
		mProductId = productId;
	}
	/**
	 * Both ids stay 0 until set.
	 */
	FingerPidVid() {
		mVendorId = 0;
		mProductId = 0;
	}
	public void setVid (int vid) {
		mVendorId = vid;
	}
	public void setPid (int pid) {
		mProductId = pid;
	}
	public int getVid() {
		return mVendorId;
	}
	public int getPid() {
		return mProductId;
	}

	/**
	 * Two objects are equal when vendor and product ids both match, so List.contains and indexOf
	 * find a device by its pair.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal;

		if (this == obj)
			equal = true;
		else if (!(obj instanceof FingerPidVid))
			equal = false;
		else {
			FingerPidVid testObj = (FingerPidVid) obj;

			if (mVendorId != testObj.mVendorId)
				equal = false;
			else if (mProductId != testObj.mProductId)
				equal = false;
			else
				equal = true;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// This always throws, so instances cannot go into hash-based collections.
		throw new UnsupportedOperationException();
	}

	private int mVendorId;
	private int mProductId;
}
