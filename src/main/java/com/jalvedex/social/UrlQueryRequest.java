/*
 * Sends one PPYSocialQuery to the social server's query endpoint, with the payload text as its
 * payload parameter, and reports the JSON reply to the query's delegate. A reply with status 1
 * counts as success; any other or missing status, or a failed request, is reported as a failure.
 */
package com.jalvedex.social;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlQueryRequest extends URLRequest implements URLRequest.RequestDelegate {

    private PPYSocialQuery query;

    /**
     * Set at construction, so the expiry window starts when the request is built, not when it is
     * sent.
     */
    private long startTime;
    public static final int QUERY_EXPIRE_INTERVAL = 45000;

    public UrlQueryRequest(PPYSocialQuery query) {
        startTime = System.currentTimeMillis();
        this.query = query;

        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("payload", query.getPayloadString());
        url = GameUtils.url(GameUtils.compositeUrl("query", params), EngineConfig.SocialServer);
        dispatchable = true;
        setDelegate(this);
    }

    public boolean isExpired() {
        // Expired once the query is canceled or more than 45 seconds after construction.
        return query.isCanceled() || System.currentTimeMillis() - startTime > QUERY_EXPIRE_INTERVAL;
    }

    /**
     * @category URLRequest
     */
    public void requestFailed(URLRequest request, int statusCode) {
        PPYSocialQuery.QueryDelegate qd = query.getQueryDelegate();
        if (qd != null) {
            qd.onQueryFailed(query, null);
        }
    }

    public void requestFinished(URLRequest request) {
        PPYSocialQuery.QueryDelegate qd = query.getQueryDelegate();
        if (qd != null) {
            // With "{}" as the fallback text, a reply without a status field gets the default 0
            // and is reported as failed together with the error field's text.
            JSONObject retJson = LangUtils.parseJsonObject(LangUtils.utf8String(request.getData(), "{}"));
            if (LangUtils.getJsonInt(retJson, "status", 0) == 1) {
                qd.onQueryResponse(query, retJson);
            } else {
                qd.onQueryFailed(query, LangUtils.getJsonString(retJson, "error"));
            }
        }
    }
}
