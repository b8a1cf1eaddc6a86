/* Stand-in for the Facebook Android SDK's HttpMethod: the method a stand-in Request echoes. */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
