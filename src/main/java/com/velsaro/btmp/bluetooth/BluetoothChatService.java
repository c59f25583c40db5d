/*
 * Runs one headset link at a time as a small state machine: connect() starts a ConnectThread,
 * which on success hands its socket to connected(), which starts a ConnectedThread that reads
 * until the stream fails. Each callback from a worker passes the worker itself, and the
 * synchronized receivers drop it when that worker is no longer the current one, so a thread
 * cancelled by connect() or stop() reports nothing. mState and both thread fields are shared by
 * the caller and the workers and change only under the object's lock.
 */
package com.velsaro.btmp.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.fragment.DeviceControlFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Keeps one RFCOMM link to a headset: a thread that connects, then a thread that reads. Each
 * state change, read, write and failure is sent to the handler with DeviceControlFragment's
 * message codes.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	/**
	 * These codes travel as arg1 of MESSAGE_STATE_CHANGE, so the handler compares against these
	 * constants.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Sends later messages to another handler, such as that of a new page for the same device.
	 */
	public synchronized void setHandelr(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(DeviceControlFragment.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any link and connects to the device. The app's headsets all take the secure socket of
	 * AppSetting.MY_UUID, whatever the secure flag says.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Cancelling first closes any old socket; the old threads then fail their own identity
		// check and stay silent.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// CONNECTING is set after start(), but both happen under the lock, and the new thread's
		// callbacks need that lock too, so the CONNECTED or NONE they set can never be overwritten
		// by this call.
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Writes to the connected headset; nothing is written while not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// Under the lock, STATE_CONNECTED implies mConnectedThread is set, because connected()
		// assigns it before setState, and connectionLost() and cancelThreads() clear it together
		// with a state change. The write itself runs outside the lock, so a slow stream does not
		// block the other methods.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Called only from connect() and stop(), which already hold the lock.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
		// A thread that was replaced or cancelled in the meantime is ignored; cancel() has already
		// closed its socket.
		if (mConnectThread != from)
			return;
		mConnectThread = null;
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			Log.e(TAG, "streams not created", e);
			ended(R.string.connection_break_unexpectedly);
			return;
		}
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	private synchronized void connectionFailed(ConnectThread from) {
		if (mConnectThread != from)
			return;
		mConnectThread = null;
		ended(R.string.try_conn_timeout);
	}

	private synchronized void connectionLost(ConnectedThread from) {
		if (mConnectedThread != from)
			return;
		mConnectedThread = null;
		ended(R.string.connection_break_unexpectedly);
	}

	/**
	 * The toast goes out before STATE_NONE through the same handler, so the handler sees the
	 * reason before the state change.
	 */
	private void ended(int toast) {
		Message msg = mHandler.obtainMessage(DeviceControlFragment.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putInt(DeviceControlFragment.TOAST, toast);
		msg.setData(bundle);
		msg.sendToTarget();
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(AppSetting.MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			connected(this, mmSocket);
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					// read() returns -1 at the end of the stream; turning that into an IOException
					// sends it down the same lost-link path as a failed read.
					if (bytes < 0)
						throw new IOException("end of stream");
					// A copy of the bytes is sent because the next read fills the same buffer
					// again while the handler may still hold this message.
					mHandler.obtainMessage(DeviceControlFragment.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					connectionLost(this);
					break;
				}
			}
		}

		/**
		 * MESSAGE_WRITE goes out before the bytes, so that the reply's MESSAGE_READ follows it.
		 */
		public void write(byte[] buffer) {
			mHandler.obtainMessage(DeviceControlFragment.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close of connected socket failed", e);
			}
		}
	}
}
