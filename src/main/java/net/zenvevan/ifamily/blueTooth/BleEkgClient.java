/*
 * Drives a BLE download of a fixed-size EKG byte recording from one device, using the base
 * client's connection and write helpers. Control passes through GATT callbacks in a fixed order.
 * Service discovery finds the notify and write characteristics, doOp enables notifications, and
 * the descriptor-write callback sends the Android-mode command. That write's confirmation
 * schedules the serial-number query, and the reply is checked against the expected serial before
 * the data request goes out. Data notifications are copied into mEKGData at mDataPos, each one
 * acknowledged, until an end packet reports completion.
 */
package net.zenvevan.ifamily.blueTooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import net.zenvevan.ifamily.util.MyUtil;

public class BleEkgClient extends BTLeClient
{
	
	/**
	 * Only the service with this UUID is searched; its two characteristics below are the notify
	 * reader and the command writer.
	 */
	public static final UUID S_Transparent = UUID.fromString("0000abf6-0000-1000-8000-00805f9b34fb");
	public static final UUID S_TransWrite = UUID.fromString("0000abf7-0000-1000-8000-00805f9b34fb");
	public static final UUID S_TransNotify = UUID.fromString("0000abf8-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Commands are written unchanged through writeChar; none are built at run time.
	 */
	public final static byte[] C_GET_SERIAL_NO = {0x55, (byte)0xAA, 0x01, 0x00, (byte)0xFE};
	public final static byte C_BYTE_VALUE_1 = 0x01;
	/**
	 * Its third byte equals C_BYTE_VALUE_5, which is how onCharacteristicWrite recognises this
	 * command's confirmation.
	 */
	public final static byte[] C_SET_SYS_ANDROID = {0x55, (byte)0xAA, 0x05, C_BYTE_VALUE_1, (byte)0xFB};
	public final static byte[] C_DATA_ACK = {0x55, (byte)0xAA, 0x03, 0x00, (byte)0xFC};
	public final static byte C_BYTE_VALUE_5 = 0x05;
	public final static byte[] C_GET_DATA = {0x55, (byte)0xAA, 0x04, 0x00, (byte)0xFB};
	
	private static final int EKG_DATA_SIZE = 8000;
	/**
	 * Fixed 8000-byte buffer; restarting resets only mDataPos, so bytes past the last write keep
	 * their earlier contents.
	 */
	private byte[] mEKGData = new byte[EKG_DATA_SIZE];
	private int mDataPos;
	
	public BleEkgClient(BTCallbackActivity activity, String serialNo)
	{	super(activity, "IGNE-161", serialNo);	}
	
	@Override
	protected BluetoothGattCallback createGattConnCallback()
	{
		return new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int statusCode, int newState)
			{
				super.onConnectionStateChange(gatt, statusCode, newState);
				handleConnectionChange(gatt, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					ListIterator<BluetoothGattService> it = gatt.getServices().listIterator();
					
					while (it.hasNext())
					{
						BluetoothGattService bgs = it.next();
						Log.d("GATT", "service:" + bgs.getUuid().toString());
						
						// compareTo returns 0 only for equal UUIDs, so every other service is
						// skipped.
						if(S_Transparent.compareTo(bgs.getUuid()) != 0)
							continue;
						
						List<BluetoothGattCharacteristic> charlist = bgs.getCharacteristics();
						for (BluetoothGattCharacteristic bgc : charlist)
						{
							UUID uuid = bgc.getUuid();
							Log.d("GATT", "char:" + uuid.toString());
							
							if(S_TransNotify.compareTo(uuid) == 0)
							{
								mGattInfo.reader = bgc;
								mGattInfo.gatt.setCharacteristicNotification(bgc, true);
								Log.d("BP","notify interface found");
							}
							else if(S_TransWrite.compareTo(uuid) == 0)
							{
								mGattInfo.writer = bgc;
								Log.d("BP","transparent write found");
							}
						}
					}
					
					// The download starts only when both characteristics were found; otherwise the
					// callback ends with nothing sent.
					if(mGattInfo.reader != null && mGattInfo.writer != null)
						doOp();
				}
				else
				{
					Log.w("GATT", "onServicesDiscovered received: " + status);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
			{
				super.onCharacteristicWrite(gatt, characteristic, status);
				
				UUID uuid = characteristic.getUuid();
				byte[] value = characteristic.getValue();
				
				value = characteristic.getValue();
				
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					if (value != null)
					{
						Log.d("GAT ekg write char", "successful=" + MyUtil.bytesToHexString(value));
						
						// Index 2 of the confirmed write decides the next step; only the
						// set-Android command triggers the serial query, 300 ms later on mHandler.
						if(value[2] == C_BYTE_VALUE_5)
						{
							mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{	sendGetSerialNo();	}
								
							}, 300);
						}
							
					}
				}
				else
				{
					Log.d("GAT measure write char", "failed. uuid " + characteristic.getUuid().toString());
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
			{
				super.onCharacteristicChanged(gatt, characteristic);
				
				UUID uuid = characteristic.getUuid();
				byte[] value = characteristic.getValue();
				
				value = characteristic.getValue();
				if (value == null || value.length < 3)
					return;
				Log.d("EKG", "notify:" + MyUtil.bytesToHexString(value));
				Log.d("EKG", "byte0=" + MyUtil.ToInt(value[0]));
				
				// value[0] is sign-extended to int, so this matches a first byte of 0xA5.
				if(value[0] == 0xFFFFFFA5)
				{
					int start = 3;
					// A packet with bytes 0x01 and 0xFF after the marker ends the download; it is
					// still acknowledged below.
					if(value[1] == 0x01 && MyUtil.ToInt(value[2]) == 0xFF)
					{
						Log.d("EKG", "data downloaded. length=" + mDataPos);
						//on data done.
						statusUpdated(STEP_COMPLETE);
					}
					else
					{
						int i;
						// Copies payload bytes 3 through 18, at most 16 per packet, and stops once
						// the buffer is full.
						for(i = start; i < 19 && i < value.length && mDataPos < EKG_DATA_SIZE; ++i)
							mEKGData[mDataPos++] = value[i];
						
						// Fires when mDataPos is a multiple of 400, giving 5% steps: at 400,
						// 400*20 = 8000, and progress is 400*100/8000 = 5. The runnable reads
						// mDataPos when it runs, not when it is posted.
						if(mDataPos * 20 % EKG_DATA_SIZE == 0)
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{	mActivity.progressUpdated(mDataPos * 100 / EKG_DATA_SIZE);	}
							
						});
					}
					
					// Every 0xA5 packet is acknowledged 5 ms later, the completion packet
					// included.
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{	sendAck();	}
						
					}, 5);
				}
				else if(value.length > 3 && value[3] == C_BYTE_VALUE_1)
				{
					String sno = MyUtil.bytesToSerialNum(value);
					Log.d("EKG", "serial no="+sno);
					// A mismatch stops the exchange before any data request is sent.
					if(!sno.equals(mSerialNo))
					{
						statusUpdated(STEP_WRONG_SERIAL_NO);
						return;
					}
					sendGetData();
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
					int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				// Only a successful descriptor write moves on to the Android-mode command.
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					Log.d("GATT", "descriptor write successful:" + MyUtil.bytesToHexString(descriptor.getValue()));
					sendSetAndroid();
				}
				else
					Log.d("GAT write desc", "failed:" + status + ". uuid " + descriptor.getUuid().toString());
			}
			
			
		};
	}
	
	@Override
	public void doOp()
	{
		statusUpdated(STEP_DOWNLOAD_ECG);
		enableTransNotify();
	}
	
	public void startCollection()
	{
		// Clears the write position so a new download fills the buffer from index 0.
		mDataPos = 0;
		connectOrOp();
	}
	
	/**
	 * Returns the internal array itself, always 8000 bytes regardless of how many were received.
	 */
	public byte[] getEKGData() {
		return mEKGData;
	}

	private void sendGetSerialNo()
	{
		writeChar(C_GET_SERIAL_NO);
		Log.d("GATT", "get serial no");
	}
	
	private void sendSetAndroid()
	{
		writeChar(C_SET_SYS_ANDROID);
		Log.d("GATT", "set sys to android");
	}
	
	private void sendGetData()
	{
		// Reset here as well, right before requesting data, so the payload fills from index 0.
		mDataPos = 0;
		writeChar(C_GET_DATA);
		Log.d("GATT", "get data");
	}
	
	private void sendAck()
	{
		writeChar(C_DATA_ACK, 5);
		Log.d("GATT", "sent ack");
	}

}
