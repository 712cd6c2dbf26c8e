// Stand-in for the maker's web-service client library: one event a monitor pushes.
package com.pelviza.client.resource;

public class PushMessage<T> {

	public enum Operation {
		CREATE, UPDATE, DELETE
	}

	private final Operation operation;
	private final T resource;

	public PushMessage(Operation operation, T resource) {
		this.operation = operation;
		this.resource = resource;
	}

	public Operation getOperation() {
		return operation;
	}

	public T getResource() {
		return resource;
	}
}
