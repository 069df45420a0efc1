/* Stand-in for the Audience Network SDK's Ad: what a listener is told an event is about. */
package com.facebook.ads;

public interface Ad {
}
