/* Stand-in for Login with Amazon's AuthorizationListener: an API answer that can also be cancelled. */
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

public interface AuthorizationListener extends APIListener {
	void onCancel(Bundle cause);
}
