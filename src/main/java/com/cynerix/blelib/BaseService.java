/*
 * Declares a send of bytes with a timeout returning a String reply.
 */
package com.cynerix.blelib;

public abstract class BaseService {

	public abstract String send(byte[] sendMsg, int timeout) throws CardException;
}
