/*
 * Shows a Bluetooth device of a given category as a pager with a control page first and the
 * category's HTML specification page second, plus an arrow indicator and a title that follows the
 * page. onActivityCreated loads the category row and builds the page list. It then posts a
 * Runnable that attaches the adapter, restores the last viewed page from
 * AppSetting.selectedDevicePage and installs a listener that keeps that value, the indicator and
 * the title in step. setIndicatorOn switches the indicator arrows between lit and unlit images
 * according to the control page's connection state.
 */
package com.velsaro.btmp.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.bluetooth.BluetoothChatService;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.IconPageIndicator;
import com.velsaro.btmp.myClass.MyApplication;
import com.velsaro.btmp.myClass.MyFragmentPagerAdapter;
import com.velsaro.btmp.myClass.MyViewPager;

import java.util.ArrayList;

public class DeviceFragment extends Fragment {
	/**
	 * Used only to post runPager, once per onActivityCreated.
	 */
	private final Handler handler = new Handler();
	private MyViewPager vp;
	private Runnable runPager; 
	private MyFragmentPagerAdapter adapter;
	private BluetoothDevice device;
	private IconPageIndicator indicator;
	private View v;
	private ArrayList<Fragment> f_list;
	private int deviceCat;
	private boolean isAutoConnect;
	private DeviceControlFragment page1;
	private SampleItem selectedSampleItem;
	
	/**
	 * Packs the category id, remote device address and auto-connect flag into the arguments that
	 * onCreate unpacks.
	 */
	public static DeviceFragment newInstance(int deviceCat,String deviceAddress,boolean isAutoConnect){

		DeviceFragment f = new DeviceFragment();
		Bundle args = new Bundle();
		args.putInt("deviceCat", deviceCat);
        args.putString("device", deviceAddress);
        args.putBoolean("isAutoConnect", isAutoConnect);
        f.setArguments(args);
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Keeps this instance and its loaded fields across configuration changes instead of
        // recreating it.
        setRetainInstance(true);        
		// The three reads share one try, so a failure skips the rest: an address that
		// getRemoteDevice rejects leaves device null and isAutoConnect false. Any exception here
		// is swallowed.
		try{
			deviceCat = getArguments().getInt("deviceCat");
	        device= BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getArguments().getString("device"));
	        isAutoConnect= getArguments().getBoolean("isAutoConnect");
		}catch(Exception e){
		}
    }
    
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.detail, container, false);
		return v;
	}//onCreateView()
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);

        MainActivity act = (MainActivity) getActivity();
        AppSetting.isBehindShowing = act.getSlidingMenu().isBehindShowing();

        // Loaded here, after the view exists, so selectedSampleItem is ready for the title and
        // page list below.
        getDeviceData(deviceCat);
        
        vp = (MyViewPager)v.findViewById(R.id.vp);
        vp.removeAllViews();
        // A limit of 1 keeps the neighbour of the current page alive, which with two pages keeps
        // both the control page and the web page created.
        vp.setOffscreenPageLimit(1);
        
        indicator = (IconPageIndicator) v.findViewById(R.id.indicator);
        
        f_list = new ArrayList<Fragment>();

        TextView deviceTitle = (TextView)v.findViewById(R.id.deviceTitle);
        // Both pages are added only when the category row was found; otherwise the pager gets an
        // empty list. The control page sits at index 0 and the web page at index 1. The control
        // page is created with auto-connect true, whatever isAutoConnect holds.
        if(selectedSampleItem!=null){
        	deviceTitle.setText((Html.fromHtml(selectedSampleItem.titleImagePath)));
        	
        	page1 = DeviceControlFragment.newInstance(deviceCat,device.getAddress(),true);
            f_list.add(page1);
            
        	Fragment page = WebFragment.newInstance(selectedSampleItem.WebPath);
        	f_list.add(page);
        }
        
        adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), f_list);

        
        // 調整viewpage
		runPager = new Runnable() {        
			@Override
			public void run() {
				// If the activity is not visible when this runs, none of the following happens and
				// nothing posts it again, so the pager is left without an adapter.
				if(MyApplication.isActivityVisible()){
					final TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
			        if(selectedSampleItem!=null){
						if(tvTitle !=null && getActivity()!=null){
							tvTitle.setText(getActivity().getResources().getString(R.string.settings));
						}
			        }
			        
					vp.setAdapter(adapter);
			        
			        // The arrows start lit only if the control page already reports
			        // STATE_CONNECTED.
			        setIndicatorOn(page1!=null && page1.getConnectionState()==BluetoothChatService.STATE_CONNECTED);
			        
			        // Page 0 is the pager's default, so only a saved index above 0 needs
			        // restoring. For example, a saved 1 selects the web page, whose class name
			        // gives the tech-spec title.
			        if(AppSetting.selectedDevicePage > 0){
			        	vp.setCurrentItem(AppSetting.selectedDevicePage);
			        	
			        	// 設定標題
			        	String frag_class_name = f_list.get(AppSetting.selectedDevicePage).getClass().getSimpleName();

						if("WebFragment".equals(frag_class_name)){
				        	tvTitle.setText(getResources().getString(R.string.title_tech_spec));
						}else{
				        	tvTitle.setText(getResources().getString(R.string.settings));
						}
						indicator.setCurrentItem(AppSetting.selectedDevicePage);
			        }
			        
			        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageSelected(int position) {
							indicator.setCurrentItem(position);
							// Saved in the shared AppSetting so the next DeviceFragment opens on
							// the same page.
							AppSetting.selectedDevicePage = position;
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
							// 設定標題
				        	String frag_class_name = f_list.get(position).getClass().getSimpleName();

							// position is the leftmost page shown, so while dragging from page 0
							// to page 1 the title stays on settings and switches to the tech-spec
							// title only once page 1 fills the view.
							if("WebFragment".equals(frag_class_name)){
					        	tvTitle.setText(getResources().getString(R.string.title_tech_spec));
							}else{
					        	tvTitle.setText(getResources().getString(R.string.settings));
							}
						}
						
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
				}
			}
		};

		handler.post(runPager);
    }
    
    /**
     * Attaches the indicator to the pager on the first call only, then picks the lit or unlit pair
     * of left and right arrow drawables.
     */
    public void setIndicatorOn(boolean isON){
        if(indicator.getViewPager()==null){
        	indicator.setViewPager(vp);
        }
        if(isON){
        	indicator.setArrow(R.drawable.pager_arrow_left_on, R.drawable.pager_arrow_right_on);
        }else{
        	indicator.setArrow(R.drawable.pager_arrow_left_off, R.drawable.pager_arrow_right_off);
        }
	}
    
	/**
	 * Same query as in DeviceCatFragment: the active category row with this id, first row only,
	 * with the title taken from the HTML-name column and the page path from the web folder column.
	 */
	private void getDeviceData(int deviceCode) {
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), AppSetting.dbname, null, AppSetting.dbversion,null,null,null);

		StringBuffer table = new StringBuffer();
		table.append("DeviceCat a Left Join Image b ");
		table.append("on a.DeviceCat_list_image = b.Image_id");
		
		StringBuffer where = new StringBuffer();
		where.append("a.DeviceCat_state = 1");
		where.append(" AND ");
		where.append("a.DeviceCat_id = ");
		where.append(deviceCode);
		
		String[] column = { "a.DeviceCat_id as _id",
							"a.DeviceCat_type",
							"a.DeviceCat_Web",
							"b.Image_path",
							"a.DeviceCat_html_name"};

		Cursor c = db.select(table.toString(), column, where.toString(), null,
				null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			selectedSampleItem = new SampleItem(deviceCode,c.getString(4),getDeviceWeb(c.getString(2)));
			
		}

		c.close();
		db.close();
	}
	
	/**
	 * Produces folder + "/index" + AppSetting.file_append + ".html" as the web page path.
	 */
	private String getDeviceWeb(String folderName){
		StringBuffer filename = new StringBuffer();
		filename.append(folderName);
		filename.append("/index");
		filename.append(AppSetting.file_append);
		filename.append(".html");
		return filename.toString();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
	public void onDestoryView(){
		super.onDestroyView();
	}//onDestoryView()
	
    private class SampleItem {
        public int itemID;
        public String titleImagePath;
        public String WebPath;
        
        public SampleItem(int itemID,String titleImagePath, String WebPath) {
            this.itemID = itemID;
            this.titleImagePath = titleImagePath;
            this.WebPath = WebPath;
        }
    }
}
