/*
 * Callback contract through which a descriptor parse reports start, tasks, progress against a
 * total, errors and finish.
 */
package com.pelviza.xbee.cloud.listeners;

public interface DescriptorParseListener {
	void processStarted();
	void showError(String error);
	void updateProgress(int selection);
	int getTotalWork();
	void setTotalWork(int total);
	int getCurrentProgress();
	void setCurrentProgress(int progress);
	void taskStarted(String task);
	void processFinished();
}
