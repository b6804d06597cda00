/*
 * Keeps the set of numbered coach marks the user has already seen. The set is loaded from launcher
 * config on first use, cached, and written back whenever it grows or is reset; every public entry
 * point is synchronized on the class.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.config.LauncherConfig;
import com.solmetro.launcher.utils.Logger;

import java.util.HashSet;

public class CoachMarks {

	private static HashSet seenMarks;

	public static synchronized void reset() {
		seenMarks = new HashSet();
		save();
	}

	public static synchronized boolean shouldShow(int val) {
		HashSet set = load();
		return !set.contains(val);
	}

	private static void save() {
		if (seenMarks != null) {
			boolean success = LauncherConfig.setCoachMarksSeen(seenMarks);
			if (!success) {
				Logger.error(CoachMarks.class, "LAUNCHER_LIB","Can't save coach marks");
			}
		}
	}

	public static synchronized void markShown(int val) {
		if (load().add(val)) {
			save();
		}
	}

	/**
	 * If config returns null, reset installs an empty set and saves it, so callers never get a
	 * null set back.
	 */
	private static HashSet load() {
		if (seenMarks == null) {
			seenMarks = LauncherConfig.getCoachMarksSeen();
			if (seenMarks == null) {
				Logger.error(CoachMarks.class, "LAUNCHER_LIB","Can't load coach marks, resetting");
				reset();
			}
		}
		return seenMarks;
	}
}
