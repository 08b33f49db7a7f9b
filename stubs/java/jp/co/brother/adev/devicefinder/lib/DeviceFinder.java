/*
 * Stand-in for the device-finder library's DeviceFinder, which the SDK's ComNet uses to read a
 * network printer's SNMP values and to find a printer's address by its MAC. This stand-in speaks
 * no SNMP, so no value can be read and getMibValue answers "" (no answer). Printers are found by
 * MAC in the system's ARP table.
 */
package jp.co.brother.adev.devicefinder.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class DeviceFinder {

	public String getMibValue(String ipAddress, String oid) {
		return "";
	}

	/** How often a query is sent; without SNMP there is no query to repeat. */
	public void setSendingCount(int count) {
	}

	/** The devices on the LAN whose MAC is macAddress, in any notation (":" or "-" or none). */
	public Vector<DevSet> discoverDeviceMacAddress(String macAddress) {
		Vector<DevSet> devices = new Vector<DevSet>();
		String mac = hex(macAddress);
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			reader.readLine();
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length > 3 && !mac.isEmpty() && hex(fields[3]).equals(mac)) {
					devices.add(new DevSet(fields[0]));
				}
			}
		} catch (IOException e) {
			// No ARP table to read: nothing is found.
		}
		return devices;
	}

	private static String hex(String mac) {
		return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
	}
}
