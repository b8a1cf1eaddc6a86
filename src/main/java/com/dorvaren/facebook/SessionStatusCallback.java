/*
 * Routes Facebook session changes into the login flow: an open session with no error goes on to
 * fetch the user's info.
 */
package com.dorvaren.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

public class SessionStatusCallback implements Session.StatusCallback {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (exception == null && session.isOpened()) {
            Facebook.fetchUserInfo();
        } else if (exception != null || session.isClosed()) {
            // An error, or a closed session, ends the login with code 0. Any other state with no
            // error, such as one still opening, is ignored.
            Facebook.loginResponse(0, exception != null ? String.valueOf(exception.getMessage()) : state.name());
        }
    }
}
