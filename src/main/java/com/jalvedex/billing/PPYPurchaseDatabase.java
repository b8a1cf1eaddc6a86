/*
 * Keeps a per-user SQLite file of purchase records that are waiting for server verification. The
 * file name comes from the user ID and an MD5 of a fixed name, and it holds one table keyed by
 * request ID. The billing code inserts a record before sending it, deletes it by request ID once
 * the server answers, and reads all rows back with getAmazonFromDB to resend them. Most methods
 * use _db directly, so they need the constructor to have opened it.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYPurchaseDatabase {
	private static final String DATABASE_NAME = "papaya_inapppurchase_server_verify";
	private static final int DATABASE_VERSION = 1;
	SQLiteDatabase _db;
	private int userid;
	
	final static String PURCHASE_HISTORY_TABLE_NAME = "papaya_inapppurchase_history";
	final static String HISTORY_PurchaseToken_COL = "token";
	final static String HISTORY_SKU_COL = "sku";
	final static String HISTORY_APPID_COL = "appid";
	final static String HISTORY_AMZ_APPID_COL = "amz_appid";
	final static String HISTORY_AMZ_USERID_COL = "amz_userid";
	final static String HISTORY_requestID_COL = "requestid";
	final static String HISTORY_userID_COL = "userid";
	final static String HISTORY_ITEMTYPE_COL = "itemType";
	
	/**
	 * Needs PPYBillingManager.initialize to have run so _ctx is set; the table is created on open
	 * when it is missing.
	 */
	protected PPYPurchaseDatabase(int _userid){
		this.userid = _userid;
		_db = PPYBillingManager._ctx.getApplicationContext().openOrCreateDatabase(
				getDBname(), Context.MODE_PRIVATE, null);
		createInitialTables();
	}
	
	private String getDBname(){
		String md5  = IOUtils.md5(DATABASE_NAME);
		// For userid 42 this gives "inappbilling.42.<md5 of DATABASE_NAME>.db", so each user gets
		// a separate file.
		String fn =LangUtils.format("inappbilling.%d.%s.db", userid,md5);
		return fn;
	}
	
	void createInitialTables() {
		// Column order is requestid, userid, token, sku, appid, amz_userid, itemType;
		// insertPurchase binds by position and getAmazonFromDB reads by index, so all three must
		// keep this order. Because of "if not exists", a table that already exists keeps its old
		// schema.
		createTable(LangUtils.format(
				"create table if not exists %s (%s string, %s integer,%s string,%s string,%s string,%s string, %s string, primary key(%s))",
				PURCHASE_HISTORY_TABLE_NAME,HISTORY_requestID_COL, HISTORY_userID_COL,HISTORY_PurchaseToken_COL, HISTORY_SKU_COL,HISTORY_APPID_COL, HISTORY_AMZ_USERID_COL,HISTORY_ITEMTYPE_COL, HISTORY_requestID_COL));
	}
	
	/**
	 * Returns false when the database is not open or the statement throws.
	 */
	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (_db != null) {
			try {
				_db.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
			}
		}
		return ret;
	}
	
	
	public void insertPurchase(AmazonIAPData amazonIAPData){
		if (_db != null) {
			try {
				// The token is masked in this log line, while the real value is bound below.
				Log.d("amazon",LangUtils.format("insert into table values(%s,%s,%s,%s,%s,%s,%s)",amazonIAPData.getRequestID(),userid,"***",amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()));
				Log.d("amazon","Is table Exist:" + isTableExist(PURCHASE_HISTORY_TABLE_NAME));
				String sql = LangUtils.format("insert into %s values(?,?,?,?,?,?,?)", PURCHASE_HISTORY_TABLE_NAME);
				// A request ID that is already present breaks the primary key; the exception is
				// caught and logged, and the existing row stays.
				_db.execSQL(sql, new Object[] { amazonIAPData.getRequestID(),userid,amazonIAPData.getToken(),amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()});
			} catch (Exception e) {
				LogUtils.e("Failed to save. %s", e);
			}
		}
	}
	
	public void deletePurchase(String requestId){
		// Deleting an ID that has no row changes nothing.
		_db.execSQL("delete from "+PURCHASE_HISTORY_TABLE_NAME + " where "
				+ HISTORY_requestID_COL +" = ?", new Object[] { requestId });
		Log.d("Amazon-IAP","delete from "+PURCHASE_HISTORY_TABLE_NAME + " where "
				+ HISTORY_requestID_COL +" = '"+requestId+"'");
	}
	
	/**
	 * Returns false for a null name or any query error; the name is trimmed before the lookup.
	 */
	public boolean isTableExist(String tabName){  
        boolean result = false;  
        if(tabName == null){  
            return result;  
        }
        try {  
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";   
            Cursor cursor = _db.rawQuery(sql,new String[] { tabName.trim() });  
            if(cursor.moveToNext()){  
                int count = cursor.getInt(0);  
                if(count>0){  
                    result = true;  
                }  
            }  
              
        } catch (Exception e) {  
              
        }  
        return result;        
    }
	public AmazonIAPData[] getAmazonFromDB(){
		AmazonIAPData[] amz_Data = null;
		Cursor cursor = _db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME,null);
		if(cursor!=null){
			// The array is sized from the row count, so an empty table gives an empty array rather
			// than null.
			amz_Data = new AmazonIAPData[cursor.getCount()];
			int i = 0;
			while(cursor.moveToNext()){
				amz_Data[i] = new AmazonIAPData();
				amz_Data[i].setRequestID(cursor.getString(0));
				// userid is parsed from its string form; a non-numeric value throws
				// NumberFormatException.
				amz_Data[i].setUserID(Integer.parseInt((cursor.getString(1))));
				amz_Data[i].setToken(cursor.getString(2));
				amz_Data[i].setSKU(cursor.getString(3));
				amz_Data[i].setAppid(cursor.getString(4));
				amz_Data[i].setAmz_userID(cursor.getString(5));
				// The stored itemType column is not read; every record comes back as consumable.
				amz_Data[i].setItemType(Item.ItemType.CONSUMABLE);
				i++;
			}
		}
		return amz_Data;
	}
	public void close(){
		if (_db!=null){
			_db.close();
		}
	}
	// 验证是不是当前的用户作游戏充值操作的。
	public boolean isCurrentUser(int userID){
		// Only the first row is checked; an empty table gives false.
		Boolean bool = false;
		Cursor cursor = _db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME,null);
		if(cursor != null && cursor.moveToFirst()){
			if(Integer.parseInt(cursor.getString(1)) == (userID)){
				bool = true;//是当前用户。
			}else{
				bool = false;
			}
		}
		return bool;
	}
}
