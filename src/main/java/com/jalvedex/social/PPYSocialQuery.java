package com.jalvedex.social;

import org.json.JSONObject;

/** A social server query: its JSON payload and the delegate that gets the answer. */
public class PPYSocialQuery {
    protected JSONObject payload;
    protected QueryDelegate queryDelegate;
    private volatile boolean canceled = false;

    public String getPayloadString() {
        return payload != null ? payload.toString() : "{}";
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The delegate, or null once the query was cancelled. */
    public QueryDelegate getQueryDelegate() {
        return canceled ? null : queryDelegate;
    }

    public interface QueryDelegate {
        void onQueryFailed(PPYSocialQuery query, String error);

        void onQueryResponse(PPYSocialQuery query, JSONObject response);
    }
}
