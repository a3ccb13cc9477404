/*
 * Adapts Volley's HttpStack interface to a cz.msebera HttpClient: performRequest turns a Volley
 * Request into the matching HttpClient request, applies headers and timeouts, executes it, and
 * converts the result back into the org.apache.http response type that Volley expects.
 * createHttpRequest chooses the method and body, the private to* helpers copy status line, headers
 * and entity across the two libraries, and onPrepareRequest is the single hook a subclass gets
 * before execution.
 */
package com.zenrano.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack that performs requests over an HttpClient.
 */
public class HttpClientStack implements HttpStack {

  /**
   * Shared by all requests; this class only calls execute on it.
   */
  protected final HttpClient httpClient;

  public HttpClientStack(HttpClient client) {
    this.httpClient = client;
  }

  /**
   * setHeader replaces any header of the same name, so for a key present in both maps the later
   * call wins.
   */
  private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
    for (String key : headers.keySet()) {
      httpRequest.setHeader(key, headers.get(key));
    }
  }

  @Override
  public HttpResponse performRequest(Request<?> request,
                                     Map<String, String> additionalHeaders) throws java.io.IOException, AuthFailureError {
    HttpUriRequest httpRequest = createHttpRequest(request, additionalHeaders);
    addHeaders(httpRequest, additionalHeaders);
    // Runs after the additional headers, so a request header with the same name as an additional
    // one replaces it.
    addHeaders(httpRequest, request.getHeaders());
    // Called after all headers are set, so a subclass sees and can change the final header set.
    onPrepareRequest(httpRequest);
    cz.msebera.android.httpclient.params.HttpParams httpParams = httpRequest.getParams();
    int timeoutMs = request.getTimeoutMs();
    // a fixed 5000 ms timeout, then the request's own timeout
    cz.msebera.android.httpclient.params.HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
    // The read timeout follows the request, e.g. 2500 ms from getTimeoutMs, while connecting may
    // take up to 5000 ms regardless.
    cz.msebera.android.httpclient.params.HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
    cz.msebera.android.httpclient.HttpResponse httpResponse = httpClient.execute(httpRequest);
    return toHttpResponse(httpResponse);
  }

  /**
   * Rebuilds the response in org.apache.http types: protocol version, status line, entity and
   * every header are copied field by field.
   */
  private HttpResponse toHttpResponse(cz.msebera.android.httpclient.HttpResponse httpResponse) throws java.io.IOException {
    try {
      ProtocolVersion protocolVersion = new ProtocolVersion(httpResponse.getProtocolVersion().getProtocol(), httpResponse.getProtocolVersion().getMajor(), httpResponse.getProtocolVersion().getMinor());
      BasicStatusLine statusLine = new BasicStatusLine(protocolVersion, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
      BasicHttpResponse response = new BasicHttpResponse(statusLine);
      response.setEntity(toHttpEntity(httpResponse.getEntity()));
      cz.msebera.android.httpclient.Header[] headers = httpResponse.getAllHeaders();
      for (cz.msebera.android.httpclient.Header header : headers) {
        response.addHeader(toHeader(header));
      }
      return response;
    }
    catch (Exception e) {
      // Any failure during copying, including a null status line or protocol version, surfaces as
      // one IOException with the cause attached.
      throw new java.io.IOException("Could not convert response", e);
    }
  }

  private HttpEntity toHttpEntity(cz.msebera.android.httpclient.HttpEntity body) throws java.io.IOException {
    BasicHttpEntity httpEntity = new BasicHttpEntity();
    // With no body the returned entity is empty rather than null, so callers never see a missing
    // entity.
    if (body != null) {
      // The content stream is passed through unread, so the body is consumed later by whoever
      // reads this entity.
      httpEntity.setContent(body.getContent());
      httpEntity.setContentLength(body.getContentLength());
      cz.msebera.android.httpclient.Header contentEncoding = body.getContentEncoding();
      if (contentEncoding != null) {
        httpEntity.setContentEncoding(toHeader(contentEncoding));
      }
      cz.msebera.android.httpclient.Header contentType = body.getContentType();
      if (contentType != null) {
        httpEntity.setContentType(toHeader(contentType));
      }
    }
    return httpEntity;
  }

  private Header toHeader(cz.msebera.android.httpclient.Header header) {
    return new BasicHeader(header.getName(), header.getValue());
  }

  /**
   * Creates the appropriate subclass of HttpUriRequest for passed in request.
   */
  @SuppressWarnings("deprecation")
  static HttpUriRequest createHttpRequest(
    Request<?> request, Map<String, String> additionalHeaders) throws AuthFailureError {
    // Method codes map as follows: -1 picks POST or GET by whether a post body exists, 0 is GET, 1
    // POST, 2 PUT and 3 DELETE; any other value throws.
    switch (request.getMethod()) {
      case -1 -> {
        byte[] postBody = request.getPostBody();
        if (postBody != null) {
          // Create a POST request if the request has a body.
          cz.msebera.android.httpclient.client.methods.HttpPost httpPost = new cz.msebera.android.httpclient.client.methods.HttpPost(request.getUrl());
          // Code -1 uses the post-body content type and body getters, while codes 1 and 2 use
          // getBodyContentType and getBody.
          httpPost.addHeader("Content-Type", request.getPostBodyContentType());
          cz.msebera.android.httpclient.entity.ByteArrayEntity entity;
          entity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(postBody);
          httpPost.setEntity(entity);
          return httpPost;
        } else {
          return new cz.msebera.android.httpclient.client.methods.HttpGet(request.getUrl());
        }
      }
      case 0 -> {
        return new cz.msebera.android.httpclient.client.methods.HttpGet(request.getUrl());
      }
      case 3 -> {
        return new cz.msebera.android.httpclient.client.methods.HttpDelete(request.getUrl());
      }
      case 1 -> {
        cz.msebera.android.httpclient.client.methods.HttpPost httpPost = new cz.msebera.android.httpclient.client.methods.HttpPost(request.getUrl());
        httpPost.addHeader("Content-Type", request.getBodyContentType());
        addBody(httpPost, request);
        return httpPost;
      }
      case 2 -> {
        cz.msebera.android.httpclient.client.methods.HttpPut httpPut = new cz.msebera.android.httpclient.client.methods.HttpPut(request.getUrl());
        httpPut.addHeader("Content-Type", request.getBodyContentType());
        addBody(httpPut, request);
        return httpPut;
      }
      default -> {
        throw new IllegalStateException("Unknown request method.");
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static void addBody(cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase httpRequest, Request<?> request) throws AuthFailureError {
    byte[] body = request.getBody();
    // A null body leaves the request without an entity, so the POST or PUT goes out with only its
    // Content-Type header.
    if (body != null) {
      cz.msebera.android.httpclient.entity.ByteArrayEntity entity;
      entity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(body);
      httpRequest.setEntity(entity);
    }
  }

  /**
   * Called before the request is executed using the underlying HttpClient.
   *
   * <p>Overwrite in subclasses to augment the request.</p>
   */
  protected void onPrepareRequest(HttpUriRequest request) {
    // Nothing.
  }
}
