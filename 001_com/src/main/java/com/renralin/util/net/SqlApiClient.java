/*
 * Sends SQL statements as URL-encoded form posts and returns the raw reply text, with one fixed
 * query per method. The client is a serializable singleton restored from MySql.cache. The two list
 * methods write it back after each call, so their last good replies survive restarts and cover
 * later failures. Other queries are never cached.
 */
package com.renralin.util.net;

import com.renralin.util.StoragePaths;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SqlApiClient implements Serializable
{
	/**
	 * Keeps older cache files readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Being static, it is not part of the serialized form; only the two cached reply strings are.
	 */
	private static SqlApiClient instance;
	private String HotAlbumList;
	private String SongCategory;	
	
	private SqlApiClient(){}
	
    public static SqlApiClient getInstance()
    {
    	// readData gives null for a missing or unreadable cache, which falls through to a fresh
    	// empty client.
    	if(instance==null)
    	{
    		instance=(SqlApiClient)SqlApiClient.readData("MySql.cache");
    		if(instance==null)
    			instance=new SqlApiClient();
    	}
    	return instance;
    }
	
	public String getHotAlbumList() throws UnsupportedEncodingException
	{
		try
		{
			String ret=getData("SELECT * FROM ae_song_list WHERE hot_num!=0 ORDER BY hot_num ASC LIMIT 0,3");
			// A failed post yields null, so the previous reply is kept and returned; with nothing
			// cached, null is returned without throwing.
			if(ret!=null)
				HotAlbumList=ret;
			SqlApiClient.storeData(this,"MySql.cache");
			return HotAlbumList;
		}
		catch(Exception e)
		{
			// An exception escapes only when no earlier reply exists to fall back on.
			if(HotAlbumList==null)
				throw e;
			return HotAlbumList;
		}
	}
	
	public String getSongCategory() throws UnsupportedEncodingException
	{
		try
		{
			String ret=getData("SELECT * FROM ae_song_tags");
			if(ret!=null)
				SongCategory=ret;
			SqlApiClient.storeData(this,"MySql.cache");
			return SongCategory;
		}
		catch(Exception e)
		{
			if(SongCategory==null)
				throw e;
			return SongCategory;
		}
	}
	
	public String getSong(int tag,int begin,int rows) throws UnsupportedEncodingException
	{
		// begin is a row offset, not a page number.
		return getData("SELECT * FROM ae_song WHERE tag="+tag+" ORDER BY hot DESC,id DESC LIMIT "+begin+","+rows);
	}
	
	public String sendAdvice(String fkui,int state,String user,int type,String ps) throws UnsupportedEncodingException
	{
		return getData("INSERT INTO ae_fkui (fkui,state,user,type,ps) VALUES ('"+escapeSql(fkui)+"',"+state+",'"+escapeSql(user)+"',"+type+",'"+escapeSql(ps)+"')");
	}
	
	public String getInitResConfig() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_apk WHERE type=0");
	}
	
	public String getInitRes() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_apk WHERE type=3 ORDER BY id ASC");
	}
	
	public String getUpdateApk() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_apk WHERE type=1 ORDER BY id DESC");
	}
	
	public String getUpdateHex() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_apk WHERE type=2 ORDER BY id DESC");
	}
	
	public String searchSong(String key) throws UnsupportedEncodingException
	{
		String escaped=escapeSql(key);
		// Matches the key anywhere in either name or author, returning at most 30 rows.
		return getData("SELECT * FROM ae_song WHERE (name LIKE'%"+escaped+"%' OR author LIKE'%"+escaped+"%') AND (tag=30 OR tag=31 OR tag=32 OR tag=35) ORDER BY name DESC LIMIT 0,30");
	}
	
	public String getSongAlbumList() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_song_list");
	}
	
	public String getSongFromAlbum(int id) throws UnsupportedEncodingException
	{
		// The id must sit between commas in id_list2: id 5 matches ',3,5,9,' but not '5,9'.
		return getData("SELECT * FROM ae_song WHERE id_list2 LIKE'%,"+ id + ",%' LIMIT 0,30");
	}
	
	public String getSongFromClassify(int tag,int pag) throws UnsupportedEncodingException
	{
		// Pages hold 30 rows: pag 2 gives LIMIT 60,30, the third page.
		return getData("SELECT * FROM ae_song WHERE tag="+tag+" ORDER BY hot DESC,id DESC LIMIT "+pag*30+",30");
	}
	
	public String getSelectedVideos() throws UnsupportedEncodingException
	{
		return getData("SELECT * FROM ae_video ORDER BY created_at DESC LIMIT 0,30");
	}
	
	public String getData(String order) throws UnsupportedEncodingException
	{
		String[] r=new String[1];
		// A true return is read as the reply left in r[0]; false gives null.
		if(AdviceSender.postForm("http://api.guitarapp.example/sql","key="+URLEncoder.encode(order, "UTF-8"),r))
			return r[0];
		else
			return null;
	}
	
	// Escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(String value)
	{
		if(value==null)
			return null;
		// Backslashes are doubled before quotes so the added ones are not touched again; it's
		// becomes it''s. Null stays null, which concatenation writes into the statement as the
		// text null.
		return value.replace("\\","\\\\").replace("'","''");
	}
	
	public static void storeData(Object o,String filename)
    {
    	try
    	{
			// Any failure is swallowed, so callers never learn that the cache was not written.
			FileOutputStream fout = new FileOutputStream(StoragePaths.getDataDir() + "/" + filename);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(o);
			oos.flush();
			oos.close();
			fout.close();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    public static Object readData(String filename)
    {
    	try
    	{
    		FileInputStream fin = new FileInputStream(StoragePaths.getDataDir() + "/" + filename);
    		ObjectInputStream oi = new ObjectInputStream(fin);
    		Object u = oi.readObject();
    		oi.close();
    		fin.close();
    		return u;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
}
