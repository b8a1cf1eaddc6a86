/*
 * A PPYSocialQuery holding its payload and delegate, plus public id, param and func slots for
 * callers.
 */
package com.jalvedex.social;

import com.jalvedex.game.ObjNative;

import org.json.JSONObject;

public class GameSocialQuery extends PPYSocialQuery{
	public int id;
	public Object param;
	public ObjNative func;
	public GameSocialQuery(JSONObject payload,QueryDelegate delegate){
		this.payload = payload;
		this.queryDelegate = delegate;
	}
}
