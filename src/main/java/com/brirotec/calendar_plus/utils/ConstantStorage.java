/*
 * Holds fixed strings for the sender account, password and recipient used by debug mail.
 */
package com.brirotec.calendar_plus.utils;

public class ConstantStorage {
	
	public static final String DEBUG_EMAIL = "debug.sender@mail.example";
	public static final String DEBUG_PASS = "YOUR_DEBUG_PASSWORD";
	public static final String DEBUG_EMAIL_TO = "debug.receiver@mail.example";

}
