// Stand-in for the maker's web-service client library: one page of a web-service list.
package com.pelviza.client.resource;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * JSON {@code {"count":n,"size":n,"cursor":"…","list":[…]}}: count is the number of matching items,
 * size the number on this page, and cursor, absent on the last page, asks for the next one. Annotated because the add-on
 * also reads pages with a mapper of its own.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page<T> {

	private int count;
	private String cursor;
	private List<T> list;

	public int getCount() {
		return count;
	}

	public String getCursor() {
		return cursor;
	}

	public List<T> getItems() {
		return list;
	}
}
