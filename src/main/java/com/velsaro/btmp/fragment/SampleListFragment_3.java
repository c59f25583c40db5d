/*
 * Shows an expandable list whose groups are the active device categories read from the DeviceCat
 * table and whose children are Bluetooth devices whose name equals a category name.
 * onActivityCreated calls fillData, which builds the shared groups and childs maps, seeds them
 * with paired devices and installs the adapter and click listeners. Between onResume and onPause a
 * BluetoothReceiver adds discovered devices to the same child lists and refreshes the adapter.
 * Group and child clicks cancel discovery, move the pressed highlight, record the choice in static
 * AppSetting fields (whatClicked 1 for a group, 2 for a child) and hand a new content fragment to
 * MainActivity.
 */
package com.velsaro.btmp.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SampleListFragment_3 extends ExpandableListFragment {

    private static final int						REQUEST_ENABLE_BT	= 1;
    /**
     * Root view returned from onCreateView; kept only as a field.
     */
    private View									v;
    /**
     * Re-fetched from BluetoothAdapter.getDefaultAdapter() in onStart, searchForDevices and
     * fillData; null on hardware without Bluetooth.
     */
    private BluetoothAdapter						bluetoothAdapter	= null;
    /**
     * A new instance is created by each searchForDevices call and registered for both the found
     * and the discovery-finished actions.
     */
    private BluetoothReceiver						bluetoothReceiver	= null;

    private ImageLoader								iL;
    /**
     * Keyed by category name, which is also the Bluetooth device name a child must carry to join
     * that group.
     */
    private HashMap<String, SampleItem>				groups;
    /**
     * Same keys as groups; each list is shared by reference with the adapter, so additions made by
     * the receiver show up after notifyDataSetChanged.
     */
    private HashMap<String, ArrayList<BluetoothDevice>>	childs;

    /**
     * Holder of the row that currently shows the pressed colour, so the next click can restore
     * that row's normal background.
     */
    private ViewHolder								preHolder;

    private static final String						logTag				= "Bluetooth";

    private MyExpandableListAdapter					adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's own root layout parameters are not
        // applied against a container.
        v = inflater.inflate(R.layout.list_2, null);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across activity recreation; onCreateView and
        // onActivityCreated still run again, so fillData rebuilds the list.
        setRetainInstance(true);
    }

    /**
     * Maps a category's normal icon resource to its "on" variant, scaled to half size, and sets it
     * as the button's left drawable; any unmatched resource falls back to the freqm "on" icon.
     */
    public void setIconOn(int condition, Button btn) {
        Drawable icon;
        switch (condition) {
            case R.drawable.icon_ctrlr:
                icon = resizeRes(R.drawable.icon_ctrlr_on, 0.5f);
                break;
            case R.drawable.icon_fpge:
                icon = resizeRes(R.drawable.icon_fpge_on, 0.5f);
                break;
            case R.drawable.icon_freq9:
                icon = resizeRes(R.drawable.icon_freq9_on, 0.5f);
                break;
            case R.drawable.icon_freqm:
                icon = resizeRes(R.drawable.icon_freqm_on, 0.5f);
                break;
            case R.drawable.icon_fsge:
                icon = resizeRes(R.drawable.icon_fsge_on, 0.5f);
                break;
            case R.drawable.icon_mous9:
                icon = resizeRes(R.drawable.icon_mous9_on, 0.5f);
                break;
            case R.drawable.icon_ratm:
                icon = resizeRes(R.drawable.icon_ratm_on, 0.5f);
                break;
            default:
                icon = resizeRes(R.drawable.icon_freqm_on, 0.5f);
                break;
        }
        if (icon != null) {
            icon.setBounds(10, 10, 10, 10);
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null,
                    null, null);
        }
    }

    /**
     * Inverse of setIconOn: maps an "on" icon resource back to its normal variant at half size,
     * with the same freqm fallback for unmatched values.
     */
    public void setIconOff(int condition, Button btn) {
        Drawable icon;
        switch (condition) {
            case R.drawable.icon_ctrlr_on:
                icon = resizeRes(R.drawable.icon_ctrlr, 0.5f);
                break;
            case R.drawable.icon_fpge_on:
                icon = resizeRes(R.drawable.icon_fpge, 0.5f);
                break;
            case R.drawable.icon_freq9_on:
                icon = resizeRes(R.drawable.icon_freq9, 0.5f);
                break;
            case R.drawable.icon_freqm_on:
                icon = resizeRes(R.drawable.icon_freqm, 0.5f);
                break;
            case R.drawable.icon_fsge_on:
                icon = resizeRes(R.drawable.icon_fsge, 0.5f);
                break;
            case R.drawable.icon_mous9_on:
                icon = resizeRes(R.drawable.icon_mous9, 0.5f);
                break;
            case R.drawable.icon_ratm_on:
                icon = resizeRes(R.drawable.icon_ratm, 0.5f);
                break;
            default:
                icon = resizeRes(R.drawable.icon_freqm, 0.5f);
                break;
        }
        if (icon != null) {
            icon.setBounds(10, 10, 10, 10);
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null,
                    null, null);
        }
    }

    /**
     * Acts only when the last click was on a child row (whatClicked == 2); preHolder.id holds that
     * row's normal group icon, which is the key setIconOn expects, so the recorded device row
     * switches between connected and normal icons.
     */
    public void setPreHolderOn(boolean isOn) {
        if (preHolder != null && AppSetting.whatClicked == 2) {
            if (isOn) setIconOn(preHolder.id, preHolder.btn);
            else setIconOff(preHolder.id, preHolder.btn);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Does nothing unless an adapter exists and is enabled, so a disabled radio is never scanned.
     */
    public void searchForDevices() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            //Register BroadcastReceiver for Search.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            bluetoothReceiver = new BluetoothReceiver();
            // One receiver object is registered twice, once per action, and a single
            // unregisterReceiver call later removes both registrations.
            getActivity().registerReceiver(bluetoothReceiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            getActivity().registerReceiver(bluetoothReceiver, filter);

            // If we're already discovering, stop it
            if (bluetoothAdapter.isDiscovering()) {
                // Cancelling a running scan first makes startDiscovery begin a fresh scan.
                bluetoothAdapter.cancelDiscovery();
            }
            //Start Discovery.
            Log.d("BTDevice", "----StartSearch----");
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Both calls share one try block: a null adapter or a receiver that is not registered throws,
     * the exception is swallowed, and any call after the failing one in the block is skipped.
     */
    public void stopSearchDevice() {
        Log.d("BTDevice", "----StopSearch----");
        try {
            bluetoothAdapter.cancelDiscovery();
            getActivity().unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            //Catch exception here, included but not limited to IllegalArgumentException.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only while the fragment is resumed; onPause stops it and unregisters the
        // receiver.
        searchForDevices();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSearchDevice();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After onPause has already unregistered the receiver this call usually throws
            // IllegalArgumentException, which the catch absorbs.
            getActivity().unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            //Catch exception here, included but not limited to IllegalArgumentException.
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The static flag is set before any check, so the enable prompt or the warning dialog
        // appears at most once while AppSetting.AskedForBT stays true.
        if (!AppSetting.AskedForBT) {
            AppSetting.AskedForBT = true;
            if (bluetoothAdapter != null) {
                // The enable request is only made while the main fragment is the one displayed;
                // onActivityResult ignores the answer, and the next onResume starts a scan only if
                // the adapter is by then enabled.
                if (!bluetoothAdapter.isEnabled() && AppSetting.displayed_Frag_index == AppSetting.Frag_Main) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else {
                //if Bluetooth is not available, show dialog.
                MyDialogFragment newFragment = MyDialogFragment.newInstance(
                        R.string.title_warning, R.string.bt4_is_not_supported);
                newFragment.show(getActivity().getSupportFragmentManager(), "Warning");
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
        iL = new ImageLoader(getActivity());
        fillData();
    }

    private void fillData() {
        // Builds the list once per onActivityCreated; with no matching rows the adapter and
        // listeners are not set and groups and childs keep their earlier values, null on first
        // run.
        ExpandableListView lv = getExpandableListView();

        //Connect DataBase(SQLite), get readable database to read data from table.
        MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(),
                AppSetting.dbname, null, AppSetting.dbversion, null, null,
                null);
        StringBuffer table = new StringBuffer();
        table.append("DeviceCat a Left Join Image b ");
        table.append("on a.DeviceCat_list_image = b.Image_id");
        StringBuffer where = new StringBuffer();
        where.append("a.DeviceCat_state = 1");
        String[] column = {
                "a.DeviceCat_id as _id",
                "a.DeviceCat_type",
                "b.Image_path",
                "a.DeviceCat_name",
                "a.DeviceCat_html_name"
        };
        // Column order matters: index 0 is the category id, 1 the type, 3 the name used as the map
        // key, 4 the HTML label.
        Cursor c = db.select(table.toString(),
                column, where.toString(), null,
                null, null, null);
        if (c.getCount() > 0) {
            groups = new HashMap<String, SampleItem>();
            childs = new HashMap<String, ArrayList<BluetoothDevice>>();
            while (c.moveToNext()) {
                // Integer.parseInt throws NumberFormatException if the id or type column holds
                // null or non-numeric text.
                int id = Integer.parseInt(c.getString(0));
                int deviceTypeID = Integer.parseInt(c.getString(1));
                String DeviceName = c.getString(3);
                //Each foreach Cursor loop, add groups HashMap, with key
                //device name and iconRes ID.
                int icon;
                // Chooses the normal icon from the category id, for example id 3 gives icon_fsge;
                // ids outside 0 to 5 get icon_freqm.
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
                // Rows sharing a name overwrite each other, so only the last such row survives and
                // its child list starts empty again.
                groups.put(DeviceName, new SampleItem(id, icon, c.getString(4)));
                
                //Create an ArrayList for each item in device type array.
                childs.put(DeviceName, new ArrayList<BluetoothDevice>());
            }

            //close Cursor and connection.
            c.close();
            db.close();

            //Get paired device list from BluetoothAdapter.
            //This code runs before the Discovery process.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Paired devices are added before discovery begins, so known devices appear without
            // waiting for a scan.
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.getBondedDevices().size() > 0) {
                    ArrayList<BluetoothDevice> pairedList = new ArrayList<BluetoothDevice>(bluetoothAdapter.getBondedDevices());
                    BluetoothDevice btDevice;
                    for (int j = 0; j < pairedList.size(); j++) {
                        btDevice = pairedList.get(j);
                        //If Device I read has Name string, and its Name field
                        //match Device Name that I set at database, and this device
                        //is not contained in child ArrayList, then add this device
                        //to its child ArrayList.
                        if (btDevice.getName() != null
                                && btDevice.getName().length() > 0
                                && childs != null
                                && childs.get(btDevice.getName()) != null
                                && !childs.get(btDevice.getName()).contains(btDevice)) {
                            childs.get(btDevice.getName()).add(btDevice);
                        }
                    }
                }
            }
            //Pass two HashMap to adapter.
            adapter = new MyExpandableListAdapter(groups, childs);
            lv.setAdapter(adapter);
            
            //Set all groups expanded for easy operation.
            if (childs.size() > 0) {
                // childs has the same keys as groups, so this expands every group position from 0
                // to the group count minus one.
                for (int i = 0; i < childs.size(); i++) {
                    lv.expandGroup(i);
                }
            }

            lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView elv,
                        View view, int groupPosition, long id) {
                    //Stop Discovery.
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        // Discovery is stopped on every selection because the next content
                        // fragment takes over.
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // Restores the previously pressed row with the same parity rule the adapter
                    // uses: an odd group position gets light grey, an even one white; for example
                    // group 3 gets light grey.
                    if (preHolder != null && AppSetting.whatGroupClicked > -1) {
                        if (AppSetting.whatGroupClicked % 2 == 1) {
                            preHolder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);
                        } else {
                            preHolder.rl.setBackgroundResource(R.drawable.list_row_bg_white);                            
                        }
                    }
                    // The tag is the ViewHolder attached when the adapter inflated the row.
                    ViewHolder vh = (ViewHolder) view.getTag();
                    vh.rl.setBackgroundResource(R.color.list_pressed);

                    //Set selectedDevicePage as 0, means go to default position.
                    AppSetting.selectedDevicePage = 0;

                    //Get long group id and cast to integer then pass to
                    //DeviceCatFragment to create a new instance.
                    Fragment newContent = new DeviceCatFragment().newInstance(
                            (int) adapter.getGroupId(groupPosition));

                    //Set currently displayed Fragment index.
                    AppSetting.displayed_Frag_index = AppSetting.Frag_Device_Spec;
                    
                    //Set selectedDeviceType, for what Fragment create at last time.
                    AppSetting.selectedDeviceType = (int) adapter.getGroupId(groupPosition);
                    
                    //Call switchContent function, to switch content fragment 
                    //with new instance.
                    switchFragment(newContent);                    

                    // Remembered so the next click can undo this row's highlight.
                    preHolder = vh;
                    
                    //Set what view was clicked.
                    AppSetting.whatClicked = 1;
                    AppSetting.whatGroupClicked = groupPosition;
                    // Returning true consumes the click, so the group does not toggle between
                    // expanded and collapsed.
                    return true;
                }
            });
            lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View view,
                        int groupPosition, int childPosition, long id) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // Same restore-then-highlight sequence as the group listener; child rows use
                    // their group position for parity too.
                    if (preHolder != null && AppSetting.whatGroupClicked > -1) {
                        if (AppSetting.whatGroupClicked % 2 == 1) {
                            preHolder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);
                        } else {
                            preHolder.rl.setBackgroundResource(R.drawable.list_row_bg_white);                            
                        }
                    }
                    ViewHolder vh = (ViewHolder) view.getTag();
                    vh.rl.setBackgroundResource(R.color.list_pressed);
                    
                    //Create a new instance, then pass device type Id,
                    //current in Child view parent Group Id and current
                    //Child view string set as Device Address.
                    //Last Boolean indicates this page is opened from the
                    //Device list Fragment.
                    Fragment newContent = DeviceFragment.newInstance(
                            (int) (adapter.getGroupId(groupPosition)),
                            adapter.getChild(groupPosition, childPosition), true);
                    
                    //Switch Fragment.
                    switchFragment(newContent);
                    AppSetting.displayed_Frag_index = AppSetting.Frag_Device_Control;
                    AppSetting.selectedDeviceType = (int) adapter.getGroupId(groupPosition);
                    
                    AppSetting.selectedDevicePage = 0;
                    
                    //Set selectedDevice id the currently selected Device.
                    AppSetting.selectedDevice = adapter.getChild(groupPosition,
                            childPosition);
                    preHolder = vh;

                    // whatClicked 2 enables both the child re-highlight in getChildView and
                    // setPreHolderOn.
                    AppSetting.whatClicked = 2;
                    AppSetting.whatGroupClicked = groupPosition;
                    // Returning true marks the child click as handled by this listener.
                    return true;
                }
            });
        } else {
            c.close();
            db.close();
        }
    }

    /**
     * Returns without switching when the fragment is not attached, and switches only when the host
     * is MainActivity; any other host leaves the content unchanged.
     */
    private void switchFragment(Fragment fragment) {

        if (getActivity() == null) // Getting null bug
            return;

        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();
            fca.switchContent(fragment);
        }
    }

    /**
     * Scales a bitmap resource by ratio with rounding, for example a 45 by 30 bitmap at 0.5
     * becomes 23 by 15; the resource must be a BitmapDrawable or the cast throws
     * ClassCastException, and getActivity() must be non-null.
     */
    private Drawable resizeRes(int res_id, float ratio) {
        Bitmap d = ((BitmapDrawable) (getActivity().getResources().getDrawable(res_id)))
                .getBitmap();
        int newH = Math.round(d.getHeight() * ratio);
        int newW = Math.round(d.getWidth() * ratio);
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(d, newW, newH, true);
        return new BitmapDrawable(getActivity().getResources(), bitmapOrig);
    }

    /**
     * Stored as the row view's tag; id is the normal icon resource of the row's group, later used
     * to pick the on or off variant.
     */
    private class ViewHolder {
        private Button btn;
        private RelativeLayout rl;
        private int id;
    }

    /**
     * Reads the shared groups and childs maps through key arrays taken once at construction, so
     * added devices appear after notifyDataSetChanged but categories added to the maps later would
     * not.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private HashMap<String, SampleItem> groups;
        private HashMap<String, ArrayList<BluetoothDevice>> childs;
        private String[] mGroupKeys;
        private String[] mChildKeys;

        public MyExpandableListAdapter(HashMap<String, SampleItem> groups,
                HashMap<String, ArrayList<BluetoothDevice>> childs) {
            this.groups = groups;
            this.childs = childs;
            // Position i in these arrays is the group at list position i; both are built from maps
            // filled with the same keys in the same sequence.
            mGroupKeys = groups.keySet().toArray(new String[groups.size()]);
            mChildKeys = childs.keySet().toArray(new String[childs.size()]);
        }

        @Override
        public String getChild(int groupID, int childID) {
            // Looks up the group's list through the key array and returns the device's address.
            return childs.get(mChildKeys[groupID]).get(childID).getAddress();
        }

        @Override
        public long getChildId(int groupID, int childID) {
            // The child id is just its position, which shifts when the receiver inserts devices at
            // the front.
            return childID;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates and wires a holder only for new rows; recycled rows reuse the holder from
            // their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.row_child, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_rl);
                holder.btn = (Button) convertView.findViewById(R.id.btnRow);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (groupPosition % 2 == 1) {
                holder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);
            } else {
                holder.rl.setBackgroundResource(R.drawable.list_row_bg_white);
            }
            // Records the group's normal icon so setPreHolderOn can later switch this row's icon.
            holder.id = getGroup(groupPosition).iconRes;
            
            //Restore pre-selected view.
            if (AppSetting.whatClicked == 2
                    && AppSetting.selectedDevice.equals(childs.get(mChildKeys[groupPosition]).get(childPosition).getAddress())) {
                preHolder = holder;
                AppSetting.whatGroupClicked = groupPosition;
                holder.rl.setBackgroundResource(R.color.list_pressed);
            }
            
            //if "connected" BT Device list contains this device, then set its 
            //icon to "on" state and location offset as 10.
            if (AppSetting.ConnectedDeviceList.containsKey(childs.get(mChildKeys[groupPosition]).get(childPosition).getAddress())) {
                setIconOn(getGroup(groupPosition).iconRes, holder.btn);                
            } else {
                Drawable icon = resizeRes(getGroup(groupPosition).iconRes, 0.5f);
                icon.setBounds(10, 10, 10, 10);
                holder.btn.setCompoundDrawablesWithIntrinsicBounds(icon, null,
                null, null);
            }
            
            // Child rows show the group's HTML label rather than the device's own name.
            holder.btn.setText(Html.fromHtml(getGroup(groupPosition).tag));
            Log.d("List", "getChildView added");
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the devices currently in the group's shared list, which grows as discovery
            // finds matches.
            return childs.get(mChildKeys[groupPosition]).size();
        }

        @Override
        public SampleItem getGroup(int groupPosition) {
            return groups.get(mGroupKeys[groupPosition]);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Returns the category id from the database, not the list position.
            return groups.get(mGroupKeys[groupPosition]).itemID;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.row, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_rl);
                holder.btn = (Button) convertView.findViewById(R.id.btnRow);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (groupPosition % 2 == 1) {
                holder.rl.setBackgroundResource(R.drawable.list_row_bg_lightgrey);                
            } else {
                holder.rl.setBackgroundResource(R.drawable.list_row_bg_white);
            }
            
            // Re-highlights the group whose category id matches the last clicked group type and
            // makes it the current preHolder.
            if (AppSetting.whatClicked == 1
                    && AppSetting.selectedDeviceType == groups.get(mChildKeys[groupPosition]).itemID) {
                preHolder = holder;
                AppSetting.whatGroupClicked = groupPosition;
                holder.rl.setBackgroundResource(R.color.list_pressed);
            }
            holder.id = getGroup(groupPosition).iconRes;
            // Group rows use the icon at its full resource size, unlike the half-size icons in
            // child rows.
            Drawable icon = getActivity().getResources().getDrawable(getGroup(groupPosition).iconRes);
            holder.btn.setCompoundDrawablesWithIntrinsicBounds(icon, null,
                    null, null);
            // The HTML label from DeviceCat_html_name is rendered with Html.fromHtml.
            holder.btn.setText(Html.fromHtml(getGroup(groupPosition).tag));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // False because child ids are positions that change when devices are inserted.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One category row: itemID is DeviceCat_id, iconRes the normal icon chosen in fillData, tag
     * the HTML label.
     */
    private class SampleItem {
        public int itemID;
        public int iconRes;
        public String tag;

        public SampleItem(int itemID, int iconRes, String tag) {
            this.itemID = itemID;
            this.iconRes = iconRes;
            this.tag = tag;
        }
    }

    /**
     * Handles scan broadcasts: moves matching devices to the front of their group's list and, when
     * a scan ends, either restarts or cancels discovery depending on AppSetting.isBehindShowing.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BTDevice", "Action:" + action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice bluetoothDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                    if (bluetoothDevice.getName() != null
                            && bluetoothDevice.getName().length() > 0) {
                        Log.d("BTDevice", "BTDeviceName :" + bluetoothDevice.getName());
                    }
                    // The childs null check covers a broadcast arriving before fillData has built
                    // the maps; a name matching no category is ignored.
                    if (childs != null && childs.get(bluetoothDevice.getName()) != null) {
                        // Devices in the connected list keep their current place; others are
                        // removed and re-inserted at index 0, so a device appears once and the
                        // most recently found device comes first.
                        if (!AppSetting.ConnectedDeviceList.containsKey(bluetoothDevice.getAddress())) {
                            if (childs.get(bluetoothDevice.getName()).contains(bluetoothDevice)) {
                                childs.get(bluetoothDevice.getName()).remove(bluetoothDevice);
                            }
                            childs.get(bluetoothDevice.getName()).add(0, bluetoothDevice);
                        }
                        // The adapter refresh is posted to the UI thread, which it requires;
                        // getActivity() must be non-null when the broadcast arrives.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("BTDevice", "Finish and Restart Discovery ");
                if (AppSetting.isBehindShowing) {
                    // Starting discovery again when a scan finishes keeps scanning continuously
                    // while AppSetting.isBehindShowing is true.
                    bluetoothAdapter.startDiscovery();
                } else {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }
    }
}
