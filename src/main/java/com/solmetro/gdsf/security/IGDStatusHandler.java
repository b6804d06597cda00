/*
 * Callback that GDStatusMonitor calls with each new status it receives by broadcast.
 */
package com.solmetro.gdsf.security;

public interface IGDStatusHandler {
	void handle(GDStatusMonitor.GDStatus status);
}
