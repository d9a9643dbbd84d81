/*
 * Reports device registrations and song and video statistics to a remote stats service. One shared
 * instance holds a Context, and setContext must supply it before reportUserAsync or
 * reportSongCollect run, since both read the device ID through it. Each async method starts a new
 * thread that calls its blocking counterpart and only prints any exception. The blocking methods
 * post a request and parse a JSON reply with code and data fields. They throw with data as the
 * message when the code shows failure, or with a fixed network message when the post itself fails.
 */
package com.renralin.util.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

public class StatReporter
{
	private Context context;
	
	private static StatReporter instance;
	public static StatReporter getInstance()
	{
		if(instance==null)
			instance=new StatReporter();
		return instance;
	}
	
	public void setContext(Context context)
	{
		this.context=context;
	}
	
	public void reportUserAsync()
	{
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					reportUser(context);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void reportSongStatAsync(final int sid,final boolean newLis,final boolean collect,final boolean setBack)
	{
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					reportSongStat(sid,newLis,collect,setBack);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void reportVideoStatAsync(final int vid,final String type, final boolean newAud,final boolean setBack)
	{
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					reportVideoStat(vid,type,newAud,setBack);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void reportSongCollectAsync(final int sid)
	{
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					reportSongCollect(sid);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void reportUser(Context context) throws Exception
	{
		TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String ID = TelephonyMgr.getDeviceId();
		// A device with no ID is skipped silently, and no request is sent.
		if(ID==null)
			return;
		String reg = TelephonyMgr.getNetworkCountryIso();
		
		String[] r = new String[1];
		if (AdviceSender.postForm("http://api.guitarapp.example:5000/api/add/user/", "uname=" + ID + "&type=imei&region=" + reg, r))
		{
			JSONObject result = new JSONObject(r[0]);
			int code = result.getInt("code");
			String data = result.getString("data");
			// Registration fails only on a negative code. An already-registered device is
			// accepted, so repeat launches still go on to the stat call, and a positive code other
			// than 200 also passes here.
			if(code<0 && !data.contains("user has existed"))
				throw new Exception(data);
		}
		else
			throw new Exception("请检查网络连接");
		
		// Runs only after registration succeeded; r is reused for this second reply.
		if(AdviceSender.postForm("http://api.guitarapp.example:5000/api/stat/user/", "uname=" + ID, r))
		{
			JSONObject result = new JSONObject(r[0]);
			int code = result.getInt("code");
			String data = result.getString("data");
			// Unlike registration, any code other than 200 counts as failure here.
			if(code!=200)
				throw new Exception(data);
		}
		else
			throw new Exception("请检查网络连接");
	}
	
	public void reportSongStat(int sid,boolean newLis,boolean collect,boolean setBack) throws Exception
	{
		String[] r=new String[1];
		
		JSONObject jo=new JSONObject();
		
		// Each flag is sent as 1 or 0, and set always carries an empty JSON object, {}.
		if(AdviceSender.postForm("http://api.guitarapp.example:5000/api/stat/song/","sid=" + sid + "&newlis=" + (newLis ? 1 : 0) + "&collect=" + (collect ? 1 : 0) + "&setback=" + (setBack? 1 : 0) + "&set=" + jo.toString(),r))
		{
			JSONObject result=new JSONObject(r[0]);
			int code=result.getInt("code");
			String data=result.getString("data");
			if(code!=200)
				throw new Exception(data);
		}
		else
			throw new Exception("请检查网络连接");
	}
	
	public void reportVideoStat(int vid,String type,boolean newAud,boolean setBack) throws Exception
	{
		String[] r=new String[1];
		if(AdviceSender.postForm("http://api.guitarapp.example:5000/api/stat/video/","vid=" + vid +"&type=" + type + "&newaud=" + (newAud ? 1 : 0) + "&setback=" + (setBack ? 1 : 0),r))
		{
			JSONObject result=new JSONObject(r[0]);
			int code=result.getInt("code");
			String data=result.getString("data");
			if(code!=200)
				throw new Exception(data);
		}
		else
			throw new Exception("请检查网络连接");
	}
	
	public void reportSongCollect(int sid) throws Exception
	{
		String[] r=new String[1];
		TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String ID = TelephonyMgr.getDeviceId();
		if(ID==null)
			return;
		// The JSON body is built by concatenation; for sid 7 it reads {"uname":"<device
		// id>","sid":7}.
		if(AdviceSender.postJson("http://api.guitarapp.example:5000/api/stat/song/collect/","{\"uname\":\"" + ID +"\",\"sid\":" + sid + "}",r))
		{
			JSONObject result=new JSONObject(r[0]);
			int code=result.getInt("code");
			String data=result.getString("data");
			if(code!=200)
				throw new Exception(data);
		}
		else
			throw new Exception("请检查网络连接");
	}
}
