package com.zenrano.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack that performs requests over an HttpClient.
 */
public class HttpClientStack implements HttpStack {

  protected final HttpClient httpClient;

  public HttpClientStack(HttpClient client) {
    this.httpClient = client;
  }

  private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
    for (String key : headers.keySet()) {
      httpRequest.setHeader(key, headers.get(key));
    }
  }

  @Override
  public HttpResponse performRequest(Request<?> request,
                                     Map<String, String> additionalHeaders) throws AuthFailureError {
    HttpUriRequest httpRequest = createHttpRequest(request, additionalHeaders);
    addHeaders(httpRequest, additionalHeaders);
    addHeaders(httpRequest, request.getHeaders());
    onPrepareRequest(httpRequest);
    org.apache.http.params.HttpParams httpParams = httpRequest.getParams();
    int timeoutMs = request.getTimeoutMs();
    // a fixed 5000 ms timeout, then the request's own timeout
    org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
    org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
    HttpResponse httpResponse = null;
    try {
      httpResponse = httpClient.execute(httpRequest);
    } catch (Exception e) {

    }
    return toHttpResponse(httpResponse);
  }

  private HttpResponse toHttpResponse(HttpResponse httpResponse) {
    try {
      ProtocolVersion protocolVersion = new ProtocolVersion(httpResponse.getProtocolVersion().getProtocol(), httpResponse.getProtocolVersion().getMajor(), httpResponse.getProtocolVersion().getMinor());
      BasicStatusLine statusLine = new BasicStatusLine(protocolVersion, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
      BasicHttpResponse response = new BasicHttpResponse(statusLine);
      response.setEntity(toHttpEntity(httpResponse.getEntity()));
      Header[] headers = httpResponse.getAllHeaders();
      for (Header header : headers) {
        response.addHeader(toHeader(header));
      }
      return response;
    }
    catch (Exception e) {
      return null;
    }
  }

  private HttpEntity toHttpEntity(HttpEntity body) throws java.io.IOException {
    BasicHttpEntity httpEntity = new BasicHttpEntity();
    if (body != null) {
      httpEntity.setContent(body.getContent());
      httpEntity.setContentLength(body.getContentLength());
      Header contentEncoding = body.getContentEncoding();
      if (contentEncoding != null) {
        httpEntity.setContentEncoding(toHeader(contentEncoding));
      }
      Header contentType = body.getContentType();
      if (contentType != null) {
        httpEntity.setContentType(toHeader(contentType));
      }
    }
    return httpEntity;
  }

  private Header toHeader(Header header) {
    return new BasicHeader(header.getName(), header.getValue());
  }

  /**
   * Creates the appropriate subclass of HttpUriRequest for passed in request.
   */
  @SuppressWarnings("deprecation")
  static HttpUriRequest createHttpRequest(
    Request<?> request, Map<String, String> additionalHeaders) throws AuthFailureError {
    switch (request.getMethod()) {
      case -1 -> {
        byte[] postBody = request.getPostBody();
        if (postBody != null) {
          // Create a POST request if the request has a body.
          org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(request.getUrl());
          httpPost.addHeader("Content-Type", request.getPostBodyContentType());
          org.apache.http.entity.ByteArrayEntity entity;
          entity = new org.apache.http.entity.ByteArrayEntity(postBody);
          httpPost.setEntity(entity);
          return httpPost;
        } else {
          return new org.apache.http.client.methods.HttpGet(request.getUrl());
        }
      }
      case 0 -> {
        return new org.apache.http.client.methods.HttpGet(request.getUrl());
      }
      case 3 -> {
        return new org.apache.http.client.methods.HttpDelete(request.getUrl());
      }
      case 1 -> {
        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(request.getUrl());
        httpPost.addHeader("Content-Type", request.getBodyContentType());
        addBody(httpPost, request);
        return httpPost;
      }
      case 2 -> {
        org.apache.http.client.methods.HttpPut httpPut = new org.apache.http.client.methods.HttpPut(request.getUrl());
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
  private static void addBody(org.apache.http.client.methods.HttpEntityEnclosingRequestBase httpRequest, Request<?> request) throws AuthFailureError {
    byte[] body = request.getBody();
    if (body != null) {
      org.apache.http.entity.ByteArrayEntity entity;
      entity = new org.apache.http.entity.ByteArrayEntity(body);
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
