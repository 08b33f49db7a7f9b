/*
 * Stand-in for the device-finder library's DevSet: one device that DeviceFinder found.
 */
package jp.co.brother.adev.devicefinder.lib;

public class DevSet {

	private final String mIp;

	public DevSet(String ip) {
		mIp = ip;
	}

	public String getIp() {
		return mIp;
	}
}
