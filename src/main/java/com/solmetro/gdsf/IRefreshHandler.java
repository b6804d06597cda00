/*
 * Callback that RefreshFloodHandler runs when it detects a burst of refreshes.
 */
package com.solmetro.gdsf;

public interface IRefreshHandler {
	public void handle();
}
