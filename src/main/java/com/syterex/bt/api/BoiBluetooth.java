package com.syterex.bt.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial-port (RFCOMM) link to one Bluetooth device. The handler is told of every state change
 * as what 1 with arg1 the new state, of each paired device as what 5 and of each device found by a
 * scan as what 2; the last two carry "device_name" and "device_addr" in their Bundle. Received
 * bytes gather in a buffer until they are read or purged.
 */
public class BoiBluetooth {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 1 idle, 2 connecting, 3 failed or lost, 4 connected
	private int mState = 1;
	private volatile Handler mHandler;
	private final Context context;
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private ReadThread mReadThread;
	private byte[] mData = new byte[0];
	private boolean isScanRegistered = false;

	public BoiBluetooth(Context cont, Handler handler) {
		context = cont;
		mHandler = handler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public boolean isEnabled() {
		return mAdapter.isEnabled();
	}

	public void setBluetoothOn() {
		mAdapter.enable();
	}

	public void setBluetoothStateToOn() {
		setBluetoothOn();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	/**
	 * Connects in the background; a call while a connect is running is ignored.
	 */
	public synchronized void connect(final String address) {
		if (mState == 2) return;
		closeSocket();
		setState(2);
		new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
					mAdapter.cancelDiscovery();
					socket.connect();
					connected(socket);
				} catch (Exception e) {
					Log.i("aaa", "connect fail " + e);
					connectFail();
				}
			}
		}.start();
	}

	private synchronized void connected(BluetoothSocket socket) throws IOException {
		// disconnect() was called while connecting
		if (mState != 2) {
			socket.close();
			return;
		}
		mSocket = socket;
		mOutStream = socket.getOutputStream();
		mReadThread = new ReadThread(socket.getInputStream());
		mReadThread.start();
		setState(4);
	}

	private synchronized void connectFail() {
		if (mState == 2) setState(3);
	}

	private synchronized void connectionLost(ReadThread thread) {
		// a reader of a link that was already closed here says nothing
		if (mReadThread == thread) {
			closeSocket();
			setState(3);
		}
	}

	public synchronized void disconnect() {
		closeSocket();
		setState(1);
	}

	private void closeSocket() {
		mReadThread = null;
		mOutStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
	}

	private class ReadThread extends Thread {
		private final InputStream mInStream;

		ReadThread(InputStream in) {
			mInStream = in;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while ((bytes = mInStream.read(buffer)) > 0) {
					addData(buffer, bytes);
				}
			} catch (IOException e) {
			}
			connectionLost(this);
		}
	}

	private synchronized void addData(byte[] buffer, int bytes) {
		byte[] data = Arrays.copyOf(mData, mData.length + bytes);
		System.arraycopy(buffer, 0, data, mData.length, bytes);
		mData = data;
	}

	public synchronized int getDataLength() {
		return mData.length;
	}

	public synchronized void purgeData() {
		mData = new byte[0];
	}

	/**
	 * Returns the buffered bytes from start to end, both included, as far as they are buffered, and
	 * takes them out of the buffer when remove is true.
	 */
	public synchronized byte[] bt_read(boolean remove, int start, int end) {
		int to = Math.min(end + 1, mData.length);
		if (start >= to) return new byte[0];
		byte[] ret = Arrays.copyOfRange(mData, start, to);
		if (remove) {
			byte[] data = new byte[mData.length - ret.length];
			System.arraycopy(mData, 0, data, 0, start);
			System.arraycopy(mData, to, data, start, mData.length - to);
			mData = data;
		}
		return ret;
	}

	public void bt_write(byte[] data) {
		OutputStream out;
		synchronized (this) {
			out = mOutStream;
		}
		if (out == null) return;
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.i("aaa", "bt_write fail " + e);
		}
	}

	public void getBoundDevices() {
		for (BluetoothDevice device : mAdapter.getBondedDevices())
			sendDevice(5, device);
	}

	public void scan() {
		if (!isScanRegistered) {
			context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			isScanRegistered = true;
		}
		mAdapter.startDiscovery();
	}

	public void Pair(String address, String pin) {
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		device.setPin(pin.getBytes());
		device.createBond();
	}

	private void sendDevice(int what, BluetoothDevice device) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		bundle.putString("device_addr", device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context cont, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			sendDevice(2, device);
		}
	};
}
