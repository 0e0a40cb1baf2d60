/*
 * Stand-in for com.movisens.smartgattlib.Descriptor (smartgattlib, which no registry serves): only
 * the descriptor UUID that the app uses, the standard Client Characteristic Configuration (0x2902).
 */
package com.movisens.smartgattlib;

import java.util.UUID;

public class Descriptor {

	public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
