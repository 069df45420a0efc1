/* Stand-in for the Google Mobile Ads SDK's AdRequest: a request for an ad, made by its Builder. It
 * carries nothing, since the stand-in network has no targeting. */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
