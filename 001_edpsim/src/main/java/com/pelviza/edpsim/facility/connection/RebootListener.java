package com.pelviza.edpsim.facility.connection;

/**
 * To be implemented by users that want to be notified when the {@link EdpDevice}
 * receives a reboot message from Device Cloud to reboot.
 *
 */
public interface RebootListener 
{
	/**
	 * toString returns the text passed to process. ConnectionControlFacility sends the
	 * CONNECTION_CONTROL text.
	 */
	public static enum RebootSetting {
		RCI("Sent RCI Reboot Request to Device"),
		CONNECTION_CONTROL("Sent ConnectionControl Reboot Request to Device");

		private final String str;
		
		RebootSetting(String str) {
			this.str = str;
		}
		
		@Override
		public String toString() {
			return str;
		}
	}

	public void process(String msg);
}
