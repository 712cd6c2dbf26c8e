// Stand-in for the host program's progress monitor of long operations.
package com.pelviza.xctung.xbee.listeners;

public interface IOperationProgressListener {

	void startProgress(String title, boolean cancelable);

	/**
	 * @param totalWork units of work of the task, -1 when unknown
	 */
	void beginTask(String name, int totalWork);

	void subTask(String name);

	void worked(int work);

	boolean isCanceled();

	void done();

	void openError(String title, String message);

	void finishProgress();
}
