/*
 * Chooses a device identifier string by trying sources in order and rejecting values that are
 * null, empty, a single repeated character or the literal "unknown". On API 22 and below it tries
 * the telephony id first. On a simulator it then uses the Android ID, and on a device with no
 * phone radio it uses the serial number. If nothing usable is left it uses the Wi-Fi MAC address,
 * cached in a file so it can be read back when the card no longer reports it. On newer APIs it
 * tries the telephony id, then the serial, then the Android ID. An Exception is thrown when no
 * source gives a usable value.
 */
package com.solmetro.gt.ndkproxy.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public final class DeviceIdProvider {
	public static String getDeviceId(Context application) throws Exception {
	    // LOLLIPOP_MR1 is API 22, so API 22 and older take the legacy chain.
	    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? getDeviceIdLegacy(application) : getDeviceIdNewApi(application);
    }

    private static String getDeviceIdNewApi(Context application) throws Exception {
		String devId = null;
		TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		devId = telephonyManager.getDeviceId();
		// Accepted only with at least 14 hex digits that are not all the same, for example
		// "35209900176148"; "00000000000000" fails.
		if (isValidTelephonyId(devId)) {
			GTLog.write(16, "GTDeviceIDM_AND_ABOVE", "DeviceID derived from TelephonyID\n");
		} else {
			devId = Build.SERIAL;
			GTLog.write(16, "GTDeviceIDM_AND_ABOVE", "Device Phone Type = "
					+ telephonyManager.getPhoneType() + "\n");
			if (!isUsableId(devId)) {
				devId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (!isUsableId(devId)) {
					throw new Exception("Error Cannot create unique DeviceID");
				} else {
					GTLog.write(16, "GTDeviceIDM_AND_ABOVE", "DeviceID derived from AndroidID\n");
				}
			} else {
				GTLog.write(16, "GTDeviceIDM_AND_ABOVE", "DeviceID derived from SerialNo\n");
			}
		}
		return devId;
	}

    @SuppressWarnings("deprecation")
    private static String getDeviceIdLegacy(Context application) throws Exception {
		String devId = null;
		TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        devId = telephonyManager.getDeviceId();
        if (isValidTelephonyId(devId)) {
            GTLog.write(16, "GTDeviceIDPRE_M", "DeviceID derived from TelephonyID\n");
        } else {
            if (SimulatorDetector.isSimulator()) {
                devId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
                GTLog.write(16, "GTDeviceIDPRE_M", "DeviceID is simulator\n");
            } else {
                // Only devices without a phone radio try the serial number; otherwise devId
                // becomes null and the MAC address fallback below is used.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    devId = null;
                    try {
                        devId = Build.SERIAL;
                        // "unknown" counts as no serial.
                        if ("unknown".equals(devId)) {
                            devId = null;
                        }
                    } catch (Exception e) {
                        devId = null;
                    }
                    // Only decides whether to log; an unusable serial is caught by the check below
                    // and replaced.
                    if (devId != null && devId.length() != 0 && !isAllSameChar(devId)) {
                        GTLog.write(16, "GTDeviceIDPRE_M", "DeviceID derived from SerialNo\n");
                    }
                } else {
                    GTLog.write(16, "GTDeviceIDPRE_M", "Device Phone Type = "
                            + telephonyManager.getPhoneType() + "\n");
                    devId = null;
                }
            }
        }

        // Also applies to the simulator's Android ID, so an empty or one-character value there
        // falls back to the MAC address too.
        if (devId == null || devId.length() == 0 || isAllSameChar(devId)) {
            devId = getWifiMacAddress(application);
            if (devId != null) {
                GTLog.write(16, "GTDeviceIDPRE_M", "DeviceID derived from Mac Address\n");
            }
        }

        if (devId == null) {
            throw new Exception("You must Enable WiFi before using this application");
        }

        return devId;
	}

    private static boolean isValidTelephonyId(String s) {
        // The length test runs first, so isAllSameChar never sees an empty string here.
        return s != null && s.length() >= 14 && Pattern.matches("[\\da-fA-F]{14,}", s) && !isAllSameChar(s);
    }

    private static boolean isUsableId(String s) {
        return s != null && s.length() != 0 && !isAllSameChar(s) && !"unknown".equals(s);
    }

    /**
     * Precondition: s must be non-null and non-empty, because charAt(0) throws otherwise; every
     * caller checks this first. "aaaa" runs i to 4 and returns true, while "aab" stops at i = 2
     * and returns false.
     */
    private static boolean isAllSameChar(String s) {
        char c = s.charAt(0);
        int i = 1;
        int length = s.length();

        while (i < length && s.charAt(i) == c) {
            i++;
        }

        return i == length;
    }

    /**
     * Gets the Mac Address of the wifi card on the device.
     *
     * @param application
     * @return The Mac Address reported by the wifi card, or the stored one if
     *         the card does not report it
     * @throws Exception
     *             if the WifiManager is not available, or the Mac Address is
     *             null and can not be read from the stored file.
     */
    private static String getWifiMacAddress(Context application) throws Exception {
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new Exception("Can't get WifiManager");
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        File storedMacFile = new File(application.getFilesDir(), "gt_mac");
        /*
         * Try to get the Mac Address from the wifi card.
         */
        String macAddress = wifiInfo != null ? wifiInfo.getMacAddress() : null;
        if (macAddress != null) {
            /*
             * Cache the Mac address if we do not have it already stored
             */
            if (!storedMacFile.exists()) {
                writeStoredMac(storedMacFile, macAddress);
            }
        } else {
            /*
             * The macAddress is null, so get it back out of the store.
             */
            macAddress = readStoredMac(storedMacFile);
        }
        return macAddress;
    }

    private static String readStoredMac(File macFile) throws IOException {
        RandomAccessFile macStorage = new RandomAccessFile(macFile, "r");
        try {
            // Reads the whole file; a missing file makes the RandomAccessFile constructor throw
            // FileNotFoundException, which reaches the caller of getDeviceId.
            byte[] macAddressBuf = new byte[(int) macStorage.length()];
            macStorage.readFully(macAddressBuf);
            // Decodes with the platform default charset, the same one getBytes uses in
            // writeStoredMac, so the stored text reads back unchanged.
            return new String(macAddressBuf);
        } finally {
            macStorage.close();
        }
    }

    private static void writeStoredMac(File macFile, String macAddress) throws IOException {
        FileOutputStream macStorage = new FileOutputStream(macFile);
        try {
            macStorage.write(macAddress.getBytes());
        } finally {
            macStorage.close();
        }
    }
}
