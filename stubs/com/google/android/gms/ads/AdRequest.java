/*
 * Plain stand-in for Google Mobile Ads' request (no registry here serves that library): it carries
 * nothing, since no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
