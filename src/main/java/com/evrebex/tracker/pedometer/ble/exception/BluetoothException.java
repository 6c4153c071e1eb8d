/*
 * Checked exception for Bluetooth failures, with or without a message.
 */
package com.evrebex.tracker.pedometer.ble.exception;

public class BluetoothException extends Exception {

	public BluetoothException() {
		super();
	}

	public BluetoothException(String detailMessage) {
		super(detailMessage);
	}
}
