/*
 * Sends a request over a BLE GATT characteristic and waits for a reply that other code feeds in.
 * send resets the reply state, then writes the request as PackageSendYisu frames through
 * writeData. It then polls on one worker thread every 5 ms until returnValue is set, readOver is
 * set or timeout ms pass. step and the timers feed only logging, and a request whose hex form is
 * 050000 restarts both.
 */
package com.cynerix.blelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cynerix.BleLog;
import com.cynerix.HexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BleService extends BaseService {

	private static final String TAG = BleService.class.getName();

	public BleService(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic writeCharacteristic, byte[] mKey) {
		this.mBluetoothGatt = mBluetoothGatt;
		this.writeCharacteristic = writeCharacteristic;
		this.mKey = mKey;

		step = 1;			// 用于验证发送分帧
		startTimeTotal = System.currentTimeMillis();
	}

	public BluetoothGatt mBluetoothGatt;
	BluetoothGattCharacteristic writeCharacteristic;
	byte[] mKey;
	int step = 1;

	int returnLength = 0;
	String returnValue = "";

	/**
	 * volatile so the worker thread in send sees a setReadOver made from another thread.
	 */
	volatile boolean readOver = false;
	/**
	 * Synchronized so appendData and the worker in send can use it from different threads.
	 */
	List<String> returnValues = Collections.synchronizedList(new ArrayList<String>());

	int reLength = 0;

	/**
	 * Sends sendMsg in frames and then waits for the reply. The reply is either a value set
	 * directly in returnValue, or the pieces added through appendData once setReadOver(true) is
	 * called. The result is empty if no reply comes within timeout and null if the wait fails, and
	 * CardException 1004 is thrown if any frame write fails.
	 */
	@Override
	public String send(final byte[] sendMsg, final int timeout) throws CardException {
		// Reply state is reset before sending, so pieces from an earlier request are not joined
		// into this one. Pieces appended before this point are dropped.
		returnValue = "";
		reLength = 0;

		returnLength = 0;
		readOver = false;
		returnValues.clear();

		boolean isSendSuccess = divideFrameBleSendData(sendMsg);
		if (isSendSuccess) {
			String result = null;
			final ExecutorService executor = Executors.newFixedThreadPool(1); // 开启一个多线程
			final Future<String> future = executor.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					final long begin = System.currentTimeMillis();
					// Once readOver is seen, pieces are joined in the order they were added, e.g.
					// "9000" then "AB" give "9000AB". A non-empty returnValue set directly is
					// returned as is.
					while (System.currentTimeMillis() - begin < timeout) {
						if (returnValue != null && returnValue.length() > 0) {
							break;
						}
						if (readOver)
						{
							for (int i = 0; i < returnValues.size(); i++) {
								returnValue += returnValues.get(i);
							}
							break;
						}
						Thread.sleep(5);
					}
					return returnValue;
				}
			});
			try {
				// The outer wait is twice timeout, e.g. 3000 ms for 1500. The inner loop therefore
				// normally ends first and returns an empty string on its own timeout, and null
				// comes only when get throws.
				result = future.get(timeout << 1, TimeUnit.MILLISECONDS); // 取得结果，同时设置超时执行时间；
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				// shutdownNow interrupts a worker that is still polling. result already holds the
				// reply, so clearing returnValue does not change what is returned.
				executor.shutdownNow(); // 关闭线程池；
				returnValue = "";
			}
			BleLog.d(TAG, "BLE RECV-->:" + result);
			BleLog.d(TAG, "##BLE RECV-->time=" + (System.currentTimeMillis() - startTime));
			return result;
		} else {
			throw new CardException(CardErrorUtil.ERROR_CODE_1004, CardErrorUtil.getErrorMsg(CardErrorUtil.ERROR_CODE_1004));
		}
	}

	public void appendData(final String returnValue) {
		returnValues.add(returnValue);
	}

	public void setReadOver(final boolean readOver) {
		this.readOver = readOver;
	}

	long startTime = System.currentTimeMillis();
	long startTimeTotal = System.currentTimeMillis();

	/**
	 * YISU 分帧打包发送数据
	 * 
	 * @param pSendData
	 */
	public boolean divideFrameBleSendData(final byte[] pSendData) {
		BleLog.d(TAG, "YISU data to send=" + HexUtil.bytesToHexString(pSendData));
		final String sendmsg = HexUtil.bytesToHexString(pSendData);
		// This request resets the frame counter and the total timer, and step 48 only logs the
		// total.
		if ("050000".equalsIgnoreCase(sendmsg)) {
			BleLog.d(TAG, "YISU time spent total=" + (System.currentTimeMillis() - startTimeTotal));
			startTimeTotal = System.currentTimeMillis();

			step =1; // 用于验证发送分帧
		}

		if(step==48){
			BleLog.d(TAG, "YISU time spent total=" + (System.currentTimeMillis() - startTimeTotal));
		}
		BleLog.d(TAG, "YISU SEND " + step +"-->:" + sendmsg);
		startTime = System.currentTimeMillis();
		step ++; // 用于验证发送分帧

		final PackageSendYisu packageSend = new PackageSendYisu(pSendData, mKey);

		// When isOK is false, nothing is sent, and send throws 1004.
		if (!packageSend.isOK) {
			return false;
		}

		boolean sendSuccess = false;

		// Frames are written until isSendEnd, 5 ms apart, and the first failed write stops the
		// loop and is returned. If no frame is produced, sendSuccess stays false.
		while (!packageSend.isSendEnd()) {
			sendSuccess = writeData(packageSend.getPackageCmd());
			// 取到指令就发送，这里有个延编延时发送
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}

			if (!sendSuccess) {
				break;
			}
		}
		return sendSuccess;
	}

	public boolean writeData(final byte[] msg) {
		// A null characteristic counts as a failed frame write.
		if (writeCharacteristic == null) {
			return false;
		}
		final String send_order_value = HexUtil.bytesToHexString(msg);
		final long time = System.currentTimeMillis();
		BleLog.d(TAG, "write:" + send_order_value + " time=" + time);
		// With WRITE_TYPE_NO_RESPONSE, the returned boolean says only whether the write was
		// started, not that the device acknowledged it.
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		writeCharacteristic.setValue(msg);
		return mBluetoothGatt.writeCharacteristic(writeCharacteristic);
	}
}
