/*
 * Holds one image record (a name, a UUID decoded from 32 hex digits, major/minor/build numbers, a
 * VSN and a free-form version label) and converts it to and from JSON under the same keys. equals
 * and hashCode use only the case-sensitive name and the three version numbers. isPreferredTo and
 * isUpgradeFrom first require a matching name (ignoring case), the same major number and identical
 * UUID bytes. They then rank records by VSN, then minor, then build.
 */
package com.solmetro.gd.tamutils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TAImageRecord
{
	public static final String NAME = "name";
	public static final String UUID = "uuid";
	public static final String MAJOR = "major";
	public static final String MINOR = "minor";
	public static final String BUILD = "build";
	public static final String VSN = "vsn";
	public static final String VERSION = "version";

	// Name and version parts identify the record for equals/hashCode:
	private String name;		// application name
	private byte[] uuidBytes;	// UUID local image
	private int[] versionParts;	// Major, Minor, Build
	private int vsn;				// VSN
	private String versionString;

	public TAImageRecord(String name, String hexuuid, int major, int minor, int build, int vsn, String version) {
		this.name = name;
		// Only the length is checked here; a null hexuuid throws NullPointerException at this
		// call.
		if (hexuuid.length() != 32)
			throw new NumberFormatException("UUID must be 32 hex digits: got " + hexuuid);
		uuidBytes = IWishJavaHadA.hexToBytes(hexuuid);
		versionParts = new int[3];
		versionParts[0] = major;
		versionParts[1] = minor;
		versionParts[2] = build;
		this.vsn = vsn;
		versionString = version;

	}

	public TAImageRecord(JSONObject jsob) throws JSONException {
		this(jsob.getString(NAME),
				jsob.getString(UUID),
				jsob.getInt(MAJOR),
				jsob.getInt(MINOR),
				jsob.getInt(BUILD),
				jsob.getInt(VSN),
				jsob.getString(VERSION)
		);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal records hash equally; v1.2.3 adds 10,000,000 +
		// 20,000 + 3 = 10,020,003 to the name hash, and large values wrap silently in int
		// arithmetic.
		return name.hashCode() + 10000000 * versionParts[0] + 10000 * versionParts[1] + versionParts[2];
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TAImageRecord) {
			TAImageRecord tar = (TAImageRecord) other;

			return name.equals(tar.name) &&
				   Arrays.equals(versionParts, tar.versionParts);
		} else {
			return false;
		}
	}

	/**
	 * Unlike equals, the name match ignores case; major must be exact, minor and VSN only at least
	 * the requested value, and build is ignored. A record at 2.5.x with VSN 3 satisfies (2, 4, 3)
	 * but not (3, 4, 3) or (2, 4, 4).
	 */
	public boolean isCompatible(String name, int major, int minor, int vsn) {
		return this.name.equalsIgnoreCase(name) &&
			   versionParts[0] == major &&
			   versionParts[1] >= minor &&
			   this.vsn >= vsn;
	}

	@Override
	public String toString() {
		return String.format("%s v%d.%d.%d VSN %d (%s) UUID=%s",
				name, versionParts[0], versionParts[1], versionParts[2], vsn, versionString, getHexUUID());
	}

	private void checkComparable(TAImageRecord iRec) {
		if (!name.equalsIgnoreCase(iRec.name) || versionParts[0] != iRec.versionParts[0]) {
			throw new IllegalArgumentException(
					String.format("TAImageRecord (%s v%d) and (%s v%d) are not comparable",
							name, versionParts[0], iRec.name, iRec.versionParts[0]));
		}
		if (!Arrays.equals(uuidBytes, iRec.uuidBytes))
			throw new IllegalArgumentException(
					String.format("TAImageRecord %s mismatches UUID %s", getHexUUID(), iRec.getHexUUID()));

	}
	// Is THIS record preferred to OTHERREC? Higher VSN wins, then higher minor/build.
	public boolean isPreferredTo(TAImageRecord otherRec) {
		checkComparable(otherRec);

		if (vsn != otherRec.vsn)  // different VSNs - bigger is better.
			return vsn > otherRec.vsn;

		// Otherwise, compare versions, if they differ:
		for (int i = 1; i <= 2; i++) {
			// Index 0 (major) is skipped because checkComparable has already required it to be
			// equal.
			if (versionParts[i] != otherRec.versionParts[i])
				return versionParts[i] > otherRec.versionParts[i];
		}
		// VSN and versions match
		return false;
	}

	// Is THIS an improvement over OTHERREC - indicate that one should be provisioned.

	public boolean isUpgradeFrom(TAImageRecord otherRec) {
		checkComparable(otherRec);
		// Gives the same ordering as isPreferredTo, since && binds tighter than ||; with equal
		// VSNs, 1.4.9 is an upgrade from 1.4.7, but 1.4.7 is not an upgrade from itself.
		return vsn > otherRec.vsn || vsn == otherRec.vsn &&
			   (versionParts[1] > otherRec.versionParts[1] ||
				versionParts[1] == otherRec.versionParts[1] && versionParts[2] > otherRec.versionParts[2]);
	}

	public byte[] getUUID() {
		// Returns the internal array itself, so a caller that changes it also changes this
		// record's UUID.
		return uuidBytes;
	}

	public String getHexUUID() {
		return IWishJavaHadA.bytesToHex(uuidBytes);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return String.format("%d.%d.%d", versionParts[0], versionParts[1], versionParts[2]);
	}
	
	public int getVSN() {
		return vsn;
	}
	
	/**
	 * Writes exactly the keys the JSON constructor reads, so the result can be passed back to it.
	 */
	public JSONObject asJSON() throws JSONException {
		JSONObject jsob = new JSONObject();
		jsob.put(NAME, name);
		jsob.put(UUID, IWishJavaHadA.bytesToHex(uuidBytes));
		jsob.put(MAJOR,versionParts[0]);
		jsob.put(MINOR, versionParts[1]);
		jsob.put(BUILD, versionParts[2]);
		jsob.put(VSN, vsn);
		jsob.put(VERSION, versionString);
		return jsob;
	
	}

}
