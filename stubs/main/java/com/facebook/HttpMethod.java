// Stand-in for the Facebook SDK's HttpMethod: how a graph request is sent.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
