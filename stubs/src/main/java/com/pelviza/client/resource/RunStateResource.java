// Stand-in for the maker's web-service client library: a run of an automation (the add-on only counts them).
package com.pelviza.client.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Annotated because the add-on reads runs with a mapper of its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunStateResource {
}
