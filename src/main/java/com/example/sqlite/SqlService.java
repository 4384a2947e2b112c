/*
 * Stores article rows in a local SQLite table named info, keyed by an autoincrement _id and
 * grouped by ac_id; the constructor makes sure the table exists, then each add, delete or query
 * call opens the database, runs one statement and closes it again.
 */
package com.example.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltaria.ipoplarec.entity.Article;

import java.util.ArrayList;

public class SqlService {
	SqlHelper sqlHelper;//数据库帮助类
	public SqlService(Context context){
		
		sqlHelper = new SqlHelper(context);//创建数据库
		
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// This runs on every construction, and "if not exists" keeps any rows already saved; every
		// column except _id is text.
		db.execSQL("create table if not exists info(_id integer primary key autoincrement," +
				"ac_id text," +
				"articleId text," +
				"title text," +
				"introduce text," +
				"time text);");//创建表
	}
	//向数据库中新增数据
	public void add(String ac_id,String articleId,String title,String introduce,String time){
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();//用于添加一行数据
		
		cv.put("ac_id", ac_id);
		cv.put("articleId", articleId);
		cv.put("title", title);
		cv.put("introduce", introduce);
		cv.put("time", time);
		
		db.insert("info", null,cv);
		db.close();
		
	}
	//删除数据库中表的id为_id的行
	public void delete(int _id){
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		
		// The int id is turned into its decimal string for the placeholder, so 7 is bound as "7".
		db.delete("info", "_id = ?", new String[]{_id + ""});
		db.close();
	}
	
	//删除指定类的所有数据
	public void deleteAll(String ac_id){
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		
		db.delete("info", "ac_id = ?", new String[]{ac_id});
		db.close();
	}
	
	//删除所有数据
	public void deleteAll(){
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// A null where clause removes every row in info, whatever its ac_id.
		db.delete("info", null, null);
		db.close();
	}
	
	//查询类别为ac_id的所有数据
	public ArrayList<Article> query(String ac_id){
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		ArrayList<Article> list = new ArrayList<Article>();
		
		System.out.println("要取的文章分类ac_id = " + ac_id);
		Cursor cusor = db.query("info", null, "ac_id = ?", new String[]{ac_id}, null, null, null);
		while(cusor.moveToNext()){
			//取出一行文章数据
			String articleId = cusor.getString(cusor.getColumnIndex("articleId"));
			String title = cusor.getString(cusor.getColumnIndex("title"));
			String introduce = cusor.getString(cusor.getColumnIndex("introduce"));
			String time = cusor.getString(cusor.getColumnIndex("time"));
			// The third Article argument is always an empty string here, and an ac_id with no rows
			// yields an empty list.
			list.add(new Article(articleId,title,"",time,introduce));
		}
		cusor.close();
		db.close();//关闭数据库
		
		return list;
	}
}
