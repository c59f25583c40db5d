/*
 * Runs the main screen: a sliding side menu that holds a device-list fragment, and a content frame
 * whose fragment is chosen from the static AppSetting fields (displayed_Frag_index,
 * selectedDeviceType, selectedDevice). onResumeFragments inflates the layout, finds btnShowFront
 * and listFrag, and fills the frame; switchContent and switchContentAnim then swap it. Opening the
 * menu starts a device search in listFrag and shows btnShowFront, and closing it stops the search
 * and hides the button; the state is copied into AppSetting.isBehindShowing. Confirming the exit
 * dialog disconnects every connected device, then finishes and exits the process after a delay.
 */
package com.velsaro.btmp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.fragment.AboutUsFragment;
import com.velsaro.btmp.fragment.DeviceCatFragment;
import com.velsaro.btmp.fragment.DeviceFragment;
import com.velsaro.btmp.fragment.DisplayOnlyFragment;
import com.velsaro.btmp.fragment.MyDialogFragment;
import com.velsaro.btmp.fragment.MyProgressDialogFragment;
import com.velsaro.btmp.fragment.SampleListFragment_4;
import com.velsaro.btmp.fragment.SettingFragment;
import com.velsaro.btmp.fragment.WebBrowserFragment;
import com.velsaro.btmp.myClass.ConnectedBTDevice;
import com.velsaro.btmp.myClass.MyApplication;

import java.util.Iterator;

public class MainActivity extends BaseActivity 
{
    /**
     * The fragment last put into content_frame by onResumeFragments or a switch method;
     * getContentFragment reads it.
     */
    private Fragment mContent;
    /**
     * Shown only while the side menu is open; clicking it toggles the menu. It is looked up again
     * on every onResumeFragments because the layout is re-inflated there.
     */
    private Button btnShowFront;
    /**
     * Taken from the menu in onResumeFragments. slideToggle, onKeyUp and both switch methods call
     * it directly, so it must be set before they run.
     */
    private SampleListFragment_4 listFrag = null;
    /**
     * Created on the first showProgressDialog and reused after that, so only one instance is ever
     * shown or dismissed.
     */
    private MyProgressDialogFragment progress_dialog;
    public boolean isHtc = false;   
    /**
     * Set to true when state is saved while a fragment tagged "progress" is attached.
     */
    private boolean mShowDialog = false;
    /**
     * Passed to DeviceFragment.newInstance when the control screen is rebuilt after a
     * configuration change. onResumeFragments passes false instead.
     */
    public boolean isAutoConnect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d("Main", "--onCreate--");

        //full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);       
        //change layout
        setContentView(R.layout.main);        

        // The title is replaced by a custom layout and home-as-up is enabled, so the home icon
        // arrives in onOptionsItemSelected as android.R.id.home and toggles the menu.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setIcon(null);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP);
        ab.setCustomView(R.layout.title);
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
	
	@SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        Log.d("Main", "--onConfigurationChanged--");
        
        // Reapplies the saved language, because the new configuration may carry a different
        // locale.
        AppSetting.setLocalization(this, AppSetting.Current_LANGUAGE);
        
        int width;
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists only from API 13; older devices use the deprecated getWidth.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) 
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } 
        else
        {
        	width = display.getWidth();
        }
        
        SampleListFragment_4 list = (SampleListFragment_4)this.getListFragment();
        
        if(list != null){
        	// Refreshes the menu list so its rows redraw for the new configuration.
        	list.adapterUpdate();   		
    	}
        
        // The offset is a fixed share of the current width. Landscape width 1280 gives
        // (int)(1280*0.75) = 960; portrait width 720 gives (int)86.4 = 86.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	getSlidingMenu().setBehindOffset((int)(width*0.75f));                 	
        } 
        else 
        {
        	getSlidingMenu().setBehindOffset((int)(width*0.12f));           
        }
        
        // Only the device-control screen is rebuilt here. With no selected type or device it falls
        // back to the index layout, and switchContent also closes the menu and stops the search.
        if(AppSetting.displayed_Frag_index == AppSetting.Frag_Device_Control)
        {
        	Fragment frag;
        	if (AppSetting.selectedDeviceType!=-1 && AppSetting.selectedDevice!=null) {    		
        		frag = DeviceFragment.newInstance(AppSetting.selectedDeviceType,AppSetting.selectedDevice,isAutoConnect);
        	}
        	else{
        		frag = DisplayOnlyFragment.newInstance(R.layout.index);
        	}
        	
    		switchContent(frag);
        }      
    }
	 
    @Override
    public void onStart() 
    {
        super.onStart();
        Log.d("Main", "--onStart--");

    }

    @Override
    public void onResume() 
    {
        super.onResume();
        MyApplication.activityResumed();
        Log.d("Main", "--onResume--");
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        MyApplication.activityPaused();
        Log.d("Main", "--onPause--");
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        Log.d("Main", "--onStop--");
    }  
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Records whether a progress dialog fragment was attached at the moment state was saved.
        Fragment pre = getSupportFragmentManager().findFragmentByTag("progress");
        if (pre!=null) {
        	mShowDialog = true;		
		}      
    }             
        
	
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        Log.d("Main", "--onResumeFragments--");
        
        // Runs on every fragment resume, so the language and the inflated layout are set again
        // each time. That is why btnShowFront and listFrag are looked up again below.
        AppSetting.setLocalization(this, AppSetting.Current_LANGUAGE); 
        
    	//change layout
        setContentView(R.layout.main);        
        //detect leftView
        if (getListFragment()!=null) 
        {
        	listFrag = (SampleListFragment_4) getListFragment();        	
        }
             	
       	btnShowFront = (Button)findViewById(R.id.btnShowFront);
       	if (getSlidingMenu().isBehindShowing()){		
    		btnShowFront.setVisibility(View.VISIBLE);
    	}
    	else{
    		btnShowFront.setVisibility(View.GONE);
    	}
        btnShowFront.setOnClickListener(new View.OnClickListener() 
        {       	      	
        	public void onClick(View v) 
        	{
        		slideToggle();  					
        	}       
        	
        });
       	        
        Fragment frag;
        
        // Device screens need a selected type, and the control screen also needs a device;
        // otherwise the index layout is shown. An unknown index shows the index layout and clears
        // the selection.
        switch(AppSetting.displayed_Frag_index)
        {
        
        case AppSetting.Frag_Main:
        	frag = DisplayOnlyFragment.newInstance(R.layout.index);
        	break;
        case AppSetting.Frag_Device_Spec:
        	if (AppSetting.selectedDeviceType!=-1) 
        	{
        		
        		frag = new DeviceCatFragment().newInstance(AppSetting.selectedDeviceType);			
        	}
        	else
        	{
        		frag = DisplayOnlyFragment.newInstance(R.layout.index);
        	}
        	
        	break;
        case AppSetting.Frag_Device_Control:
        	if (AppSetting.selectedDeviceType!=-1 && AppSetting.selectedDevice!=null) 
        	{    		
        		frag = DeviceFragment.newInstance(AppSetting.selectedDeviceType,AppSetting.selectedDevice,false); 
        	}
        	else
        	{
        		frag = DisplayOnlyFragment.newInstance(R.layout.index);
        	}
        	break;
        case AppSetting.Frag_FB:
        	frag = WebBrowserFragment.newInstance("https://www.facebook.com/example.vendor");
        	break;
        case AppSetting.Frag_Twitter:
        	frag = WebBrowserFragment.newInstance("https://twitter.com/examplevendor/");
        	break;
        case AppSetting.Frag_Setting:
        	frag = new SettingFragment();
        	break;
        case AppSetting.Frag_About_Us:        	
            frag = new AboutUsFragment();          	
        	break;
        case AppSetting.Frag_Disclaim:        	
           frag = DisplayOnlyFragment.newInstance(R.layout.disclaimer);
            break;   
            
        default:
        	frag = DisplayOnlyFragment.newInstance(R.layout.index);
        	AppSetting.selectedDeviceType = -1;
        	AppSetting.selectedDevice = null;
        	break;
        }
        
        
        // commitAllowingStateLoss lets the replace go through even if this runs after the state
        // was saved.
        mContent = frag;
        getSupportFragmentManager()
        	.beginTransaction()
        	.replace(R.id.content_frame,frag)       	      	
        	.commitAllowingStateLoss();
       
        // On the main screen the menu is toggled after 500 ms. toggle flips the state, so it opens
        // the menu only if the menu was closed at that moment.
        if(AppSetting.displayed_Frag_index == AppSetting.Frag_Main)
        {
        	//toggle the sliding menu after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() 
            {
  	            public void run() 
  	            {
  	            	slideToggle();            	           	
  	            }
            	}, 500);  
        }
        
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean blnResult = true;

        // The home icon toggles the menu and is reported as handled; every other item goes to the
        // base class.
        switch (item.getItemId()) 
        {
	        case android.R.id.home:   
	        	slideToggle();  
	            break;      
	            
	        default:
	        	blnResult =  super.onOptionsItemSelected(item);
	        	break;
        }
        
        return blnResult;               	
    }
	
	/**
	 * Flips the menu, stores the new state in AppSetting.isBehindShowing, and starts or stops the
	 * device search to match, with btnShowFront mirroring it.
	 */
	private void slideToggle()
	{		
    	this.toggle();
    	AppSetting.isBehindShowing = getSlidingMenu().isBehindShowing();		
		if (getSlidingMenu().isBehindShowing())
		{	
			btnShowFront.setVisibility(View.VISIBLE);
			listFrag.searchForDevices();
		   	
		}
		else
		{
			btnShowFront.setVisibility(View.GONE);
			listFrag.stopSearchDevice();
			
		   	
		}
		
	}
	
    /**
     * Stops the search and hides the button before replacing content_frame. showAbove then closes
     * the menu so the new content is in view.
     */
    public void switchContent(android.support.v4.app.Fragment fragment)
    {
    	btnShowFront.setVisibility(View.GONE);
    	listFrag.stopSearchDevice();
    	
    	AppSetting.isBehindShowing = getSlidingMenu().isBehindShowing();
    	mContent = fragment;   	
    	
    	getSupportFragmentManager()
    		.beginTransaction()
    		.replace(R.id.content_frame, fragment)
    		.commitAllowingStateLoss();
    	
    	getSlidingMenu().showAbove();    	
    }  
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
        // Called for every key; its result decides below whether this method handles Back itself.
        boolean helperOnKeyUp = helperOnKeyUp(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
        	if(!helperOnKeyUp)
        	{  
        	    AppSetting.isBehindShowing = getSlidingMenu().isBehindShowing();
                
        	    // If the helper did not handle Back and the menu is closed, the exit dialog opens
        	    // and false is returned. If the menu is open, the button is shown and the search
        	    // restarts.
        	    if (!AppSetting.isBehindShowing)
        	    {
            		ShowDialog_Exit();
            		return false;
        		}
        	    else if (AppSetting.isBehindShowing)
            	{
            		btnShowFront.setVisibility(View.VISIBLE);
                	listFrag.searchForDevices();    		
            	}
            	else
        		{
        			btnShowFront.setVisibility(View.GONE);
        	    	listFrag.stopSearchDevice();
        		}
        	}
        	else
        	{
        		// The helper closed the menu: the front button and the search go with it.
        		AppSetting.isBehindShowing = getSlidingMenu().isBehindShowing();
        		btnShowFront.setVisibility(View.GONE);
        		listFrag.stopSearchDevice();
        	}
        	
            // Back is always reported as handled here except in the exit-dialog case; other keys
            // return false.
            return true;
        }

        return false;
    }
    
    /**
     * Cancel uses a null listener, so it only closes the dialog. Confirm dismisses it, shows the
     * progress dialog and starts the shutdown.
     */
    public void ShowDialog_Exit()
    {

		//AlertDialog
		String title = getResources().getString(R.string.app_name);
		String msg = getResources().getString(R.string.confirm_exit);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(getResources().getString(R.string.confirm),
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				//show progress dialog
				showProgressDialog();				
				
				//release all the connected devices
				try 
				{
					// Each connected device is disconnected and the map is cleared. Any exception
					// is swallowed, so the exit below still runs.
					if (AppSetting.ConnectedDeviceList!=null && AppSetting.ConnectedDeviceList.size()>0) 
					{
						Iterator<ConnectedBTDevice> iterator = AppSetting.ConnectedDeviceList.values().iterator();
						
						while (iterator.hasNext()) 
						{		    			
							ConnectedBTDevice BTDevice = iterator.next();
							BTDevice.DisconnectDevice();		    						    					    			
						}
						
						AppSetting.ConnectedDeviceList.clear();		    				    			
		    		}
				} 
				catch (Exception e) {}
				
				//destroy activity
				Handler h = new Handler();
				// After 1500 ms on the main thread it requests GC, hides the progress dialog,
				// finishes the activity and ends the process.
				h.postDelayed(new Runnable() 
				{			
		            @Override
		            public void run() 
		            {		            	
		            	System.gc();
		            	
		            	//dismiss dialog
		            	dismissProgressDialog();
		            				            	
		            	finish();
						System.exit(0);
		            }
		        }, 1500); 
			}
		}); 
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.create().show();
    }
    
	/**
	 * Does nothing unless MyApplication reports the activity as visible. It removes any fragment
	 * already tagged "progress" before showing the shared instance, and skips show when that
	 * instance is already resumed.
	 */
	private void showProgressDialog() 
    {
    	if (MyApplication.isActivityVisible()) 
    	{	
    		android.support.v4.app.Fragment pre = getSupportFragmentManager().findFragmentByTag("progress");
        	if (pre!=null) 
        	{
        		getSupportFragmentManager().beginTransaction().remove(pre).commit();
    		}  
        	
        	if (progress_dialog==null) 
        	{
        		progress_dialog = new MyProgressDialogFragment().newInstance(false);   			
    		}
        	
        	if (!progress_dialog.isResumed()) 
        	{
        		progress_dialog.show(getSupportFragmentManager(),"progress");     			
    		}
    	}  	
    }
    
    /**
     * Dismisses only a resumed instance while visible; allowing state loss lets this succeed after
     * onSaveInstanceState.
     */
    private void dismissProgressDialog() 
    {
    	if (MyApplication.isActivityVisible() && progress_dialog!=null && progress_dialog.isResumed()) 
    	{
    		progress_dialog.dismissAllowingStateLoss();
		}
	}
    
    /**
     * Same as switchContent, but with slide-in and slide-out animations, and without showAbove, so
     * the menu is left where it is.
     */
    public void switchContentAnim(android.support.v4.app.Fragment fragment)
    {
    	btnShowFront.setVisibility(View.GONE);
    	listFrag.stopSearchDevice();
    	
    	AppSetting.isBehindShowing = getSlidingMenu().isBehindShowing();
    	mContent = fragment;   	
    	
    	getSupportFragmentManager()
    		.beginTransaction()
    		.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
    		.replace(R.id.content_frame, fragment)
    		.commitAllowingStateLoss();
    } 
    
    
    public void showWarningDialog(int title, int msg)
    {
    		// A previous dialog tagged "Warning" is removed first, so a new call replaces it
    		// instead of stacking a second one.
    		android.support.v4.app.Fragment temp = getSupportFragmentManager().findFragmentByTag("Warning");
    		if (temp!=null) 
    		{
    			getSupportFragmentManager().beginTransaction().remove(temp).commit();
			}
             
    		MyDialogFragment dialog = MyDialogFragment.newInstance(title,msg);
    		dialog.show(getSupportFragmentManager(), "Warning");
    }
    
    /**
     * Returns the content only when its exact class is DeviceFragment. Subclasses are not matched.
     * mContent must have been set by a switch call or onResumeFragments first.
     */
    public android.support.v4.app.Fragment getContentFragment(){
    	
    	android.support.v4.app.Fragment F;
    	
    	if (mContent.getClass().equals(DeviceFragment.class)) {
    		F = mContent;    		
		}
		else {
			F = null;
		}  	
    	
    	return F;
    }
		
}
