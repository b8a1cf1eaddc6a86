/* Stand-in for Amazon GameCircle's request error codes (NONE when a request succeeded). */
package com.amazon.ags.api;

public enum ErrorCode {
	NONE, UNKNOWN_ERROR
}
