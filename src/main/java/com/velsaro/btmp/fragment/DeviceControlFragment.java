/*
 * Shows one headset's control page and drives its Bluetooth link through a BluetoothChatService,
 * turning taps into hex command strings and the headset's replies back into switches, radio
 * buttons and battery text. Taps and connection setup append commands to command_waiting_list, and
 * checkNextCommand sends the head of that list. The next command goes out 500 ms after a write
 * whose first hex byte is 41 to 44, or when a reply is read. mHandler receives state changes,
 * writes, reads and toasts from the service, and each write arms a 10 s read timeout that only a
 * read cancels. Live services are stored in AppSetting.ConnectedDeviceList by address, so a
 * rebuilt page can take over an existing link, while the connect button lock, progress dialog and
 * static switch flags are state these handlers set and clear.
 */
package com.velsaro.btmp.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.AppSetting.ListAttr;
import com.velsaro.btmp.AppSetting.LogToFile;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.bluetooth.BluetoothChatService;
import com.velsaro.btmp.bluetooth.BytesTrans;
import com.velsaro.btmp.bluetooth.HeadsetCommands;
import com.velsaro.btmp.myClass.ConnectedBTDevice;
import com.velsaro.btmp.myClass.MyApplication;
import com.velsaro.btmp.myClass.MyButton;
import com.velsaro.btmp.myClass.MyToggleButton;

import java.util.ArrayList;

/**
 * Retained fragment built through newInstance. selectedDevice 0 and 1 choose the two supported row
 * layouts, command sets and battery life values.
 */
public class DeviceControlFragment extends Fragment {
	
	/*
	 * Variables
	 */
	private static DeviceControlFragment fragment = null;
	/**
	 * Sibling fragments fetched from MainActivity in onCreate; they may be null, so each use below
	 * is guarded.
	 */
	private SampleListFragment_4 listFrag;
	private DeviceFragment containerFrag;
	private View v;
	/**
	 * Runs runPager, so the attribute rows are added after the init method has returned.
	 */
	private Handler handler = new Handler();
	
	//for device init layout
	private ViewGroup container;            
    private LayoutInflater inflater;
    
    //*****Common UI Element*****
    private View micView; 
    /**
     * Set by addBatteryLayout and written by setBatteryLayout, so a battery reply must not arrive
     * before the battery row exists.
     */
    private TextView tvRemain;		//Battery Life
	private TextView tvRemainTime; 	//Battery Remain Hour
	// Layout Views
	private MyToggleButton btnConnect;
	private ToggleButton btnConnectDisplay;
	private MyButton diconnectCover;
	private LinearLayout attrContainer;
    private LinearLayout attrContainer_Left;
    private LinearLayout attrContainer_Right;    
	//*****VelsaRo Freq M UI Element*****
	private RadioGroup EQRdGroup;		//EQ_Bar
	//*****VelsaRo Freq 9 UI Element*****
	private View bmView;
	/**
	 * bmView and ssView stay null until addBMLayout and addSSLayout run, which happens only for
	 * selectedDevice 0; enableBMSwitch checks bmView for that reason.
	 */
	private View ssView;
	
	// Name of the connected device
    private String deviceAddress = null;
        
    // demand BA option when switch on
	private static boolean ReqBM=false;
	private static boolean processing = false;
    
    //Status of each Device
 	private static boolean is_Mircophone_on=false;
 	/**
 	 * These flags mirror the last state the headset reported. Each switch tap sends the opposite
 	 * setting based on them, not on the toggle's own checked state. Being static, they and ReqBM
 	 * are shared by every instance of this fragment.
 	 */
 	private static boolean is_BM_on=false;
 	private static boolean is_SS_on=false;	
 	//Others
 	private double device_max_life;
 	private int selectedDevice;
 	
 	//Bluetooth function	
 	private static final String MSG_TAG = "Bluetooth Message";
 	private static final String STATUS_TAG = "Bluetooth Status";
 	
 	//bluetooth chat service
 	private BluetoothAdapter mBluetoothAdapter = null;
 	private BluetoothChatService mChatService = null;
 	
 	//command waiting list 	
 	private ArrayList<String> command_waiting_list = new ArrayList<String>();
 	
	// Message types sent from the BluetoothChatService Handler
 	public static final int MESSAGE_STATE_CHANGE = 1;
 	/**
 	 * Matched against msg.what in mHandler; MESSAGE_DEVICE_NAME is received but does nothing.
 	 */
 	public static final int MESSAGE_READ = 2;
 	public static final int MESSAGE_WRITE = 3;
 	public static final int MESSAGE_DEVICE_NAME = 4;
 	public static final int MESSAGE_TOAST = 5;
 	    
 	// Key names received from the BluetoothChatService Handler
 	public static final String DEVICE_NAME = "device_name";
 	/**
 	 * TOAST is the Bundle key whose int value is a string resource id, compared in the
 	 * MESSAGE_TOAST case.
 	 */
 	public static final String TOAST = "toast";
 	
 	// Intent request codes
 	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * Only REQUEST_ENABLE_BT is passed to startActivityForResult here, and onActivityResult
     * ignores every result.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    
    // Timeout ms send out to the Package from BT Service
    private int timeout_ms = 10000; 
    /**
     * timeout_ms is the delay before TimeoutDialogRunnable fires after a write.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    
    private static final boolean DEBUG = true;
    private static final String TAG = "BluetoothChat";
	private static final String ERROR_TAG = "Bluetooth Error";
    private static final String CONNECTION_TAG = "Bluetooth Connection";
    /**
     * Holds only TimeoutDialogRunnable. Each write posts another copy, and removeCallbacks drops
     * every pending copy at once.
     */
    private Handler TimeoutHandler = new Handler();
    private MyProgressDialogFragment progress_dialog;
    
    //Check for the Connected Interval
    private boolean isConnectionClickable = true;
    /**
     * Built by init_port or init_land and posted once on handler.
     */
    private Runnable runPager;
    
    /**
     * Counts enable requests: at 0 the system enable dialog is launched and the count becomes 1;
     * at 1 each later failed check shows a warning. It never goes above 1.
     */
    private int askedForOpenBT = 0;
    /**
     * True from getDefaultData until the reply that finds the queue empty; that reply schedules
     * the switch to the connected look.
     */
    private boolean askForDefaultData = false;
    /**
     * While true, reads are neither parsed nor used to advance the queue. doDisconnect sets it,
     * and a STATE_NONE or STATE_CONNECTED change or the timeout clears it.
     */
    private boolean isDisconnecting = false;
    private boolean isProgressShowing = false;
    private boolean isAutoConnect;
    private MainActivity act;
	/*
	 * Fragment Declaration
	 * 
	 */
	public DeviceControlFragment(){
		// Empty constructor required for fragment subclasses
	}
	
	/**
	 * Values are stored as arguments and read back in onCreate; autoConnect asks onCreateView to
	 * connect once, if the adapter is already enabled.
	 */
	public static DeviceControlFragment newInstance(int deviceCat, String Address, boolean autoConnect){
		fragment = new DeviceControlFragment();
        Bundle args = new Bundle();
        args.putInt("selectedDevice", deviceCat);
        args.putString("deviceAddress", Address);
        args.putBoolean("isAutoConnect",autoConnect);
        fragment.setArguments(args);        
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The host must be a MainActivity, or this cast throws ClassCastException.
	    act = (MainActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);	          
	    // Any exception in this block is caught and ignored, so fields after the failing line keep
	    // their defaults.
	    try{
	    	selectedDevice = getArguments().getInt("selectedDevice");
	    	deviceAddress = getArguments().getString("deviceAddress");
	    	isAutoConnect = getArguments().getBoolean("isAutoConnect");
	    	
	    	// Sets mBluetoothAdapter, which onCreateView reads for auto connect. On a disabled
	    	// adapter it may launch the enable request or show a warning.
	    	BluetoothAdapterCheckEnable();
	    	MainActivity mainAct = (MainActivity)getActivity();	   
	    	listFrag = (SampleListFragment_4) mainAct.getListFragment();
	    	containerFrag = (DeviceFragment) mainAct.getContentFragment();
	    	// Keeps this instance across configuration changes, so mChatService, the queue and the
	    	// flags survive while onCreateView rebuilds the views.
	    	setRetainInstance(true);	    	
	    	// Picks up a progress dialog still registered under the "progress" tag, so
	    	// dismissProgressDialog can close it.
	    	progress_dialog = (MyProgressDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("progress");
	    	act = (MainActivity)getActivity();
	    }catch(Exception e){}	      
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup Container,Bundle savedInstanceState) {
		// Inflate the layout for this fragment		
		inflater = mInflater;
		v = inflater.inflate(R.layout.device_page, Container, false);		
		// Set up the window layout
    	if(AppSetting.getScreenOrientation(getActivity())==Configuration.ORIENTATION_LANDSCAPE){
    		// Landscape splits the rows between a left and a right column; portrait stacks them in
    		// attrContainer.
    		init_land();
    		Log.d("DCF","ini_land");
    	}else{
    		init_port();
    		Log.d("DCF","ini_pot");
    	}    	
        // Auto connect when Bluetooth is enabled
    	if(mBluetoothAdapter!=null){
    		// Runs after init so btnConnect and the other views that doConnect and setupChat touch
    		// already exist. isAutoConnect is cleared first, so onStart does not connect a second
    		// time.
    		if(mBluetoothAdapter.isEnabled()){
    			if(isAutoConnect){
    				isAutoConnect = false;
    				doConnect();
    			}
    		}
    	}
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
    	super.onStart();
        if(DEBUG) Log.e(TAG, "+++ ON START +++");
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",CONNECTION_TAG,"DCF,onStart");
        if(DEBUG) Log.e(TAG, "AutoConnect : "+ isAutoConnect);
        //re-open connection after UI re-build        
        if((mChatService != null)&&(mChatService.getState() == BluetoothChatService.STATE_NONE || getConnectionState()==1)){
        	if(isAutoConnect){
        		doConnect();
        	}
        }
    }
	
	@Override
    public synchronized void onResume() {
        super.onResume();        
        // Makes the binaural switch tappable again in case a tap disabled it and no reply came
        // before the pause.
        enableBMSwitch();
        if(DEBUG) Log.e(TAG, "+ ON RESUME +");
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",CONNECTION_TAG,"DCF,onResume");
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService == null) {
            // setupChat touches the connect views, so it has to run after onCreateView has bound
            // them.
            setupChat();
        }
        // Any state other than connecting closes a progress dialog left over from before the pause.
        if(mChatService.getState()!=BluetoothChatService.STATE_CONNECTING){
        	dismissProgressDialog();
        }
    }
	
	/**
	 * Does nothing until addBMLayout has run. The switch is disabled by its own tap and re-enabled
	 * here or by SwitchOnOFF.
	 */
	public void enableBMSwitch(){		
		if((bmView!=null)){
			MyToggleButton bmSwitch = (MyToggleButton)bmView.findViewById(R.id.OnOffSwitch);
			bmSwitch.setClickable(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);    
	}
	
	@Override
    public synchronized void onPause() {
        super.onPause();
        System.gc();
        if(DEBUG) Log.e(TAG, "- ON PAUSE -");
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",TAG,"DCF,onPause");
        // Leaving the page drops a live link: doDisconnect sends the disconnect command and the
        // STATE_NONE change does the cleanup.
        if(getConnectionState()==BluetoothChatService.STATE_CONNECTED){
        	if(DEBUG) Log.e(TAG, "- Is AutoConnect True -");
        	doDisconnect();
        }
    }
	
	@Override
    public void onStop() {
        super.onStop();		
        if(DEBUG) Log.e(TAG, "-- ON STOP --");
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",TAG,"DCF,onStop");
    }
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if(DEBUG) Log.e(TAG, "-- onDestroyView --");
		LogToFile.appendLog(getActivity(), "BlueToothLog.file",TAG,"DCF,onDestroyView");
		// Repeats the onPause check, so the disconnect command goes out again if the link is still
		// connected at this point.
		if(getConnectionState()==BluetoothChatService.STATE_CONNECTED){
        	doDisconnect();
        }
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending read timeout so it cannot call doDisconnect or show a dialog after
        // destruction.
        TimeoutHandler.removeCallbacks(TimeoutDialogRunnable);
        command_waiting_list.clear();
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",CONNECTION_TAG,"onDestory, Stop Chat Service");
        if(DEBUG) Log.e(TAG, "--- ON DESTROY ---");
        LogToFile.appendLog(getActivity(), "BlueToothLog.file",TAG,"App Destoryed");
    }
	
	@Override
    public void onDetach() {
		super.onDetach();
	}
	
	/*
	 * 
	 * Bluetooth Related Code
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
    }
	
	/**
	 * If the adapter is missing or off, no dialog is shown and the connect button is unlocked
	 * again, because the click handler locked it before calling here.
	 */
	private void doConnect(){	
		if(BluetoothAdapterCheckEnable()){
			if(DEBUG) Log.d("ProgressDialog","doConnect");
    		showProgressDialog();
			// Always requests an insecure connection.
			connectDevice(false);
		}else{
			isConnectionClickable = true;
			btnConnect.setClickable(true);
		}
	}
	
	public int getConnectionState(){
		// Returns -1 when no service exists yet.
		return mChatService!=null?(mChatService.getState()):-1; 
	}	
	
	/**
	 * Reuses the service stored for deviceAddress when there is one: it points that service's
	 * messages at mHandler, shows the connected look at once and reloads the settings with
	 * getDefaultData. Otherwise it creates a fresh, unconnected service and shows the disconnected
	 * look.
	 */
	private void setupChat() {
        if(DEBUG) Log.d(TAG, "setupChat()");
        if(AppSetting.ConnectedDeviceList.containsKey(deviceAddress)){
        	if(DEBUG) Log.d(TAG, "ConnectDevice setupChat");
        	mChatService = AppSetting.ConnectedDeviceList.get(deviceAddress).getService();
        	mChatService.setHandelr(mHandler);
        	btnConnectDisplay.setChecked(true); 
        	diconnectCover.setVisibility(View.GONE);
        	if(listFrag!=null){
        		listFrag.setPreHolderOn(true);
        	}
        	Log.v("VelsaRo", "Device Control setupchat Turn on");
        	if(containerFrag!=null){
           	containerFrag.setIndicatorOn(true);
            }
        	if(DEBUG) Log.d("ProgressDialog","setupChat()");
    		showProgressDialog();
    		getDefaultData();
        }else{
        	if(DEBUG) Log.d(TAG, "unConnected setupChat");
        	if(listFrag!=null){
        		listFrag.setPreHolderOn(false);
        	}
        	Log.v("VelsaRo", "Device Control setupchat Turn off");
            if(containerFrag!=null){
            	containerFrag.setIndicatorOn(false);
            }
        	mChatService = new BluetoothChatService(getActivity(), mHandler);
        }
        
    }
	
	/**
	 * Returns true only when an adapter exists and is enabled. It also refreshes mBluetoothAdapter
	 * on every call, which connectDevice then uses.
	 */
	private boolean BluetoothAdapterCheckEnable(){
		// Get local Bluetooth adapter
        boolean status = false;
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
        	act.showWarningDialog(R.string.title_warning, R.string.bt4_is_not_supported);
            return status;
        }else if (!mBluetoothAdapter.isEnabled()) {
        	//Opening Bluetooth Adapter
        	if(askedForOpenBT==0){
        		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                askedForOpenBT++;
        	}else if(askedForOpenBT==1){
        		act.showWarningDialog(R.string.title_warning, R.string.bluetooth_disabled);
        	}
        }else{
        	status = true;
        }
        
        return status;
	}
	
	/**
	 * An empty address undoes the progress dialog and button lock set by doConnect.
	 * getRemoteDevice throws IllegalArgumentException for a malformed address, and a service
	 * already connected is not asked to connect again.
	 */
	private void connectDevice(boolean secure) {
		if(deviceAddress.length()>0){
			// Get the BLuetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
	        // Attempt to connect to the device
			if(mChatService==null){
				setupChat();
			}
			if(device!=null){
				if(mChatService.getState()!=BluetoothChatService.STATE_CONNECTED){
					mChatService.connect(device, secure);
				}				
			}
		}else{
			dismissProgressDialog();
			isConnectionClickable = true;
			btnConnect.setClickable(true);
		}
	}
	
	/**
	 * Drops pending commands so nothing follows the disconnect command, then sets isDisconnecting
	 * so replies are ignored until the service reports STATE_NONE. Because the write starts with
	 * 48, it arms the read timeout but does not advance the queue.
	 */
	private void doDisconnect(){
		if(DEBUG) Log.d("ProgressDialog","send close connect");
		showProgressDialog();		
		command_waiting_list.clear();
		//Disconnect Command
		sendMessage("4801");
		isDisconnecting = true;
	}
	
	/**
     * Sends a message.
     * @param message  A string of message to send.
     */
    private void sendMessage(String message) {
    	// The message is dropped, after logging, unless the service is connected, and an empty
    	// string sends nothing. In both cases the caller gets no signal.
    	LogToFile.appendLog(getActivity(), "BlueToothLog.file",ERROR_TAG,"Try send Msg:"+message);
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            LogToFile.appendLog(getActivity(), "BlueToothLog.file",ERROR_TAG,"Device not connected");
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
        	LogToFile.appendLog(getActivity(), "BlueToothLog.file",MSG_TAG,"Message sent: "+ message);
        	Log.d("SendMessage","Message sent: "+ message);
            byte[] send = BytesTrans.hexStringToByteArray(message);
            mChatService.write(send);
        }
    }
	
	// The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {            
        	// arg1 carries the new state for MESSAGE_STATE_CHANGE and the count of valid bytes for
        	// MESSAGE_READ.
        	switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                LogToFile.appendLog(getActivity(), "BlueToothLog.file",MSG_TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // The link is down: disconnect mode and the timeout are cleared, the device leaves
                // ConnectedDeviceList, and the disconnected look is shown. The connect button and
                // progress dialog are released only 2 s later.
                case BluetoothChatService.STATE_NONE:
                	enableBMSwitch();                	
                	isDisconnecting = false;
            		if(TimeoutHandler!=null)
                   	TimeoutHandler.removeCallbacks(TimeoutDialogRunnable);   
            		//update Connected Device List
            		AppSetting.ConnectedDeviceList.remove(deviceAddress);            		
            		btnConnectDisplay.setChecked(false);
                	diconnectCover.setVisibility(View.VISIBLE);
                	
                	if(listFrag!=null){
                		listFrag.setPreHolderOn(false);
                	}
                	Log.v("VelsaRo", "Device Control Handler Turn off");
            		if(containerFrag!=null){
                    	containerFrag.setIndicatorOn(false);
                    }
                	Handler h = new Handler();            		
                	h.postDelayed(new Runnable(){
                		public void run(){		
                			isConnectionClickable = true;            		
                			btnConnect.setClickable(true);
                			dismissProgressDialog();
                		}
            		}, 2000);
                	break;
                // The new link is recorded by address so a rebuilt page can reuse it in setupChat,
                // and the settings are queried; the connected look waits for those replies.
                case BluetoothChatService.STATE_CONNECTED:
                	isDisconnecting = false;
                	enableBMSwitch();
                	//update Connected Device List
                	AppSetting.ConnectedDeviceList.put(deviceAddress, new ConnectedBTDevice(deviceAddress, mChatService));
                	getDefaultData();
                	break;
                }
                break;
            // Every write, including ones whose reply is not awaited, posts another 10 s timeout;
            // only a read cancels them.
            case MESSAGE_WRITE: {
                byte[] writeBuf = (byte[]) msg.obj;
                // Takes the first two hex characters of the write. For a write of "4301" followed
                // by "8003" in the queue, the head is "43", so "8003" goes out 500 ms later
                // without waiting for a reply.
                String send_head = BytesTrans.bytesToHex(writeBuf).substring(0, 2);
                if(send_head.equalsIgnoreCase("43")||send_head.equalsIgnoreCase("41")||send_head.equalsIgnoreCase("44")||send_head.equalsIgnoreCase("42")){
                	Handler h = new Handler();
                	h.postDelayed(new Runnable(){
                		public void run(){
                			checkNextCommand(command_waiting_list);                			
                		}
                	}, 500);
                }
                //start the read timeout timer
                TimeoutHandler.postDelayed(TimeoutDialogRunnable, timeout_ms);
                break;
            }
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = BytesTrans.bytes2HexString(readBuf, msg.arg1);
                
                //reset timer
                TimeoutHandler.removeCallbacks(TimeoutDialogRunnable);
                TimeoutHandler.removeCallbacksAndMessages(readBuf);
                                
                Log.d(MSG_TAG, "Returned Value:"+readMessage);                
                LogToFile.appendLog(getActivity(), "BlueToothLog.file",MSG_TAG,"isDisconnecting:"+(isDisconnecting));
                // Reads that arrive during a disconnect neither advance the queue nor change the
                // UI.
                if(!isDisconnecting){
                	// Sends the next queued command before parsing, so the reply to one query
                	// releases the next.
                	checkNextCommand(command_waiting_list);                
                	// The header is characters 0 to 1 and the value is characters 3 to 4, with
                	// index 2 skipped, so a reply needs at least five characters. A reply reading
                	// 5, 1, any character, 0, 0 gives header "51" and value "00", which shows the
                	// microphone on.
                	String header = readMessage.substring(0,2);
                	String value = readMessage.substring(3,5);
                	if(header.equalsIgnoreCase("55")){ //Battery
                		// remainPercent turns the value into a percentage, and remainHourString
                		// combines it with device_max_life to make the time text.
                		int battery_value = HeadsetCommands.remainPercent(value);
                		setBatteryLayout(HeadsetCommands.remainHourString(getActivity(),device_max_life, battery_value),
                				battery_value);
                	}else if(header.equalsIgnoreCase("51")){ //Mircophone
                		//value:00 microphone turn on
                		if(value.equalsIgnoreCase("00")){
                			is_Mircophone_on=true;
                			SwitchOnOFF(micView,true);
                		}else{
                			is_Mircophone_on=false;
                			SwitchOnOFF(micView,false);
                		}
                	}else if(header.equalsIgnoreCase("52")){ //EQ
                		// Only device 1 has EQRdGroup, so the whole if chain is guarded by
                		// selectedDevice. A value that matches no preset clears the selection.
                		if(selectedDevice==1)
                			if(value.equalsIgnoreCase("05")){
                				EQRdGroup.check(R.id.eq_flat);
                			}else if(value.equalsIgnoreCase("01")){
                				EQRdGroup.check(R.id.eq_game);
                			}else if(value.equalsIgnoreCase("02")){
                				EQRdGroup.check(R.id.eq_music);
                			}else if(value.equalsIgnoreCase("03")){
                				EQRdGroup.check(R.id.eq_chat);
                			}else if(value.equalsIgnoreCase("04")){
                				EQRdGroup.check(R.id.eq_movie);
                			}else{
                				EQRdGroup.clearCheck();
                			}
                	}else if(header.equalsIgnoreCase("53")){ //Binaural Audio:BM
                		//["BA"==0]:Option is Turned off, ["BA"==1]:Option is Turned on
                		if(value.equalsIgnoreCase("01")){
                			is_BM_on=true;
                			ReqBM = false;
                			SwitchOnOFF(bmView,true);
                		}else{
                			// ReqBM is set only by a tap asking for the option on. The warning
                			// appears when the headset then reports it off, and this reply clears
                			// ReqBM either way.
                			if(ReqBM){
                				act.showWarningDialog(R.string.title_warning, R.string.binaural_not_allow_modify);
                			}
                			ReqBM = false;
                			is_BM_on=false;
                			SwitchOnOFF(bmView,false);
                		}
                	}else if(header.equalsIgnoreCase("54")){ //Sound Space
                		//"SS"==0: Option is Turned off, "SS"==1: Option is Turned on
                		if(value.equalsIgnoreCase("01")){
                			is_SS_on=true;
                			SwitchOnOFF(ssView,true);
                		}else{
                			is_SS_on=false;
                			SwitchOnOFF(ssView,false);
                		}
                	}
	                // Runs in the reply that finds the queue empty. For device 1, getDefaultData
	                // sends the first of three queries at once; the first reply sends the second,
	                // and the second reply sends the third and empties the queue. The connected
	                // look is therefore scheduled 1 s after the second reply.
	                if(command_waiting_list.size()==0&&askForDefaultData){
	                	askForDefaultData = false;
	                	Handler h = new Handler();            		
	                	h.postDelayed(new Runnable(){
	                		public void run(){
	                			dismissProgressDialog();
	                			btnConnectDisplay.setChecked(true); 
	                			diconnectCover.setVisibility(View.GONE);
	                			if(listFrag!=null){
	                        		listFrag.setPreHolderOn(true);
	                        	}
	                			Log.v("VelsaRo", "Device Control Toast Turn on");
	        	            	if(containerFrag!=null){
	        	            		containerFrag.setIndicatorOn(true);
	        	            	}
	        	            	isConnectionClickable = true;            		
	                			btnConnect.setClickable(true);
	                		}
	                	}, 1000);
	                }
                }
                break;
            case MESSAGE_DEVICE_NAME:
                break;
            case MESSAGE_TOAST:
            	// Every toast locks the connect button and shows the progress dialog. Only the two
            	// ids below release them, so any other id leaves both in place.
            	isConnectionClickable = false;
        		if(btnConnect!=null)
            	btnConnect.setClickable(false);
            	if(DEBUG) Log.d("ProgressDialog","toast");
        		showProgressDialog();
            	final int toastInt = msg.getData().getInt(TOAST);
            	// These two ids mean the link is gone, so the device leaves ConnectedDeviceList
            	// and the disconnected look is shown. Only the timeout id also raises a warning,
            	// and only while the activity is visible.
            	if((toastInt == R.string.try_conn_timeout)||(toastInt == R.string.connection_break_unexpectedly)){
            		if(TimeoutHandler!=null)
	            		TimeoutHandler.removeCallbacks(TimeoutDialogRunnable);
            		btnConnectDisplay.setChecked(false);
                	diconnectCover.setVisibility(View.VISIBLE);
                	if(listFrag!=null){
                		listFrag.setPreHolderOn(false);
                	}
                	Log.v("VelsaRo", "Device Control Toast 2 Turn off");
	            	if(containerFrag!=null){
	            		containerFrag.setIndicatorOn(false);
	            	}
	            	AppSetting.ConnectedDeviceList.remove(deviceAddress);
	            	Handler h = new Handler();            		
	            	h.postDelayed(new Runnable(){
	            		public void run(){
	            			isConnectionClickable = true;  
	            			if(btnConnect!=null)
	        					btnConnect.setClickable(true);
	            			dismissProgressDialog();
	            			if(MyApplication.isActivityVisible() && getActivity()!=null){
	            				if(toastInt == R.string.try_conn_timeout){
	            					act.showWarningDialog(R.string.title_warning, toastInt);
	            				}
	            			}            	            			
	            		}
	            	}, 1000);
            	}
            	
                break;
            }
        }
    };
    
    /**
	 * Dialog for timeout
	 */
	private Runnable TimeoutDialogRunnable = new Runnable(){
		// Fires when no read arrives within timeout_ms of a write. It sends the disconnect command
		// but clears isDisconnecting straight away, so later replies are still parsed and the
		// queue still advances.
		public void run(){
			doDisconnect();
			isDisconnecting = false;
			act.showWarningDialog(R.string.title_warning, R.string.read_timeout);
		}
	};
    
 	
 	/*
	 * Device Fragment Declaration
	 * 
	 */
    public void init_port(){
    	// Binds the shared views, wires the connect button and posts runPager. Device 0 gets
    	// battery, microphone, binaural and sound space rows with dividers; device 1 gets battery,
    	// microphone and EQ. Any other selectedDevice leaves the image and rows unset.
    	ImageView titleIV = (ImageView)v.findViewById(R.id.device_image);
    	switch(selectedDevice){
        case 0:
         	 titleIV.setImageResource(R.drawable.freq9_image);
            break;
        case 1:
        	 titleIV.setImageResource(R.drawable.freqm_image);
            break;
        }
    	
    	attrContainer = (LinearLayout)v.findViewById(R.id.attrContainer);
    	attrContainer_Left = (LinearLayout)v.findViewById(R.id.attrContainer_Left);
    	attrContainer_Right = (LinearLayout)v.findViewById(R.id.attrContainer_Right);
    	diconnectCover = (MyButton)v.findViewById(R.id.disconnectCover); 
    	btnConnect = (MyToggleButton) v.findViewById(R.id.btnConnect);
		btnConnectDisplay = (ToggleButton) v.findViewById(R.id.btnConnectDisplay);
		btnConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			//Connect/Disconnect function
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("Connection Button","Clicked");
				// isConnectionClickable debounces the button. It stays false until one of four
				// things resets it: a state change to 0, the end of the getDefaultData replies,
				// a timeout or break toast, or a connect that cannot start. State 0 or 1 starts a
				// connect and state 3 starts a disconnect.
				if(isConnectionClickable){
					Log.d("Connection Button","Clickable");
					isConnectionClickable = false;
					btnConnect.setClickable(false);
					if((mChatService.getState() == BluetoothChatService.STATE_NONE)||(mChatService.getState() == 1)){
						Log.d("Connection Button","doConnect");
						doConnect();
					}else if(mChatService.getState() == BluetoothChatService.STATE_CONNECTED){
						Log.d("Connection Button","doDisconnect");
						doDisconnect();							
					}
				}												
			}
		});		
		
		// device_max_life is set here, so it holds 22.0 for device 0 or 21.0 for device 1 only
		// once this post has run.
		runPager = new Runnable() {
			public void run(){
		        switch(selectedDevice){
		        case 0:
		        	device_max_life = 22.0;
		        	addBatteryLayout(attrContainer,"00:00",100);
		        	addDivier(attrContainer);
		        	addMicLayout(attrContainer);
		        	addDivier(attrContainer);
		        	addBMLayout(attrContainer);
		        	addDivier(attrContainer);
		        	addSSLayout(attrContainer);
		            break;
		        case 1:
		        	device_max_life = 21.0;
		        	addBatteryLayout(attrContainer,"00:00",100);
		        	addDivier(attrContainer);
		        	addMicLayout(attrContainer);
		        	addDivier(attrContainer);
		        	addEQLayout(attrContainer);
		            break;
		        }
			}
		};
		handler.post(runPager); 
    }
    
    /**
     * Same wiring as init_port, but the rows are split between attrContainer_Left and
     * attrContainer_Right, and the battery text starts as "0 " followed by the hour string.
     */
    public void init_land(){
    	ImageView titleIV = (ImageView)v.findViewById(R.id.device_image);
    	switch(selectedDevice){
        case 0:
         	 titleIV.setImageResource(R.drawable.freq9_image_land);
            break;
        case 1:
        	 titleIV.setImageResource(R.drawable.freqm_image_land);
            break;
        }
    	attrContainer = (LinearLayout)v.findViewById(R.id.attrContainer);
    	attrContainer_Left = (LinearLayout)v.findViewById(R.id.attrContainer_Left);
    	attrContainer_Right = (LinearLayout)v.findViewById(R.id.attrContainer_Right);
    	diconnectCover = (MyButton)v.findViewById(R.id.disconnectCover); 
    	btnConnect = (MyToggleButton) v.findViewById(R.id.btnConnect);
		btnConnectDisplay = (ToggleButton) v.findViewById(R.id.btnConnectDisplay);
		btnConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			//Connect/Disconnect function
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("Connection Button","Clickable");
				if(isConnectionClickable){
					isConnectionClickable = false;
					btnConnect.setClickable(false);
					if((mChatService.getState() == BluetoothChatService.STATE_NONE)||(mChatService.getState() == 1)){
						Log.d("Connection Button","doConnect");
						doConnect();
					}else if(mChatService.getState() == BluetoothChatService.STATE_CONNECTED){
						Log.d("Connection Button","doDisconnect");
						doDisconnect();	
					}						
				}
			}
		});		
		
		runPager = new Runnable() {
			public void run(){
		        switch(selectedDevice){
		        case 0:
		        	device_max_life = 22.0;
		        	addBatteryLayout(attrContainer_Left,"0 "+getActivity().getResources().getString(R.string.hour),100);
		        	addDivier(attrContainer_Left);
		        	addMicLayout(attrContainer_Left);		        		        	
		        	addBMLayout(attrContainer_Right);
		        	addDivier(attrContainer_Right);
		        	addSSLayout(attrContainer_Right);
		            break;
		        case 1:
		        	device_max_life = 21.0;
		        	addBatteryLayout(attrContainer_Left,"0 "+getActivity().getResources().getString(R.string.hour),100);
		        	addDivier(attrContainer_Left);
		        	addMicLayout(attrContainer_Right);
		        	addDivier(attrContainer_Right);
		        	// For device 1 the EQ row goes to the left column under the battery, while the
		        	// microphone goes to the right.
		        	addEQLayout(attrContainer_Left);
		            break;
		        }
			}
		};
		handler.post(runPager);    	
    }
    
    /**
     * Queues the settings queries for the device: two common ones, then 8002 for device 1 or 8003
     * and 8004 for device 0. It sends the first one at once, and askForDefaultData makes the read
     * handler switch to the connected look when the queue drains.
     */
    private void getDefaultData(){
    	askForDefaultData = true;
    	command_waiting_list.add("8005");
    	command_waiting_list.add("8001");
    	if(selectedDevice==1){
    		command_waiting_list.add("8002");
    	}
    	if(selectedDevice==0){
    		command_waiting_list.add("8003");
    		command_waiting_list.add("8004");
    	}
    	checkNextCommand(command_waiting_list);
    }
    
    /**
     * Each label's text width plus 12 dp; the wider of the two wins. With texts of 40 and 50 px
     * and 12 dp equal to 24 px, this gives 64 and 74, so 74.
     */
    private int getHalfSwitchWidth(TextView tvOn, TextView tvOff){
    	int On_W = AppSetting.getTextWidth(tvOn)+(int)ListAttr.dpToPx(getActivity(),12);
    	int Off_W = AppSetting.getTextWidth(tvOff)+(int)ListAttr.dpToPx(getActivity(),12);
    	return (Off_W>On_W)?Off_W:On_W;
    }
    
    /**
     * Gives both labels the half width and the OnOffLL container twice that, returned as the full
     * switch width: a half of 74 px returns 148. The container's LayoutParams object is changed in
     * place.
     */
    private int setSwitchWidth(View v){
    	TextView Off_View = (TextView)v.findViewById(R.id.txtOff);
		TextView On_View = (TextView)v.findViewById(R.id.txtOn);
		int switchHalfWidth = getHalfSwitchWidth(On_View,Off_View);
		Off_View.setWidth(switchHalfWidth);
		On_View.setWidth(switchHalfWidth);		
		LinearLayout OnOffLL = (LinearLayout)v.findViewById(R.id.OnOffLL);
		ViewGroup.LayoutParams params = OnOffLL.getLayoutParams();
		params.width = switchHalfWidth*2;
		return switchHalfWidth*2;
    }
    
   // Battery Layout
    private void addBatteryLayout(LinearLayout LL,String remainTime, int remain) {
    	// Under the RF_540 flag, the row gets a fixed height of 100 px and fixed padding; the
    	// switch rows use 90 and the EQ row uses 170.
    	View view = inflater.inflate(R.layout.battery, container, false); 
    	if(AppSetting.ResolutionFlag==AppSetting.RF_540){        		        	
    		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,100));
    		view.setPadding(12,20,12,20);
    	}
    	tvRemainTime = ((TextView)view.findViewById(R.id.tvRemainTime));
    	tvRemain 	= ((TextView) view.findViewById(R.id.tvRemain));
    	setBatteryLayout(remainTime,remain);
    	LL.addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Writes the percentage with a percent sign, so 80 becomes "80%".
     */
    private void setBatteryLayout(String remainTime, int remain){    	    	
    	tvRemainTime.setText(remainTime);
    	tvRemain.setText(remain+"%");    	
    }
    
    // Microphone Layout
    private void addMicLayout(LinearLayout LL) {
    	// Each tap queues the opposite microphone setting, chosen from is_Mircophone_on, followed
    	// by 8001, then sends the queue head at once. The switch shows the new state only after
    	// the 51 reply arrives.
    	micView = inflater.inflate(R.layout.microphone, container, false); 
    	if(AppSetting.ResolutionFlag==AppSetting.RF_540){        		        	
    		micView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,90));
    		micView.setPadding(12,20,12,20);
    	}	
    	MyToggleButton micSwitch = (MyToggleButton)micView.findViewById(R.id.OnOffSwitch);
		micSwitch.setWidth(setSwitchWidth(micView));
		micSwitch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {						
				if(!is_Mircophone_on){									
					command_waiting_list.add("4100");	
					command_waiting_list.add("8001");
					checkNextCommand(command_waiting_list);
				}else{	
					command_waiting_list.add("4101");	
					command_waiting_list.add("8001");
					checkNextCommand(command_waiting_list);
				}		
			}
		});    	
    	LL.addView(micView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    // BA Layout
    private void addBMLayout(LinearLayout LL) {
    	// A tap disables the switch until a 53 reply, onResume or a connection state change makes
    	// it tappable again, and ReqBM is set only when asking for on.
    	bmView = inflater.inflate(R.layout.bm, container, false);
    	if(AppSetting.ResolutionFlag==AppSetting.RF_540){        		        	
    		bmView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,90));
    		bmView.setPadding(12,20,12,20);
    	}
    	// The title drops to 12 sp when its text is wider than SETTING_ITEM_LIMIT.
    	TextView tvBmTitle = (TextView)bmView.findViewById(R.id.bmTitle);
    	if(AppSetting.getTextWidth(tvBmTitle)>AppSetting.SETTING_ITEM_LIMIT){
    		tvBmTitle.setTextSize(12);
    	}
    	MyToggleButton bmSwitch = (MyToggleButton)bmView.findViewById(R.id.OnOffSwitch);
		bmSwitch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {						
				arg0.setClickable(false);
				if(!is_BM_on){
					ReqBM = true;
					command_waiting_list.add("4301");
					command_waiting_list.add("8003");
					checkNextCommand(command_waiting_list);
				}else{		
					ReqBM = false;
					command_waiting_list.add("4300");
					command_waiting_list.add("8003");
					checkNextCommand(command_waiting_list);
				}
			}
		});    	
    	LL.addView(bmView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    // SS Layout
    private void addSSLayout(LinearLayout LL) {
    	// Unlike the binaural switch, this one stays tappable while its request is pending; the 54
    	// reply updates it.
    	ssView = inflater.inflate(R.layout.ss, container, false);
    	if(AppSetting.ResolutionFlag==AppSetting.RF_540){        		        	
    		ssView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,90));
    		ssView.setPadding(12,20,12,20);
    	}
    	MyToggleButton ssSwitch = (MyToggleButton)ssView.findViewById(R.id.OnOffSwitch);
		ssSwitch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {						
				if(!is_SS_on){									
					command_waiting_list.add("4401");
					command_waiting_list.add("8004");
					checkNextCommand(command_waiting_list);
				}else{										
					command_waiting_list.add("4400");
					command_waiting_list.add("8004");
					checkNextCommand(command_waiting_list);
				}
			}
		});    	
    	LL.addView(ssView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Each radio button queues its own setting followed by 8002. The 52 reply then selects the
     * matching button, so the radio state follows what the headset reports.
     */
    private void addEQLayout(LinearLayout LL) {
    	View view = inflater.inflate(R.layout.eq, container, false);
    	if(AppSetting.ResolutionFlag==AppSetting.RF_540){        		        	
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,170));
			view.setPadding(12,20,12,20);
		}
    	EQRdGroup = (RadioGroup) view.findViewById(R.id.eqGroup);
    	RadioButton rbFlat = (RadioButton)view.findViewById(R.id.eq_flat);
    	RadioButton rbGame = (RadioButton)view.findViewById(R.id.eq_game);
    	RadioButton rbMusic = (RadioButton)view.findViewById(R.id.eq_music);
    	RadioButton rbChat = (RadioButton)view.findViewById(R.id.eq_chat);
    	RadioButton rbMovie = (RadioButton)view.findViewById(R.id.eq_movie);
    	rbFlat.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				command_waiting_list.add("4205");
				command_waiting_list.add("8002");
				checkNextCommand(command_waiting_list);
			}
		});
    	rbGame.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				command_waiting_list.add("4201");
				command_waiting_list.add("8002");
				checkNextCommand(command_waiting_list);
			}
		});
    	rbMusic.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				command_waiting_list.add("4202");
				command_waiting_list.add("8002");
				checkNextCommand(command_waiting_list);
			}
		});
    	rbChat.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				command_waiting_list.add("4203");
				command_waiting_list.add("8002");
				checkNextCommand(command_waiting_list);
			}
		});
    	rbMovie.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				command_waiting_list.add("4204");
				command_waiting_list.add("8002");
				checkNextCommand(command_waiting_list);
			}
		});
    	LL.addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    // Divider Layout
    private void addDivier(LinearLayout ll) {
    	// Adds an empty ImageView 10 dp high as spacing between rows.
    	ImageView div = new ImageView(getActivity());
		div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)ListAttr.dpToPx(getActivity(),10)));
		ll.addView(div,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)ListAttr.dpToPx(getActivity(),10)));
	}
    
    public void onDestoryView(){
    	super.onDestroyView();
    }
    
    /**
     * The head is removed even when sendMessage drops it for lack of a connection, so that command
     * is not retried. A null or empty list does nothing.
     */
    private void checkNextCommand(ArrayList<String> command_list){
		if(command_list!=null){
			if(command_list.size()>0){
				sendMessage(command_list.get(0));
				command_list.remove(0);
			}
		}
		
	}
      
    /**
     * Sets the toggle and colors the labels: on paints txtOn red with txtOff black, and off paints
     * txtOff grey with txtOn black. It also makes the switch tappable again; v must not be null.
     */
    public void SwitchOnOFF(View v, boolean isChecked){
    	TextView Off_View = (TextView)v.findViewById(R.id.txtOff);
		TextView On_View = (TextView)v.findViewById(R.id.txtOn);
		if(isChecked){
			MyToggleButton micSwitch = (MyToggleButton)v.findViewById(R.id.OnOffSwitch);
			if(micSwitch!=null)
			micSwitch.setChecked(true);
			micSwitch.setClickable(true);
			Off_View.setBackgroundResource(R.color.black);
			On_View.setBackgroundResource(R.color.velsaro_red);
		}else{
			MyToggleButton micSwitch = (MyToggleButton)v.findViewById(R.id.OnOffSwitch);
			if(micSwitch!=null)
			micSwitch.setChecked(false);
			micSwitch.setClickable(true);
			Off_View.setBackgroundResource(R.color.grey_66);
			On_View.setBackgroundResource(R.color.black);
		}
    }
    
    private void showProgressDialog(){
    	// isProgressShowing stops repeated calls from stacking dialogs. It is cleared when the
    	// dialog is dismissed. A dialog already under the tag is replaced by a new one.
    	if(MyApplication.isActivityVisible() && !isProgressShowing){
    		isProgressShowing = true;
    		progress_dialog = (MyProgressDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("progress");    		
    		if(progress_dialog!=null){
    			if(DEBUG) Log.d("ProgressDialog","show 0: "+progress_dialog.toString());
    			// An old dialog under the tag is removed before a fresh one is created, so the tag
    			// names at most the dialog shown last.
    			getActivity().getSupportFragmentManager().beginTransaction().remove(progress_dialog).commit();
    			progress_dialog = null;
    		}
    		if(progress_dialog==null){
    			progress_dialog = new MyProgressDialogFragment().newInstance(false);
    			if(DEBUG) Log.d("ProgressDialog","show 1:"+progress_dialog.toString());	        		
    			// Request code 1001 links the new dialog back to this fragment.
    			progress_dialog.setTargetFragment(this, 1001);
    		}
    		// A dialog that is already resumed is not shown again, and the flag is cleared.
    		if(!progress_dialog.isResumed()){
    			if(DEBUG) Log.d("ProgressDialog","show "+progress_dialog.toString());	        		
    			progress_dialog.show(getActivity().getSupportFragmentManager(), "progress");
    		}else{
    			isProgressShowing = false;
    		}
    	}
	}
    
    /**
     * Only a resumed dialog is dismissed; one that has not reached resumed stays up, and
     * isProgressShowing stays true. dismissAllowingStateLoss lets this run after the activity has
     * saved its state.
     */
    private void dismissProgressDialog(){
    	if(MyApplication.isActivityVisible() && progress_dialog!=null){    		
    		if(progress_dialog.isResumed()){
    			if(DEBUG) Log.d("ProgressDialog","Dismiss: "+progress_dialog.toString());
    			isProgressShowing = false;
	    		progress_dialog.dismissAllowingStateLoss();
    		}    		
    	}
    }
}
