package com.velsaro.btmp.myClass;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.velsaro.btmp.bluetooth.BluetoothChatService;
import com.velsaro.btmp.bluetooth.BytesTrans;

/**
 * Holds one remote device, its address and the chat service used to talk to it.
 */
public class ConnectedBTDevice {
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device;
	private String deviceMacAddress;
	private BluetoothChatService chatService;
	private static final String MSG_TAG = "Bluetooth Message";
	private static final String ERROR_TAG = "Bluetooth Error";
    private static final boolean D = false;
    
    public ConnectedBTDevice(BluetoothDevice device, BluetoothChatService chatService){
    	this.device = device;
    	this.deviceMacAddress = device.getAddress();
    	this.chatService = chatService;
    }
    
    public ConnectedBTDevice(String deviceMacAddress, BluetoothChatService chatService){
    	this.deviceMacAddress = deviceMacAddress;
        if(mBluetoothAdapter != null)
        {
        	if(!mBluetoothAdapter.isEnabled())
        	{
        	}
        }
    	this.device = mBluetoothAdapter.getRemoteDevice(deviceMacAddress);
    	this.chatService = chatService;
    }
    
    public BluetoothDevice getConnectedDevice(){
    	return device;
    }
    
    public String getConnectedDeviceAddress(){
    	return deviceMacAddress;
    }
    
    public BluetoothChatService getService(){
    	return chatService;
    }
    
    public void DisconnectDevice(){
        // The hex string is written only if the service is connected.
        sendMessage("4801");   // Send disconnect flag to the device
        Handler closeHander = new Handler();
        // The service is stopped 1.5 s after the disconnect message, giving the write time to go
        // out.
        closeHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatService != null) {
                }
                // Stop the Bluetooth chat services
                chatService.stop();
            }
        }, 1500); //Keep 1.5 sec delay time
    }
    
    /**
     * The message is a hex string converted to bytes. An empty string writes nothing, and nothing
     * is written unless getState() returns STATE_CONNECTED.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
        	byte[] send = BytesTrans.hexStringToByteArray(message);
            chatService.write(send);
        }
    }
}
