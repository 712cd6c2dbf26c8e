/*
 * Adapts an Apache asynchronous HTTP client to the AsyncHttpClient interface, offering calls that
 * return a future and calls that block. Each convenience method first resolves a relative URI
 * against the target host through injectHost, builds the matching GET, POST, PUT or DELETE
 * request, and hands it to executeAsync or execute. The asynchronous path wraps the caller's
 * optional callback in ListenableFutureCallbackAdapter, which completes a Guava SettableFuture
 * before forwarding each event. The blocking path waits on the library future and buffers the
 * response entity, and by default it passes the response to checkStatus, which turns a status of
 * 300 or more into a BadStatusException. Both paths refuse requests while the wrapped client is
 * not running, so it must be started before use; shutdown closes it.
 */
package com.pelviza.xbee.cloud.iotsuite;

import com.pelviza.client.AsyncHttpClient;
import com.pelviza.client.BadStatusException;
import com.pelviza.client.SimpleHttpResponse;
import com.pelviza.client.SimpleHttpResponseImpl;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHttpClientImpl implements AsyncHttpClient {
	
	private static final Logger log = LoggerFactory.getLogger(AsyncHttpClientImpl.class);
	
	/**
	 * Shared by every request. Closing it in shutdown ends all later use of this instance.
	 */
	private final CloseableHttpAsyncClient asyncClient;
	/**
	 * Read only by injectHost. Absolute URIs never use it.
	 */
	private final HttpHost targetHost;
	
	/**
	 * Creates an instance of {@link AsyncHttpClientImpl} with the given 
	 * {@link CloseableHttpAsyncClient}.
	 * 
	 * Relative request URIs are resolved against the given target host.
	 * 
	 * @param asyncClient client used to execute the requests
	 * @param targetHost host used to resolve relative URIs
	 */
	public AsyncHttpClientImpl(final CloseableHttpAsyncClient asyncClient, final HttpHost targetHost) {
		this.asyncClient = asyncClient;
		this.targetHost = targetHost;
	}
	
	@Override
	public ListenableFuture<HttpResponse> executeAsync(HttpUriRequest request,
			FutureCallback<HttpResponse> callback) {
		log.debug("{} {}", request.getMethod(), request.getURI());
		// The adapter is built before the running check, so a closed client throws without ever
		// invoking the caller's callback.
		ListenableFutureCallbackAdapter future = new ListenableFutureCallbackAdapter(callback);
		// The failure is thrown to the caller at once rather than delivered through the future.
		if(!asyncClient.isRunning()) throw new HttpClientException("The client was already closed");
		// The adapter is the callback, so the library's own returned Future is dropped and callers
		// see only the adapter's SettableFuture.
		asyncClient.execute(request, future);
		return future.getFuture();
	}

	@Override
	public ListenableFuture<HttpResponse> getAsync(URI uri,
			FutureCallback<HttpResponse> callback) {
		HttpUriRequest request = new HttpGet(injectHost(uri));
		return executeAsync(request, callback);
	}

	@Override
	public ListenableFuture<HttpResponse> postAsync(URI uri, String body,
			FutureCallback<HttpResponse> callback) {
		HttpPost request = new HttpPost(injectHost(uri));
		try {
			// A StringEntity built without a charset is sent as text/plain in ISO-8859-1.
			request.setEntity(new StringEntity(body));
		} catch (IOException e) {
			// UnsupportedEncodingException is a subclass of IOException, so this catch covers it.
			throw new HttpClientException("Problem executing POST request", e);
		}
		return executeAsync(request, callback);
	}

	@Override
	public ListenableFuture<HttpResponse> putAsync(URI uri, String body,
			FutureCallback<HttpResponse> callback) {
		HttpPut put = new HttpPut(injectHost(uri));
		try {
			put.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException("Problem with async HTTP Put");
		}
		return executeAsync(put, callback);
	}

	@Override
	public ListenableFuture<HttpResponse> deleteAsync(URI uri,
			FutureCallback<HttpResponse> callback) {
		HttpUriRequest request = new HttpDelete(injectHost(uri));
		return executeAsync(request, callback);
	}
	
	/**
	 * Implements HttpClient-4 FutureCallback and encapsulates a SettableFuture
	 * so the result can be exposed as a {@link ListenableFuture}.
	 */
	private class ListenableFutureCallbackAdapter implements FutureCallback<HttpResponse> {

		/**
		 * Absent when the caller passed null, so each event method can skip forwarding without a
		 * null check.
		 */
		private Optional<FutureCallback<HttpResponse>> callback;
		/**
		 * Completed by whichever event method runs first; a SettableFuture ignores later attempts
		 * to set it.
		 */
		private final SettableFuture<HttpResponse> future = SettableFuture.create();
		
		public ListenableFutureCallbackAdapter(FutureCallback<HttpResponse> callback) {
			if(callback == null)
				this.callback = Optional.absent();
			else
				this.callback = Optional.of(callback);
		}
		
		@Override
		public void cancelled() {
			try {
				// Cancellation is recorded as a failure holding a plain Exception, so get() on the
				// future throws ExecutionException, not CancellationException.
				Exception e = new Exception("Cancelled.");
				future.setException(e);
			}
			finally {
				// Runs in finally, so the caller's callback is told even if setting the future
				// throws.
				if(callback.isPresent())
					callback.get().cancelled();
			}
		}

		@Override
		public void completed(HttpResponse response) {
			try {
				future.set(response);
			}
			catch(Exception e) {
				future.setException(e);
				// The return does not skip the finally block, so the callback's completed still
				// receives the response.
				return;
			}
			finally {
				if(callback.isPresent())
					callback.get().completed(response);
			}
		}

		@Override
		public void failed(Exception e) {
			try { 
				future.setException(e);
			}
			finally {
				if(callback.isPresent())
					callback.get().failed(e);
			}			
		}
		
		public ListenableFuture<HttpResponse> getFuture() {
			return this.future;
		}
	}

	@Override
	public SimpleHttpResponse execute(HttpUriRequest request)
			throws HttpClientException {
		// Status checking is on, so any response of 300 or more becomes a BadStatusException.
		return execute(request,true);
	}

	@Override
	public SimpleHttpResponse execute(HttpUriRequest request,
			boolean verifyStatus) throws HttpClientException {
		log.debug("{} {}", request.getMethod(), request.getURI());
		try {
			if (!asyncClient.isRunning())
				throw new HttpClientException("The client was already closed");
			// No callback is passed: the calling thread blocks on the library's own future instead
			// of going through the adapter.
			final Future<HttpResponse> future = asyncClient.execute(request,
					null);
			// Waits with no timeout until the exchange finishes or fails.
			final HttpResponse response = future.get();
			HttpEntity entity = response.getEntity();
			// Buffering reads the whole body into memory now, so checkStatus and callers can read
			// the content more than once. An entity that is already buffered is kept as it is to
			// avoid a second copy.
			if (entity != null && !(entity instanceof BufferedHttpEntity)) {
				response.setEntity(new BufferedHttpEntity(entity));
			}
			SimpleHttpResponse simpleResponse = new SimpleHttpResponseImpl(
					response, request.getURI());
			if (verifyStatus)
				checkStatus(simpleResponse);
			return simpleResponse;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that was cleared when the exception was thrown, so
			// callers further up can still see it.
			Thread.currentThread().interrupt();
			throw new HttpClientException("Problem executing HTTP request", e);
		} catch (ExecutionException e) {
			// Failures reported by the client, such as connection errors, arrive wrapped in this
			// exception.
			throw new HttpClientException("Problem executing HTTP request", e);
		} catch (IOException e) {
			throw new HttpClientException("Problem buffering HTTP response entity", e);
		}
	}

	@Override
	public SimpleHttpResponse executeForSci(HttpUriRequest request)
			throws HttpClientException {
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public SimpleHttpResponse get(URI uri) {
		HttpUriRequest request = new HttpGet(injectHost(uri));
		return execute(request);
	}

	@Override
	public SimpleHttpResponse get(URI uri, Header... headers) {
		HttpGet request = new HttpGet(injectHost(uri));
		// setHeaders replaces any headers already on the request with the given ones.
		request.setHeaders(headers);
		return execute(request);		
	}

	@Override
	public SimpleHttpResponse post(URI uri, String body) {
		HttpPost request = new HttpPost(injectHost(uri));
		try {
			StringEntity entity = new StringEntity(body);
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException("Problem with HTTP Post", e);
		}
		return execute(request);
	}

	@Override
	public SimpleHttpResponse post(URI uri, HttpEntity content, Header... headers) {
		HttpPost request = new HttpPost(injectHost(uri));
		// The entity is used as given, so its content type and charset come from the caller.
		request.setEntity(content);
		request.setHeaders(headers);
		return execute(request);
	}

	@Override
	public SimpleHttpResponse put(URI uri, String body) {
		HttpPut request = new HttpPut(injectHost(uri));
		try {
			StringEntity entity = new StringEntity(body);
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException("Problem with HTTP Put", e);
		}
		return execute(request);
	}
	
	public SimpleHttpResponse put(URI uri, String body, String contentType) {
		HttpPut request = new HttpPut(injectHost(uri));
		try {
			StringEntity entity = new StringEntity(body);
			// Sets the Content-Type on the entity itself, which is otherwise text/plain.
			entity.setContentType(contentType);
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException("Problem with HTTP Put");
		}
		return execute(request);
	}

	@Override
	public SimpleHttpResponse put(URI uri, String body, Header... headers) {
		HttpPut request = new HttpPut(injectHost(uri));
		try {
			StringEntity entity = new StringEntity(body);
			request.setEntity(entity);
			request.setHeaders(headers);
		} catch (UnsupportedEncodingException e) {
			throw new HttpClientException("Problem with HTTP Put");
		}
		return execute(request);
	}

	@Override
	public SimpleHttpResponse delete(URI uri) {
		HttpUriRequest request = new HttpDelete(injectHost(uri));
		return execute(request);
	}
	
	@Override
	public void shutdown() {
		try {
			// After close the client no longer runs, so later calls on either path fail the
			// isRunning check.
			asyncClient.close();
		} catch (IOException e) {
			throw new HttpClientException("Problem closing AsyncClient", e);
		}
	}

	@Override
	public void checkStatus(SimpleHttpResponse response) {
		final int statusCode = response.getStatusCode();
		// Any status below 300, 1xx and 2xx alike, counts as success; 3xx redirects are treated as
		// errors.
		if (statusCode < 300) {
			return;
		}
		
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new BadStatusException("A status of " + statusCode
					+ " was received by the server with no content.",
					statusCode, null);
		}
		
		final HttpEntity bufferedEntity;
		// A response from blocking execute is already buffered and is reused. Any other response
		// is buffered here so the entity handed to the exception can still be read after the
		// prefix below is consumed.
		if (entity instanceof BufferedHttpEntity) bufferedEntity = entity;
		else {
			try {
				bufferedEntity = new BufferedHttpEntity(entity);
			} catch (IOException e) {
				throw new HttpClientException("Problem buffering HTTP response entity", e);
			}
		}
		// Caps the text put in the message; a 10 KB error page contributes only its first 2048
		// bytes.
		final int limit = 2048; // No need to read the whole entity.
		final String content;
		{
			final byte[] bytes;
			try {
				// Buffered content can be read again, so closing this stream leaves the entity
				// readable for whoever catches the exception.
				try (final InputStream is = bufferedEntity.getContent()) {
					bytes = ByteStreams.toByteArray(ByteStreams.limit(is, limit));
				}
			} catch (IOException e) {
				throw new HttpClientException("Problem reading content from HTTP response", e);
			}
			// Decoded with the platform default charset.
			content = new String(bytes);
		}
		final StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append("A status of ").append(statusCode)
		.append(" was received by the server. Response Content:\n")
		.append(content);

		throw new BadStatusException(msgBuilder.toString(),
				statusCode, bufferedEntity);
	}

	private URI injectHost(URI uri) {
		if (!uri.isAbsolute()) {
			try {
				return URIUtils.resolve(uri, targetHost, null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
	

}
