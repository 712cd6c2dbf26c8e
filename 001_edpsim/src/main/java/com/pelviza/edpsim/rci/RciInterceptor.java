package com.pelviza.edpsim.rci;

import com.pelviza.commons.DeviceID;

import org.dom4j.Element;

/**
 * Pre-processes incoming RCI queries to allow additional content to be
 * appended to the emulator-generated response.
 *
 */
public interface RciInterceptor {

	/**
	 * Processes an RCI query before the emulator handles it and returns
	 * additional content to add to the response (if any). Returns null
	 * if no additional content should be added.
	 * 
	 * @param devId Device ID of the Device that sent the query.
	 * @param query Decoded RCI query (starting at query_state,
	 * 				query_setting, or query_descriptor).
	 * @return Additional content to add to the response, or null if
	 * 		   no additional content should be added.
	 */
	public String process(DeviceID devId, Element query);
	
}
