// Stand-in for the maker's web-service client library: the HTTP client interface (the add-on's AsyncHttpClientImpl implements it).
package com.pelviza.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * HTTP requests, asynchronous or blocking. The blocking calls buffer the body and, unless told
 * not to, throw {@link BadStatusException} for a status of 300 or more.
 */
public interface AsyncHttpClient {

	ListenableFuture<HttpResponse> executeAsync(HttpUriRequest request, FutureCallback<HttpResponse> callback);

	ListenableFuture<HttpResponse> getAsync(URI uri, FutureCallback<HttpResponse> callback);

	ListenableFuture<HttpResponse> postAsync(URI uri, String body, FutureCallback<HttpResponse> callback);

	ListenableFuture<HttpResponse> putAsync(URI uri, String body, FutureCallback<HttpResponse> callback);

	ListenableFuture<HttpResponse> deleteAsync(URI uri, FutureCallback<HttpResponse> callback);

	SimpleHttpResponse execute(HttpUriRequest request);

	SimpleHttpResponse execute(HttpUriRequest request, boolean verifyStatus);

	SimpleHttpResponse executeForSci(HttpUriRequest request);

	SimpleHttpResponse get(URI uri);

	SimpleHttpResponse get(URI uri, Header... headers);

	SimpleHttpResponse post(URI uri, String body);

	SimpleHttpResponse post(URI uri, HttpEntity content, Header... headers);

	SimpleHttpResponse put(URI uri, String body);

	SimpleHttpResponse put(URI uri, String body, Header... headers);

	SimpleHttpResponse delete(URI uri);

	void shutdown();

	void checkStatus(SimpleHttpResponse response);
}
