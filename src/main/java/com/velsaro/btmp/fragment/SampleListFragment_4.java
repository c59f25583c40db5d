/*
 * Builds the side menu as an expandable list: device categories read from the local database form
 * groups, and Bluetooth devices whose name equals a category name become that group's children,
 * followed by fixed store, social and settings entries split by separator rows. Paired devices are
 * added when the list is filled. Devices found by discovery, which runs between onResume and
 * onPause through BluetoothReceiver, are pushed to the front of their group. Clicks highlight the
 * row, record the selection in static AppSetting fields and ask MainActivity to show a matching
 * fragment.
 */
package com.velsaro.btmp.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.AppSetting.ListAttr;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.MyApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SampleListFragment_4 extends ExpandableListFragment {

	/**
	 * Group ids for the fixed entries; the group click switch matches them before its default
	 * case, which treats any other id as a database category, while separators carry -1.
	 */
	private static final int		LIST_SETTINGS = 1000;
	private static final int		LIST_STORE = 1001;
	private static final int 		LIST_TWITTER = 1002;
	private static final int 		LIST_FACEBOOK = 1003;
	
	/**
	 * Request code sent with the enable-Bluetooth intent; onActivityResult does nothing with it
	 * beyond the superclass call.
	 */
	private static final int 		REQUEST_ENABLE_BT = 1;
	
	private BluetoothAdapter		bluetoothAdapter = null;
	private BluetoothReceiver		bluetoothReceiver = new BluetoothReceiver();
	/**
	 * Background resource per group position, filled lazily by getGroupView and read back by child
	 * rows and by the click handlers to undo a previous highlight.
	 */
	private TreeMap<Integer, Integer> mColorSet = new TreeMap<Integer, Integer>();
	   /**
	    * Second guard beside the static AppSetting.AskedForBT; cleared when the enable prompt is
	    * launched.
	    */
	   private boolean askForBTOpen =true;
	 private float groupIconRatio = 1.0f;
	   /**
	    * Field initialisers run in order, so this starts at 0.7; fillData overwrites both ratios
	    * from ListAttr according to orientation.
	    */
	   private float childIconRatio = groupIconRatio*0.7f;
	
	/**
	 * Row state kept as a view tag: the background layout, the button showing icon and text, and
	 * the group's icon resource that setIconOn and setIconOff map to the lit or plain variant.
	 */
	private class ViewHolder {
		private RelativeLayout rl;
		private Button btn;
		private int id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{ 
		// Kept in v and returned; fillData reaches the list through getExpandableListView.
		v = inflater.inflate(R.layout.list_2, null);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity re-creation, so fields such as askForBTOpen and mColorSet
		// persist, while onActivityCreated still rebuilds the list for the new activity.
		setRetainInstance(true);
	}
	
	private View v;
	/**
	 * Swaps a button's icon for the lit variant: the plain and lit id of a family both map to the
	 * lit drawable scaled by childIconRatio, e.g. icon_ratm or icon_ratm_on both give
	 * icon_ratm_on. An unmatched id leaves icon null and the button untouched.
	 */
	public void setIconOn(int condition,Button btn) {
		Drawable icon = null;
		switch(condition){
		case R.drawable.icon_freq9:
		case R.drawable.icon_freq9_on:
			icon = resizeRes(R.drawable.icon_freq9_on,childIconRatio);
			break;
		case R.drawable.icon_freqm:
		case R.drawable.icon_freqm_on:
			icon = resizeRes(R.drawable.icon_freqm_on,childIconRatio);
			break;
		case R.drawable.icon_mous9:
		case R.drawable.icon_mous9_on:
			icon = resizeRes(R.drawable.icon_mous9_on,childIconRatio);
			break;
		case R.drawable.icon_fsge:
		case R.drawable.icon_fsge_on:
			icon = resizeRes(R.drawable.icon_fsge_on,childIconRatio);
			break;
		case R.drawable.icon_ctrlr:
		case R.drawable.icon_ctrlr_on:
			icon = resizeRes(R.drawable.icon_ctrlr_on,childIconRatio);
			break;
		case R.drawable.icon_ratm:
		case R.drawable.icon_ratm_on:
			icon = resizeRes(R.drawable.icon_ratm_on,childIconRatio);
			break;
		case R.drawable.icon_fpge:
		case R.drawable.icon_fpge_on:
			icon = resizeRes(R.drawable.icon_fpge_on,childIconRatio);
			break;
		
		}
		if(icon!=null)
		{
			icon.setBounds(10,10,10,10);
			btn.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
		}

	}
	/**
	 * Inverse of setIconOn, mapping either variant to the plain drawable; unlike setIconOn it has
	 * a default, so an unknown id falls back to the icon_freqm image.
	 */
	public void setIconOff(int condition,Button btn) {
		Drawable icon=null;

		switch(condition){
		case R.drawable.icon_freq9:
		case R.drawable.icon_freq9_on:
			icon = resizeRes(R.drawable.icon_freq9,childIconRatio);
			break;
		case R.drawable.icon_freqm:
		case R.drawable.icon_freqm_on:
			icon = resizeRes(R.drawable.icon_freqm,childIconRatio);
			break;
		case R.drawable.icon_mous9:
		case R.drawable.icon_mous9_on:
			icon = resizeRes(R.drawable.icon_mous9,childIconRatio);
			break;
		case R.drawable.icon_fsge:
		case R.drawable.icon_fsge_on:
			icon = resizeRes(R.drawable.icon_fsge,childIconRatio);
			break;
		case R.drawable.icon_ctrlr:
		case R.drawable.icon_ctrlr_on:
			icon = resizeRes(R.drawable.icon_ctrlr,childIconRatio);
			break;
		case R.drawable.icon_ratm:
		case R.drawable.icon_ratm_on:
			icon = resizeRes(R.drawable.icon_ratm,childIconRatio);
			break;
		case R.drawable.icon_fpge:
		case R.drawable.icon_fpge_on:
			icon = resizeRes(R.drawable.icon_fpge,childIconRatio);
			break;
		default:
			icon = resizeRes(R.drawable.icon_freqm,childIconRatio);
			break;
		}
		if(icon!=null)
		{
			icon.setBounds(10,10,10,10);
			btn.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
		}

	}

	/**
	 * Lights or dims the highlighted row when the last selection was a device child (whatClicked
	 * 2); preHolder.id carries the group icon id the two mappings expect.
	 */
	public void setPreHolderOn(boolean isOn){
		if (preHolder != null && AppSetting.whatClicked == 2)
		{
			if(isOn)
				setIconOn(preHolder.id, preHolder.btn);
			else
				setIconOff(preHolder.id, preHolder.btn);
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
	}

	/**
	 * Restarts discovery and subscribes the one receiver to both found-device and
	 * discovery-finished broadcasts; nothing happens when there is no adapter or Bluetooth is off.
	 */
	public void searchForDevices() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			// An ongoing scan is cancelled first so startDiscovery begins a fresh inquiry.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
			IntentFilter myPairingRequestFilter = 
					new IntentFilter(BluetoothDevice.ACTION_FOUND);
			myPairingRequestFilter.setPriority(100);
			getActivity().registerReceiver(bluetoothReceiver,myPairingRequestFilter);
			IntentFilter myPairingRequestFilterFinish = 
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			myPairingRequestFilterFinish.setPriority(101);
			getActivity().registerReceiver(bluetoothReceiver,myPairingRequestFilterFinish);
		}
	}
	
	/**
	 * Undoes searchForDevices. Any exception is discarded, which covers a null adapter and
	 * unregistering a receiver that is not registered, as when Bluetooth was off at onResume.
	 */
	public void stopSearchDevice() {
		Log.d("BTDevice", "----StopSearch----");
		try {
			bluetoothAdapter.cancelDiscovery();
			getActivity().unregisterReceiver(bluetoothReceiver);
			PackageManager pm = getActivity().getPackageManager();
			ComponentName componentName = new ComponentName(getActivity(), BluetoothReceiver.class);
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}catch(Exception e) {
		}
	}

	@Override
	public void onResume() {
		// Discovery follows the resumed state: started here, stopped in onPause, with
		// MyApplication told the visibility the receiver checks.
		super.onResume();	
		MyApplication.activityResumed();
		searchForDevices();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		stopSearchDevice();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Prompts once while AppSetting.AskedForBT stays true: if Bluetooth exists but is off and
		// the main fragment is displayed, the system enable dialog starts; with no adapter a
		// warning dialog is shown instead.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (! AppSetting.AskedForBT) {
			AppSetting.AskedForBT = true;
			if (bluetoothAdapter != null) {
				
				if (!bluetoothAdapter.isEnabled() )
				{	
				if(AppSetting.displayed_Frag_index==AppSetting.Frag_Main && askForBTOpen){
					askForBTOpen =false;
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}

				}
			} else {
				MyDialogFragment dialog = MyDialogFragment.newInstance(R.string.title_warning, R.string.bt4_is_not_supported);
				dialog.show(getActivity().getSupportFragmentManager(), "Warning");
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Building the list needs getActivity and the list view, both available from this callback
		// on.
		fillData();
	}


	/**
	 * Both maps are keyed by group title in insertion order and share keys one to one; childs is
	 * the same instance the adapter holds, so receiver updates reach the adapter directly.
	 */
	private LinkedHashMap<String, ArrayList<BluetoothDevice>> childs;
	private LinkedHashMap<String, SampleItem> groups;
	private MyExpandableListAdapter adapter;
	
	/**
	 * fillData builds new maps and a new adapter and sets it on the list; the notify then goes to
	 * that new adapter.
	 */
	public void adapterUpdate() {
		SampleListFragment_4.this.fillData();
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * Group order fixes positions: a Bluetooth devices separator at 0, one group per enabled
	 * DeviceCat row, then a community separator, store, LIST_TWITTER and LIST_FACEBOOK entries, a
	 * settings separator and the settings entry. If the query returns null, no adapter is set on
	 * the list.
	 */
	private void fillData() {
	
			// Orientation picks the icon scales; the child scale is the row scale times a child
			// factor, e.g. a row ratio of 1.0 and a factor of 0.7 give 0.7.
			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			  groupIconRatio = ListAttr.rowIconRatio_land;
			   childIconRatio = ListAttr.rowIconRatio_land*ListAttr.rowChildIconRatio_land;
			 }
			 else
			 {
			  groupIconRatio = ListAttr.rowIconRatio_port;
			 childIconRatio = ListAttr.rowIconRatio_port*ListAttr.rowChildIconRatio_port;
			 }
			
		ExpandableListView lv = getExpandableListView();
		// The left join keeps categories without an image row; only rows with DeviceCat_state 1
		// are read, and the id is aliased to _id.
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), AppSetting.dbname, null, AppSetting.dbversion, null, null, null);
		StringBuffer table = new StringBuffer();
		table.append("DeviceCat a Left Join Image b ");
		table.append("on a.DeviceCat_list_image = b.Image_id");

		StringBuffer where =  new StringBuffer();	
		where.append("a.DeviceCat_state = 1");

		String column[] = new String[]{"a.DeviceCat_id as _id", 
				"a.DeviceCat_type", 
				"b.Image_path", 
				"a.DeviceCat_name",
				"a.DeviceCat_html_name"};
		Cursor c = db.select(table.toString(), column, where.toString(), null, null, null, null);
		groups = new LinkedHashMap<String, SampleItem>();
		childs = new LinkedHashMap<String, ArrayList<BluetoothDevice>>();
		adapter = new MyExpandableListAdapter(groups, childs);
		adapter.addSeparatorItem(getActivity().getResources().getString(R.string.bt_devices));
		if (c != null) {
			while (c.moveToNext()) {
				// The id column is read as text and parsed, so a non-numeric id throws
				// NumberFormatException; ids 0 to 5 choose an icon family, others fall back to
				// icon_freqm.
				int id = Integer.parseInt(c.getString(0));
				int icon;
				String DeviceName = c.getString(3);
				switch (id) {
				case 0:
					icon = R.drawable.icon_freq9;
					break;
				case 1:
					icon = R.drawable.icon_freqm;
					break;
				case 2:
					icon = R.drawable.icon_mous9;
					break;
				case 3:
					icon = R.drawable.icon_fsge;
					break;
				case 4:
					icon = R.drawable.icon_ctrlr;
					break;
				case 5:
					icon = R.drawable.icon_ratm;
					break;

				default:
					icon = R.drawable.icon_freqm;
					break;
				}
				// The category name is the key; a repeated name overwrites the earlier group while
				// keeping its position.
				groups.put(DeviceName, new SampleItem(id,icon,c.getString(4)));
				childs.put(DeviceName, new ArrayList<BluetoothDevice>());
			}
			c.close();
			db.close();
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	 		
			// Paired devices become children when their Bluetooth name exactly equals a category
			// name; devices with empty names or names matching no category are skipped.
			if (bluetoothAdapter != null && bluetoothAdapter.getBondedDevices().size()>0){
				ArrayList<BluetoothDevice> pairedList = new ArrayList<BluetoothDevice>(bluetoothAdapter.getBondedDevices());
				for (int j = 0; j < pairedList.size(); j++){
					BluetoothDevice btDevice = pairedList.get(j);
					if(btDevice.getName()!=null&&btDevice.getName().length()>0)
					// Prevent adding same Bluetooth instance twice
					if (childs!=null && childs.get(btDevice.getName())!=null && !childs.get(btDevice.getName()).contains(btDevice))
						childs.get(btDevice.getName()).add(btDevice);
				}
			}

			// Added through the adapter so its key arrays and separator set are rebuilt after each
			// insertion.
			adapter.addSeparatorItem(getActivity().getResources().getString(R.string.community));
			adapter.addGroup(getActivity().getResources().getString(R.string.list_velsaro_store),new SampleItem(LIST_STORE,R.drawable.icon_mcs,getActivity().getResources().getString(R.string.list_velsaro_store)));
			adapter.addGroup(getActivity().getResources().getString(R.string.list_twitter),new SampleItem(LIST_TWITTER,R.drawable.icon_twitter,getActivity().getResources().getString(R.string.list_twitter)));
			adapter.addGroup(getActivity().getResources().getString(R.string.list_facebook),new SampleItem(LIST_FACEBOOK,R.drawable.icon_facebook,getActivity().getResources().getString(R.string.list_facebook)));
			adapter.addSeparatorItem(getActivity().getResources().getString(R.string.settings));
			adapter.addGroup(getActivity().getResources().getString(R.string.list_settings),new SampleItem(LIST_SETTINGS,R.drawable.icon_setting,getActivity().getResources().getString(R.string.list_settings)));
			lv.setAdapter(adapter);
			// childs holds a key for every group, separators included, so this expands every group
			// and keeps device children visible.
			if (childs.size() > 0) {
				for (int i = 0; i <childs.size(); i++) {
					lv.expandGroup(i);
				}
			}
			// Every branch returns true, so the list never toggles expansion itself; separators
			// (id -1) do nothing else.
			lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView elv, View view, int groupPosition, long arg3) {
					Fragment newContent;
					int id = (int) adapter.getGroupId(groupPosition);
					switch (id) {
					case -1:
						return true;
					case LIST_TWITTER:			    
						// Restores the previously highlighted row to its cached background before
						// marking this one pressed; whatGroupClicked indexes mColorSet.
						if (preHolder != null && AppSetting.whatGroupClicked > -1 ) {		    	  
							preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
						}    

						ViewHolder vh = (ViewHolder) view.getTag();
						vh.rl.setBackgroundResource(R.color.list_pressed);

						AppSetting.selectedDevicePage = 0;
						AppSetting.displayed_Frag_index = AppSetting.Frag_Twitter;

						newContent = WebBrowserFragment.newInstance("https://twitter.com/ExampleVendor/");
						switchFragment(newContent);

						preHolder = vh;
						// whatClicked 1 marks a group selection, which getGroupView uses to
						// re-highlight the row after rebinding.
						AppSetting.whatClicked = 1;
						AppSetting.whatGroupClicked = groupPosition;
						return true;
					case LIST_FACEBOOK:
						if (preHolder != null && AppSetting.whatGroupClicked > -1 ) {		    	  
							preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
						}    

						vh = (ViewHolder) view.getTag();
						vh.rl.setBackgroundResource(R.color.list_pressed);

						AppSetting.selectedDevicePage = 0;
						AppSetting.displayed_Frag_index = AppSetting.Frag_FB;

						newContent = WebBrowserFragment.newInstance("https://www.facebook.com/ExampleVendor.Global");
						switchFragment(newContent);

						preHolder = vh;
						AppSetting.whatClicked = 1;
						AppSetting.whatGroupClicked = groupPosition;
						return true;
					case LIST_STORE:
						if (preHolder != null && AppSetting.whatGroupClicked > -1 ) {		    	  
							preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
						}    

						vh = (ViewHolder) view.getTag();
						vh.rl.setBackgroundResource(R.color.list_pressed);

						AppSetting.selectedDevicePage = 0;
						AppSetting.displayed_Frag_index = AppSetting.Frag_MCStore;

						newContent = WebBrowserFragment.newInstance("http://store.vendor.example/");
						switchFragment(newContent);

						preHolder = vh;
						AppSetting.whatClicked = 1;
						AppSetting.whatGroupClicked = groupPosition;
						return true;
					case LIST_SETTINGS:
						if (preHolder != null && AppSetting.whatGroupClicked > -1 ) {		    	  
							preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
						}    

						vh = (ViewHolder) view.getTag();
						vh.rl.setBackgroundResource(R.color.list_pressed);
						
						AppSetting.selectedDevicePage = 0;
						AppSetting.displayed_Frag_index = AppSetting.Frag_Setting;
						newContent = new SettingFragment();
						switchFragment(newContent);

						preHolder = vh;
						AppSetting.whatClicked = 1;
						AppSetting.whatGroupClicked = groupPosition;
						return true;
					default:
						// Any other id is a database category: discovery stops before the category
						// page opens, and the id is stored as selectedDeviceType for the
						// re-highlight in getGroupView.
						if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
							bluetoothAdapter.cancelDiscovery();

						if (preHolder != null && AppSetting.whatGroupClicked > -1  ) {		    	  
							preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
						}    

						vh = (ViewHolder) view.getTag();

						vh.rl.setBackgroundResource(R.color.list_pressed);

						AppSetting.selectedDevicePage = 0;

						newContent = new DeviceCatFragment().newInstance((int) adapter.getGroupId(groupPosition));
						AppSetting.displayed_Frag_index = AppSetting.Frag_Device_Spec;
						AppSetting.selectedDeviceType = (int) adapter.getGroupId(groupPosition);
						switchFragment(newContent);

						preHolder = vh;
						AppSetting.whatClicked = 1;
						AppSetting.whatGroupClicked = groupPosition;
						return true;
					}
				}
			});
			// Opens control for the tapped device, passing the category id and the address from
			// getChild, and stores that address as selectedDevice for the highlight check in
			// getChildView.
			lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView arg0, View view, int groupPosition, int childPosition, long arg4) {
					if (bluetoothAdapter.isDiscovering())
						bluetoothAdapter.cancelDiscovery();

					if (preHolder != null && AppSetting.whatGroupClicked > -1 ) {		    	  
						preHolder.rl.setBackgroundResource(mColorSet.get(AppSetting.whatGroupClicked));
					}    

					ViewHolder vh = (ViewHolder) view.getTag();
					vh.rl.setBackgroundResource(R.color.list_pressed);
						
					Fragment newContent = DeviceFragment.newInstance((int) adapter.getGroupId(groupPosition),
							adapter.getChild(groupPosition, childPosition),
							true);
					switchFragment(newContent);

					AppSetting.displayed_Frag_index = AppSetting.Frag_Device_Control;

					AppSetting.selectedDeviceType = (int)adapter.getGroupId(groupPosition);
					AppSetting.selectedDevicePage = 0;

					AppSetting.selectedDevice = adapter.getChild(groupPosition, childPosition);

					preHolder = vh;
					AppSetting.whatClicked = 2;     // 1 for DeviceCatFragment , 2 for DeviceFragment
					AppSetting.whatGroupClicked = groupPosition;
					return true;
				};
			});
		}
	}

	
    /**
     * Holder of the highlighted row; click handlers restore its background from mColorSet, and
     * getGroupView and getChildView repoint it when the selected row is rebound.
     */
    private ViewHolder preHolder;

	/**
	 * Navigation goes through MainActivity; when detached or hosted elsewhere a click changes just
	 * the highlight and AppSetting fields.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.switchContent(fragment);
		}
	}

	/**
	 * Maps list positions to keys through arrays copied from the shared maps; since groups and
	 * childs receive the same keys in the same order, mGroupKeys[i] and mChildKeys[i] name the
	 * same group.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private static final int TYPE_ITEM = 0;
		/**
		 * Group types must lie below getGroupTypeCount, so the count of 3 admits both 0 and 2.
		 */
		private static final int TYPE_SEPARATOR = 2;
		private static final int TYPE_MAX_COUNT = 3;
		private TreeSet<String> mSeparatorsSet = new TreeSet<String>();
		private String [] mGroupKeys;
		private String [] mChildKeys;


		private LinkedHashMap<String, SampleItem> groups;
		private LinkedHashMap<String, ArrayList<BluetoothDevice>> childs;


		public MyExpandableListAdapter(LinkedHashMap<String, SampleItem> groups, 
				LinkedHashMap<String, ArrayList<BluetoothDevice>> childs)  { 
			this.groups = groups;
			this.childs = childs;
			// The arrays cover entries present now; later puts need addGroup or addSeparatorItem
			// to refresh them.
			mGroupKeys = groups.keySet().toArray(new String [groups.size()]);
			mChildKeys = childs.keySet().toArray(new String [childs.size()]);
		}
		public void addGroup(String key, SampleItem group) {
			groups.put(key, group);
			childs.put(key, new ArrayList<BluetoothDevice>());
			mGroupKeys = groups.keySet().toArray(new String [groups.size()]);
			mChildKeys = childs.keySet().toArray(new String [childs.size()]);
			this.notifyDataSetChanged();
		}

		/**
		 * Separators are ordinary groups with id -1, a transparent icon and no children; the key
		 * also goes into mSeparatorsSet, which getGroupType checks.
		 */
		public void addSeparatorItem(final String key) {
			groups.put(key, new SampleItem(-1,R.drawable.trans,key));   
			childs.put(key, new ArrayList<BluetoothDevice>());
			mGroupKeys = groups.keySet().toArray(new String [groups.size()]);
			mChildKeys = childs.keySet().toArray(new String [childs.size()]);
			mSeparatorsSet.add(key);
			// update adapter
			notifyDataSetChanged();
		}

		@Override
		public int getGroupType(int position) {
			return mSeparatorsSet.contains(mGroupKeys[position]) ? TYPE_SEPARATOR : TYPE_ITEM;
			
		}

		@Override
		public int getGroupTypeCount() {
			return TYPE_MAX_COUNT;
		}

		/**
		 * Returns the device's hardware address rather than the device, which is what the click
		 * handler passes on and selectedDevice stores.
		 */
		public String getChild(int groupID, int childID) {
			return childs.get(mChildKeys[groupID]).get(childID).getAddress();
		}

		public long getChildId(int groupID, int childID) {
			return childID;
		}

		public View getChildView(final int groupID, int childID,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_child, null);
			
				
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_rl);
				holder.btn = (Button) convertView.findViewById(R.id.btnRow);
			
			} else 
				holder = (ViewHolder) convertView.getTag();
			
			// Child rows take their group's background, so restoring a deselected child uses the
			// same mColorSet entry as its group.
			holder.rl.setBackgroundResource(mColorSet.get(groupID));
			
			// Re-applies the highlight when the bound device is the stored selection, and points
			// preHolder at this recycled holder so the next click restores the right row.
			if (AppSetting.whatClicked == 2 && AppSetting.selectedDevice.equals(childs.get(mChildKeys[groupID]).get(childID).getAddress()))
			{
				preHolder = holder;
				AppSetting.whatGroupClicked = groupID;
				holder.rl.setBackgroundResource(R.color.list_pressed);    
			}
		
			if (getGroup(groupID)!=null) {
				holder.id=getGroup(groupID).iconRes;
				// Devices in ConnectedDeviceList show the lit icon; others show the group's plain
				// icon at child scale.
				if (AppSetting.ConnectedDeviceList.containsKey(childs.get(mChildKeys[groupID]).get(childID).getAddress()))
				{
					setIconOn(getGroup(groupID).iconRes,holder.btn);
				}
				else
				{
					Drawable icon = resizeRes(getGroup(groupID).iconRes,childIconRatio);
					icon.setBounds(10,10,10,10);
					holder.btn.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
				}
				
				// Child text is the group's HTML title, not the device name.
				holder.btn.setText(Html.fromHtml(getGroup(groupID).tag));						
			}
			Log.d("List", "getChildView added");
			return convertView;
		}

		public int getChildrenCount(int groupID) {
			return childs.get(mChildKeys[groupID]).size();
		}

		public SampleItem getGroup(int groupID) {
			return groups.get(mGroupKeys[groupID]);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupID) {			
			return groups.get(mGroupKeys[groupID]).itemID;
		}


		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {                
			// Convert views are recycled per type, so a separator view is not handed to an item
			// row.
			int type = getGroupType(groupPosition);
			ViewHolder holder = null;
			if (convertView == null) {
				switch (type) {
				case TYPE_ITEM:
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row, null);
					holder = new ViewHolder();
					convertView.setTag(holder);
					holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_rl);
					holder.btn = (Button) convertView.findViewById(R.id.btnRow);
				break;
				case TYPE_SEPARATOR:
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.red_seprator, null);
					holder = new ViewHolder();
					convertView.setTag(holder);
					holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_rl);
					holder.btn = (Button) convertView.findViewById(R.id.Sep_Title);
				break;
				}
			} else 
				holder = (ViewHolder) convertView.getTag();


			switch (type) {
			case TYPE_ITEM:
				if (getGroup(groupPosition)!=null) {
					// Alternate row backgrounds, skipping over separators.
					if (mColorSet.containsKey(groupPosition)) {
						holder.rl.setBackgroundResource(mColorSet.get(groupPosition));
					} else if (groupPosition==1) {
						holder.rl.setBackgroundResource(R.drawable.list_row_bg_white);
						mColorSet.put(groupPosition, R.drawable.list_row_bg_white);
					} else if (mColorSet.get(groupPosition-1)==R.color.velsaro_red) {
						if (mColorSet.get(groupPosition-2)==R.drawable.list_row_bg_lightgrey) {
							holder.rl.setBackgroundResource(R.drawable.list_row_bg_white);
							mColorSet.put(groupPosition, R.drawable.list_row_bg_white);
						} else {
							holder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);
							mColorSet.put(groupPosition, R.drawable.list_row_bg_lightgrey);
						}
					} else if (mColorSet.get(groupPosition-1)==R.drawable.list_row_bg_lightgrey) {
						holder.rl.setBackgroundResource(R.drawable.list_row_bg_white);
						mColorSet.put(groupPosition, R.drawable.list_row_bg_white);
					} else {
						holder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);
						mColorSet.put(groupPosition, R.drawable.list_row_bg_lightgrey);
					}
					// With a group selection stored, the row whose id equals selectedDeviceType is
					// re-highlighted and becomes preHolder.
					if (AppSetting.whatClicked == 1 && AppSetting.selectedDeviceType == groups.get(mChildKeys[groupPosition]).itemID)
					{
						preHolder = holder;
						AppSetting.whatGroupClicked = groupPosition;
						holder.rl.setBackgroundResource(R.color.list_pressed);    
					}
					holder.id=getGroup(groupPosition).iconRes;
					Drawable icon = resizeRes(getGroup(groupPosition).iconRes,groupIconRatio);
					icon.setBounds(10,10,10,10);
					holder.btn.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
					
					holder.btn.setText(Html.fromHtml(getGroup(groupPosition).tag));						
				}
			break;
			case TYPE_SEPARATOR:
				// Separators are cached as velsaro_red so the next item row can detect one and
				// look two positions back.
				if (!mColorSet.containsKey(groupPosition)) {
					mColorSet.put(groupPosition, R.color.velsaro_red);
				}
				
				// Recycled separator buttons are cleared of icons; just the title is shown.
				holder.btn.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				holder.btn.setText(Html.fromHtml(getGroup(groupPosition).tag));
	
			break;
			
			}

			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupID, int childID) {
			return true;
		}
	}

	/**
	 * Group payload: itemID drives click routing and getGroupId, iconRes the icon family, tag the
	 * HTML title shown on the button.
	 */
	private class SampleItem {
		public int itemID;
		public int iconRes;
		public String tag;
		

		public SampleItem(int itemID,int iconRes,String tag) {
			this.itemID = itemID;
			this.iconRes = iconRes;
			this.tag = tag;		
		}
	}
	
	private class BluetoothReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// When the app is not visible the receiver unregisters itself and ignores the
			// broadcast.
			if(MyApplication.isActivityVisible()){
				String action = intent.getAction();
				Log.d("BTDevice", "Action:" + action);
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice bluetoothDevice = 
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (bluetoothDevice != null) {
						if (bluetoothDevice.getName() != null && bluetoothDevice.getName().length()>0 )
							Log.d("BTDevice", "BTDeviceName :"+ bluetoothDevice.getName());
						
						// Found devices are kept under a category with the same name. A device
						// absent from ConnectedDeviceList moves to the front; BluetoothDevice
						// equality is by address, so a rediscovered device replaces its old entry
						// instead of duplicating. Connected devices keep their place.
						if (childs != null && childs.get(bluetoothDevice.getName()) != null) {
							if (!AppSetting.ConnectedDeviceList.containsKey(bluetoothDevice.getAddress()))
							{
								if (childs.get(bluetoothDevice.getName()).contains(bluetoothDevice))
									childs.get(bluetoothDevice.getName()).remove(bluetoothDevice);
								childs.get(bluetoothDevice.getName()).add(0,bluetoothDevice);
							}
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (adapter!=null)
										adapter.notifyDataSetChanged();
								}
							});
						}
					}
					//When discovery is over.
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					//Auto restart.
					if (AppSetting.isBehindShowing){
						// While AppSetting.isBehindShowing is set, a finished scan restarts at
						// once; otherwise discovery stops and the receiver is unregistered.
						bluetoothAdapter.startDiscovery();
					} else {
						stopSearchDevice();
					}
				}
			}else{
				try {
					getActivity().unregisterReceiver(bluetoothReceiver);
				} catch (IllegalArgumentException e) {
					// this is to handle if it is not registered
					e.printStackTrace();

				}
			}
		}
	}

	/**
	 * Scales a bitmap resource by ratio, rounding each side: a 48x48 image at 0.7 gives
	 * round(33.6) = 34, so 34x34. The resource must be a bitmap drawable, or the cast throws
	 * ClassCastException.
	 */
	private Drawable resizeRes(int res_id,float ratio) {
		Bitmap d = ((BitmapDrawable) getActivity().getResources().getDrawable(res_id)).getBitmap();
		int newH = Math.round(d.getHeight()*ratio);
		int newW = Math.round(d.getWidth()*ratio);
		Bitmap bitmapOrig = Bitmap.createScaledBitmap(d, newW, newH, true);
		return new BitmapDrawable(getActivity().getResources(),bitmapOrig);
	}
}
