package com.zenrano.net;

import b.a.a.a.c.a.l;
import b.a.a.a.e_2;
import b.a.a.a.k_2;
import b.a.a.a.s;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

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

  protected final b.a.a.a.c.j httpClient;

  public HttpClientStack(b.a.a.a.c.j client) {
    this.httpClient = client;
  }

  private static void addHeaders(l httpRequest, Map<String, String> headers) {
    for (String key : headers.keySet()) {
      httpRequest.b(key, headers.get(key));
    }
  }

  @Override
  public HttpResponse performRequest(Request<?> request,
                                     Map<String, String> additionalHeaders) throws AuthFailureError {
    l httpRequest = createHttpRequest(request, additionalHeaders);
    addHeaders(httpRequest, additionalHeaders);
    addHeaders(httpRequest, request.getHeaders());
    onPrepareRequest(httpRequest);
    b.a.a.a.k.d_2 httpParams = httpRequest.f();
    int timeoutMs = request.getTimeoutMs();
    // a fixed 5000 ms timeout, then the request's own timeout
    b.a.a.a.k.c_2.c(httpParams, 5000);
    b.a.a.a.k.c_2.a(httpParams, timeoutMs);
    s httpResponse = null;
    try {
      httpResponse = httpClient.a(httpRequest);
    } catch (Exception e) {

    }
    return toHttpResponse(httpResponse);
  }

  private HttpResponse toHttpResponse(s httpResponse) {
    try {
      ProtocolVersion protocolVersion = new ProtocolVersion(httpResponse.c().a(), httpResponse.c().b(), httpResponse.c().c());
      BasicStatusLine statusLine = new BasicStatusLine(protocolVersion, httpResponse.a().b(), httpResponse.a().c());
      BasicHttpResponse response = new BasicHttpResponse(statusLine);
      response.setEntity(toHttpEntity(httpResponse.b()));
      e_2[] headers = httpResponse.d();
      for (e_2 header : headers) {
        response.addHeader(toHeader(header));
      }
      return response;
    }
    catch (Exception e) {
      return null;
    }
  }

  private HttpEntity toHttpEntity(k_2 body) {
    BasicHttpEntity httpEntity = new BasicHttpEntity();
    if (body != null) {
      httpEntity.setContent(body.f());
      httpEntity.setContentLength(body.c());
      e_2 contentEncoding = body.e();
      if (contentEncoding != null) {
        httpEntity.setContentEncoding(toHeader(contentEncoding));
      }
      e_2 contentType = body.d();
      if (contentType != null) {
        httpEntity.setContentType(toHeader(contentType));
      }
    }
    return httpEntity;
  }

  private Header toHeader(e_2 header) {
    return new BasicHeader(header.c(), header.d());
  }

  /**
   * Creates the appropriate subclass of HttpUriRequest for passed in request.
   */
  @SuppressWarnings("deprecation")
  static l createHttpRequest(
    Request<?> request, Map<String, String> additionalHeaders) throws AuthFailureError {
    switch (request.getMethod()) {
      case -1 -> {
        byte[] postBody = request.getPostBody();
        if (postBody != null) {
          // Create a POST request if the request has a body.
          b.a.a.a.c.a.h httpPost = new b.a.a.a.c.a.h(request.getUrl());
          httpPost.a("Content-Type", request.getPostBodyContentType());
          b.a.a.a.g.d_2 entity;
          entity = new b.a.a.a.g.d_2(postBody);
          httpPost.a(entity);
          return httpPost;
        } else {
          return new b.a.a.a.c.a.d_2(request.getUrl());
        }
      }
      case 0 -> {
        return new b.a.a.a.c.a.d_2(request.getUrl());
      }
      case 3 -> {
        return new b.a.a.a.c.a.b_2(request.getUrl());
      }
      case 1 -> {
        b.a.a.a.c.a.h httpPost = new b.a.a.a.c.a.h(request.getUrl());
        httpPost.a("Content-Type", request.getBodyContentType());
        addBody(httpPost, request);
        return httpPost;
      }
      case 2 -> {
        b.a.a.a.c.a.i httpPut = new b.a.a.a.c.a.i(request.getUrl());
        httpPut.a("Content-Type", request.getBodyContentType());
        addBody(httpPut, request);
        return httpPut;
      }
      default -> {
        throw new IllegalStateException("Unknown request method.");
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static void addBody(b.a.a.a.c.a.c_2 httpRequest, Request<?> request) throws AuthFailureError {
    byte[] body = request.getBody();
    if (body != null) {
      b.a.a.a.g.d_2 entity;
      entity = new b.a.a.a.g.d_2(body);
      httpRequest.a(entity);
    }
  }

  /**
   * Called before the request is executed using the underlying HttpClient.
   *
   * <p>Overwrite in subclasses to augment the request.</p>
   */
  protected void onPrepareRequest(l request) {
    // Nothing.
  }
}
