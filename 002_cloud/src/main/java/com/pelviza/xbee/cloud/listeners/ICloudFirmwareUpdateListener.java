package com.pelviza.xbee.cloud.listeners;

/**
 * Interface for Progress Listeners.
 */
public interface ICloudFirmwareUpdateListener {

	/**
	 * Method called when the update process starts.
	 */
	void startUpdate();
	
	/**
	 * Method called when the update process finishes.
	 */
	void finishUpdate();
	
	/**
	 * Called to show an error on the GUI.
	 * 
	 * @param title The title of the popup window.
	 * @param message The error message.
	 */
	void error(String title, String message);
	
	/**
	 * Called to show an information message on the GUI.
	 * 
	 * @param title The title of the popup window.
	 * @param message The information message.
	 */
	void info(String title, String message);
	
	/**
	 * Called to show a question to the user via GUI.
	 * 
	 * @param title The title of the popup window.
	 * @param message The question message.
	 * 
	 * @return {@code true} if user answers yes, {@code false} otherwise.
	 */
	boolean question(String title, String message);
	
	/**
	 * Called when new progress occurs during firmware update.
	 * 
	 * @param p The new progress value.
	 */
	void newProgress(int p);
	
	/**
	 * Logs a line of text corresponding to actions performed
	 * during firmware update process.
	 * 
	 * @param line The line to log.
	 */
	void logLine(String line);
	
	/**
	 * Invoked when a new firmware update task started.
	 * 
	 * @param description Task description.
	 */
	void startTask(String description);
	
	/**
	 * Invoked when the last started firmware update task finished.
	 */
	void finishTask();
}
