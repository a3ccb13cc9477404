/*
 * Posts string parameters as a multipart form to a URL on whatever thread runs it, and turns the
 * reply into one of two callbacks. run() calls upload(), which builds a ProgressBody from the
 * params map, sends it with a client whose connect timeout is 3000 ms, and parses a 200 reply body
 * as a JSON object. That object goes to the success listener. Any exception, including a non-200
 * status, reaches the error listener wrapped in a VolleyError.
 */
package com.zenrano.transfer;

import com.android.volley.Response;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

public class JsonUploadTask implements Runnable{

    /**
     * Set only when the server answers 200 with a body that parses as JSON; it stays null
     * otherwise, and the check after the request turns that into an error.
     */
    private JSONObject result;
    private Response.Listener<JSONObject> callback;
    Response.ErrorListener errorListener;
    private String url;
    private Map<String, String> params;
    private Map<String,File> files;

    public JsonUploadTask(String url,
                          Map<String, String> params,
                          Map<String, File> files,
                          Response.Listener<JSONObject> callback,
                          Response.ErrorListener errorListener){
        this.callback = callback;
        this.errorListener = errorListener;
        this.url = url;
        this.params = params;
        this.files = files;
    }

    @Override
    public void run() {
        upload();
    }

    private void upload(){
        try{
            cz.msebera.android.httpclient.params.BasicHttpParams httpParameters = new cz.msebera.android.httpclient.params.BasicHttpParams();
            cz.msebera.android.httpclient.params.HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost(url);

            ProgressBody entity = new ProgressBody(new ProgressBody.ProgressListener() {
                @Override
                public void transferred(long num) {

                }

                @Override
                public void onError(String error) {

                }
            });


            if(files.size()>0){
               for(Map.Entry<String,File> file: files.entrySet()){
               }
            }

            try {

                // Each entry becomes a UTF-8 text part named by its key; a null params map throws
                // here and lands in the outer catch.
                for (Map.Entry<String, String> entrys : params.entrySet()) {
                    entity.addPart(entrys.getKey(), new cz.msebera.android.httpclient.entity.mime.content.StringBody(entrys.getValue(), Charset.forName("UTF-8")));
                }
            } catch (UnsupportedEncodingException e) {

            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                entity.writeTo(out);
            } catch (IOException e1) {
            }

            String entityContent = new String(out.toByteArray());

            httpPost.setEntity(entity);

            // Making HTTP request
            try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpResponse httpEntity = httpResponse;

            // Any status other than 200 leaves result null, so the code below reports an error
            // rather than success.
            if(httpResponse.getStatusLine().getStatusCode()==200){

                String server = cz.msebera.android.httpclient.util.EntityUtils.toString(httpEntity.getEntity());

                result = new JSONObject(server);
            }
            } finally {
                // The connection manager is shut down whether the request succeeded or threw, so
                // each run's client serves one request only.
                httpClient.getConnectionManager().shutdown();
            }
            // A null result here means a non-200 reply; throwing sends it to the catch below, so
            // the error listener fires instead of the success listener.
            if(result == null)
                throw new NullPointerException();

            callback.onResponse(result);


        }catch (Exception e){
            e.printStackTrace();
            errorListener.onErrorResponse(new com.android.volley.VolleyError(e));
        }
    }

}
