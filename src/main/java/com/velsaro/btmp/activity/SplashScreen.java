/*
 * Shows a splash screen while preparing app-wide state: it loads the saved language and launch
 * flags, and sets the resolution flag and landscape icon ratio from the screen width. On the first
 * launch, or when the stored version string differs, it copies the bundled image assets to storage
 * and records each image id and path in the database. Two main-thread Handlers coordinate this:
 * one runs the copy 500 ms after onCreate, and the other waits out the splash length, then
 * re-checks every second until copying is false. It then opens FirstDisclaimerActivity when
 * firstlaunch is 0, or MainActivity otherwise.
 */
package com.velsaro.btmp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.AppSetting.ListAttr;
import com.velsaro.btmp.R;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashScreen extends Activity 
{
	private SharedPreferences settings;
	/**
	 * Read from preferences; 0 sends the user to the disclaimer screen instead of the main screen.
	 */
	private int firstlaunch;
	/**
	 * Holds navigation back while true; CopyAssets sets it to false when it finishes.
	 */
	private boolean copying = false;
	/**
	 * Set when only the version string differs, and passed to getAssetDirectory for the image
	 * folder.
	 */
	private boolean deleteFile = false;
	
	/**
	 * Both handlers are built during construction on the main thread, so their messages, including
	 * the copy, run on that thread.
	 */
	private SSHandler handler = new SSHandler();
	private CopyAssertHandler cahandler = new CopyAssertHandler();
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        //full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);       
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //Get resolution
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
        settings = getSharedPreferences("VelsaRo", MODE_PRIVATE);
        AppSetting.Current_LANGUAGE = settings.getInt("VelsaRo_Lang", AppSetting.getDefaultLocale());
        firstlaunch = settings.getInt("firstlaunch", 0);
                
        if (firstlaunch==0)
		{
			copying = true;
			cahandler.sleep(500);
		}
        else 
        {
        	String VelsaRo_ver = settings.getString("VelsaRo_Ver", "0");
        	// An existing install with a different stored version also copies again, with
        	// deleteFile set.
        	if (!VelsaRo_ver.equals("2.16_R"))
    		{
    			copying = true;
    			deleteFile = true;
    			cahandler.sleep(500);                			
    		}
		}        
        
        // Makes the main screen the first content MainActivity shows.
        AppSetting.displayed_Frag_index = AppSetting.Frag_Main;
        setContentView(R.layout.splash);
        
        int width;
        int height;
        
        Display display = getWindowManager().getDefaultDisplay();
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) 
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } 
        else
        {
        	width = display.getWidth();
        	height = display.getHeight(); 
        }
        
                
        Log.d("Screen Info", "Height:"+height+",Width:"+width +",Density:" +metrics.densityDpi);
        
        // Only exact widths match. For 720 px the ratio is 720/1080*0.9 = 0.6. Any other width
        // uses RF_480 and leaves rowIconRatio_land unchanged.
        switch (width)
        {
        case 480:
        	AppSetting.ResolutionFlag = AppSetting.RF_480;
        	// Unlike the other widths, this case omits the 0.9 factor: 480/1080 = 0.444. For 800
        	// px it is 800/1080*0.9 = 0.667.
        	ListAttr.rowIconRatio_land = width/1080f;
        	
        	break;
        
        case 540:
        	AppSetting.ResolutionFlag = AppSetting.RF_540;
        	ListAttr.rowIconRatio_land = width/1080f*0.9f;
        	
        	break;
        	
        case 720:
        	AppSetting.ResolutionFlag = AppSetting.RF_720;
        	ListAttr.rowIconRatio_land = width/1080f*0.9f;
        	
        	break;
        	
        case 800:
        	AppSetting.ResolutionFlag = AppSetting.RF_800;
        	ListAttr.rowIconRatio_land = width/1080f*0.9f;
        	
        	break;
        	
        default:
        	AppSetting.ResolutionFlag = AppSetting.RF_480;
        	
        	break;
        }       
        
        AppSetting.setTextViewLimit(AppSetting.ResolutionFlag);
        
        // Starts the navigation check after the splash length.
        handler.sleep(AppSetting.SPLASH_DISPLAY_LENGHT);
                        
	}
				
	
	protected void onResume() 
	{
		super.onResume();
		MyApplication.activityResumed();
			
	}

	@Override
	protected void onPause() 
	{				
		super.onPause();
		MyApplication.activityPaused();
		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Drops a pending navigation message so no activity is started after this one is
		// destroyed.
		handler.removeMessages(12);
	}
	
	/**
	 * Each asset under "image" is copied into subdir. Names containing "image_" become an id by
	 * removing that prefix and the .png or .jpg suffix, and the id and absolute path are inserted
	 * into the Image table. For example, "image_12.png" gives id "12".
	 */
	private void CopyAssets() 
	{
	    //Database BTMP
	    String[] itemfield = {"Image_id","Image_path"};
	    String[] itemvalue = new String[4];        
	    MySQLiteOpenHelper db = new MySQLiteOpenHelper(SplashScreen.this,AppSetting.dbname,null,AppSetting.dbversion,null,null,null);
	    
	    File subdir = AppSetting.getAssetDirectory(SplashScreen.this, "image",false,deleteFile);
	    

	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try 
	    {
	        files = assetManager.list("image");
	    } 
	    catch (IOException e) 
	    {
	        // If listing fails, files stays null, and the loop below throws into the catch.
	        Log.e("tag", e.getMessage());
	    }
	    
	    try 
	    {
	    	
	    	for (String filename : files)
	        {
	            InputStream in = null;
	            OutputStream out = null;
	            String filepath = "";
	            in = assetManager.open("image/" + filename);
	            File outfile = new File(subdir, filename);
	            out = new FileOutputStream(outfile);
	            filepath = outfile.getAbsolutePath();
	            copyFile(in, out);
	            
	            if (filename.contains("image_"))
	    	    {
	    	    	String id = filename.replace("image_", "").replace(".png", "").replace(".jpg", "").trim();
		            itemvalue[0]=id;
		            itemvalue[1]=filepath;
		            db.insert("Image", itemfield, itemvalue);
	    	    } 
	            
	            in.close();
	            out.flush();
	            out.close();
	        }
	    	
	    } 
	    catch (Exception e) 
	    {
	        Log.e("tag", e.getMessage());
	    }
	    
	    db.close();
	    
	    settings.edit().putString("VelsaRo_Ver", "2.16_R").commit();
        deleteFile = false;
        copying = false;
	    
	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int read;
	    // Copies in 1024-byte chunks until read returns -1 at end of stream.
	    while ((read = in.read(buffer)) != -1) 
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	private class CopyAssertHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			if (msg.what==10) 
			{
				CopyAssets();				
			}
		}
		
		public void sleep(long delayMillis)
		{
			// Removing a pending message first means repeated calls leave only one copy scheduled.
			this.removeMessages(10);
			sendMessageDelayed(obtainMessage(10), delayMillis);
		}
	}
    
    private class SSHandler extends Handler
    {
    	public void handleMessage(Message msg)
        {
        	// While copying is true, the check is rescheduled every 1000 ms instead of navigating.
        	if (msg.what==12 && !copying) 
            {		    
            	
        		if (firstlaunch==0)
        		{
	            	Intent intent = new Intent(getApplicationContext(), FirstDisclaimerActivity.class);				
	    			startActivity(intent);
	    			finish();
        		}
        		else 
        		{
    	        	Intent intent = new Intent(getApplicationContext(), MainActivity.class);				
	    			startActivity(intent);
	    			finish();
				}		    			    			                	
            }
            else
            {
            	handler.sleep(1000);
            }	    	
        }
        
        public void sleep(long delayMillis)
        {
        	this.removeMessages(12);
        	sendMessageDelayed(obtainMessage(12), delayMillis);
        }
    }
	
}
