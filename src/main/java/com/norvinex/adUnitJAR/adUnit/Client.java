/*
 * Gson can build this empty type, so a "client" object parses without error.
 */
package com.norvinex.adUnitJAR.adUnit;

/**
 * The ad unit's "client" object, mapped by Gson. None of its contents are used.
 */
public class Client {

	public Client() {
	}
}
