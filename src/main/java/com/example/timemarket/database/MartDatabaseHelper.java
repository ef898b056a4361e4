/*
 * Maps Product and MyUser objects to rows of the local PRODUCT and USER tables and back. Before a
 * product row is written, any non-zero seller or chosen-user id that is not yet in USER is stored
 * first, so later reads can resolve it. Reads fill MyApp's select template, rebuild objects by
 * column position, and turn stored user ids back into MyUser objects through getUserById. Rows
 * whose userid is 0 form the sell list and all other rows the auction list. Each read closes its
 * cursor and calls dbHelper.close() in a finally block.
 */
package com.example.timemarket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * 数据操作类
 * 
 */
public class MartDatabaseHelper {
	
	/**
	 * Shared by every method here; the read methods call its close() after each query, including
	 * the nested getUserById calls.
	 */
	private DBHelper dbHelper = null;

    public MartDatabaseHelper(Context context) {
       dbHelper = new DBHelper(context);
    }
    
	   /**
	    * 
	    * 插入商品数据
	    * 
	    * @param p
	    * 
	    * @see #updateAddProduct(List)
	    */
	   public void insertProduct(Product p){
	    	ContentValues values = new ContentValues();
	    	values.put("productid", p.getProudctId());
	    	values.put("starttime", p.getStartTime());
	    	values.put("endtime", p.getEndTime());
	    	
	    	MyUser user = p.getUser();
	    	int userid = 0;
	    	if(user!=null){
	    		userid = user.getUserId();
	    	}
	    	// A missing user is stored as id 0 and no USER row is written; an id already in USER
	    	// is only referenced, not refreshed.
	    	if(userid!=0&&!judgeUserExistById(userid)){
	    		updateAddUser(user);
	    	}
	    	values.put("userid", userid);
	    	
	    	MyUser choosen = p.getChoosen();
	    	int choosenid = 0;
	    	if(choosen!=null){
	    		choosenid = choosen.getUserId();
	    	}
	    	if(choosenid!=0&&!judgeUserExistById(choosenid)){
	    		Log.v("choosenid", choosenid+","+choosen.getNickName());
	    		updateAddUser(choosen);
	    	}
	    	values.put("choosen", choosenid);
	    	values.put("buyercount", p.getBuyer_count());
	    	values.put("status", p.getStatus());
	    	values.put("mystatus", p.getMystatus());
	    	dbHelper.insert("PRODUCT", values);
	   }
	   
	   /**
	    * Upserts by userid: an existing row is updated in place, otherwise a new row is inserted.
	    */
	   public void updateAddUser(MyUser user){
		   ContentValues values = new ContentValues();
		   values.put("userid", user.getUserId());
		   values.put("nickname", user.getNickName());
		   values.put("avatar", user.getAvatar());
		   if(judgeUserExistById(user.getUserId())){
			   dbHelper.update("USER", values, "userid=?", new String[]{String.valueOf(user.getUserId())});
		   }
		   else{
			   dbHelper.insert("USER", values);
		   }
	   }
	   
	   public void deleteProduct(int productid){
		   dbHelper.delete("PRODUCT", "productid=?", new String[]{String.valueOf(productid)});
	   }

	   /**
	    * 
	    * 更新或插入商品数据
	    * 
	    * @param proList
	    * 
	    * @see #insertProduct(Product)
	    */
	   public void updateAddProduct(List<Product> proList) {
		   for (int i = 0; i < proList.size(); i++) {
			Product pro =proList.get(i);
			int productid = pro.getProudctId();
			// For a product already stored, only choosen, buyercount and status are refreshed;
			// starttime, endtime, userid and mystatus keep their stored values. An empty list
			// changes nothing.
			if(judgeProExistById(productid)){
		    	ContentValues values = new ContentValues();
		    	
		    	MyUser choosen = pro.getChoosen();
		    	int choosenid = 0;
		    	if(choosen!=null){
		    		choosenid = choosen.getUserId();
		    	}
		    	if(choosenid!=0&&!judgeUserExistById(choosenid)){
		    		updateAddUser(choosen);
		    	}
		    	values.put("choosen", choosenid);
		    	values.put("buyercount", pro.getBuyer_count());
		    	values.put("status", pro.getStatus());
		    	dbHelper.update("PRODUCT", values, "productid=?", 
		    			new String[]{String.valueOf(pro.getProudctId())});
			}
			else{
				insertProduct(pro);
			}
		}
	   }
	   
	   public Product getProductById(int productid) {
			String sql = MyApp.DB.TABLES.PRODUCT.SQL.SELECT;
			// The where clause is concatenated into a String first, so MessageFormat inserts it as
			// text. For productid 1234 the query is select * from PRODUCT where productid=1234,
			// with no digit grouping.
			sql = MessageFormat.format(sql,
					MyApp.DB.TABLES.PRODUCT.FIELDS.PRODUCTID+ "="
							+ productid);
			Cursor cursor = null;
			Product pro = null;
			try {
				cursor = dbHelper.rawQuery(sql);
				if (cursor.moveToNext()) {
					pro = new Product();
					// Column 0 is the autoincrement Id, so the fields are read from indexes 1 to 8
					// in the order of PRODUCT's CREATE statement.
					pro.setProudctId(cursor.getInt(1));
					pro.setStartTime(cursor.getLong(2));
					pro.setEndTime(cursor.getLong(3));
					int userid = cursor.getInt(4);
					// Both ids are resolved even when they are 0, so user and choosen are always
					// non-null here, unlike the list methods, which leave choosen unset for 0.
					MyUser user = getUserById(userid);
					pro.setUser(user);
					int choosenid = cursor.getInt(5);
					MyUser choosen = getUserById(choosenid);
					pro.setChoosen(choosen);
					pro.setBuyer_count(cursor.getInt(6));
					pro.setStatus(cursor.getInt(7));
					pro.setMystatus(cursor.getInt(8));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.close();
			}
			return pro;
		}
	   
	   public MyUser getUserById(int userid) {
			String sql = MyApp.DB.TABLES.USER.SQL.SELECT;
			sql = MessageFormat.format(sql,
					MyApp.DB.TABLES.USER.FIELDS.USERID+ "="
							+ userid);
			Cursor cursor = null;
			MyUser user;
			try {
				cursor = dbHelper.rawQuery(sql);
				// A MyUser is returned even when no row matches; its fields then keep MyUser's
				// defaults.
				user = new MyUser();
				if (cursor.moveToNext()) {
					user.setUserId(cursor.getInt(1));
					user.setNickName(cursor.getString(2));
					user.setAvatar(cursor.getString(3));
				}
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return user;
		}
	   
	   public List<Product> getSellList() {
			String sql = MyApp.DB.TABLES.PRODUCT.SQL.SELECT;
			// Userid 0 is what insertProduct stores when a product has no user, so this returns
			// exactly those rows; getAuctionList takes the complement.
			sql = MessageFormat.format(sql,
					MyApp.DB.TABLES.PRODUCT.FIELDS.USERID+ "="
							+ 0);
			Cursor cursor = null;
			try {
				cursor = dbHelper.rawQuery(sql);
				List<Product> products = new ArrayList<Product>();
				while (cursor.moveToNext()) {
					Product p = new Product();
					p.setProudctId(cursor.getInt(1));
					p.setStartTime(cursor.getLong(2));
					p.setEndTime(cursor.getLong(3));
					// The seller column is not read here, since it is 0 for every row this query
					// returns.
					int choosenid = cursor.getInt(5);
					if(choosenid!=0){
						MyUser choosen = getUserById(choosenid);
						p.setChoosen(choosen);
					}
					p.setBuyer_count(cursor.getInt(6));
					p.setStatus(cursor.getInt(7));
					p.setMystatus(cursor.getInt(8));
					products.add(p);
				}	
				return products;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.close();
			}
		}
	   
	   public List<Product> getAuctionList() {
			String sql = MyApp.DB.TABLES.PRODUCT.SQL.SELECT;
			sql = MessageFormat.format(sql,
					MyApp.DB.TABLES.PRODUCT.FIELDS.USERID+ "!="
							+ 0);
			Cursor cursor = null;
			try {
				cursor = dbHelper.rawQuery(sql);
				List<Product> products = new ArrayList<Product>();
				while (cursor.moveToNext()) {
					Product p = new Product();
					p.setProudctId(cursor.getInt(1));
					p.setStartTime(cursor.getLong(2));
					p.setEndTime(cursor.getLong(3));
					MyUser user = getUserById(cursor.getInt(4));
					p.setUser(user);
					int choosenid = cursor.getInt(5);
					if(choosenid!=0){
						MyUser choosen = getUserById(choosenid);
						p.setChoosen(choosen);
					}
					p.setBuyer_count(cursor.getInt(6));
					p.setStatus(cursor.getInt(7));
					p.setMystatus(cursor.getInt(8));
					products.add(p);
				}	
				return products;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.close();
			}
		}

       /**
        * Returns true as soon as one matching row exists; the return inside try still runs the
        * finally block, so the cursor is closed either way.
        */
       public boolean judgeProExistById(long productid) {
			String sql = MyApp.DB.TABLES.PRODUCT.SQL.SELECT;
			sql = MessageFormat.format(sql,
					MyApp.DB.TABLES.PRODUCT.FIELDS.PRODUCTID+ "="
							+ productid);
			Cursor cursor = null;
			try {
				cursor = dbHelper.rawQuery(sql);
				if (cursor.moveToNext()) {
					return true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.close();
			}
			return false;
		}
       
       public boolean judgeUserExistById(int userid) {
 			String sql = MyApp.DB.TABLES.USER.SQL.SELECT;
 			sql = MessageFormat.format(sql,
 					MyApp.DB.TABLES.USER.FIELDS.USERID+ "="
 							+ userid);
 			Cursor cursor = null;
 			try {
 				cursor = dbHelper.rawQuery(sql);
 				if (cursor.moveToNext()) {
 					return true;
 				}
 			} finally {
 				if (cursor != null) {
 					cursor.close();
 				}
 				dbHelper.close();
 			}
 			return false;
 		}
	   
	   /**
	    * 
	    * 删除过期产品
	    * 
	    */
	   public void deletePastProducts(){
		   // Milliseconds since the epoch, so endtime must be stored in the same unit for the
		   // comparison to hold. A product whose endtime equals now is kept.
		   long now = new Date().getTime();
		   dbHelper.delete("PRODUCT", "endtime<?", new String[]{String.valueOf(now)});
	   }
	
}
