/*
 * Builds and sends a multipart POST carrying one file and a set of string fields, then reads the
 * reply as JSON. Callers call configure first to set the URL, fields, file and part name. send
 * then builds the request with a progress listener and keeps the client it made, so release can
 * shut its connections down after parseResponse has read the response. Failures are printed rather
 * than thrown: send returns null and parseResponse returns an empty object.
 */
package com.zenrano.transfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadClient {

    /**
     * Replaced by every send call; release acts on the client from the most recent send.
     */
    private HttpClient client;
    private File file;
    private Map<String, String> params = new HashMap<String, String>();
    private String url;
    private String fileName;


    public void configure(String url, Map<String,String> params, File media, String filename){

        // When a different, non-empty map was held, that earlier map is emptied before the
        // reference is swapped, so its owner sees it cleared; passing the same map again leaves it
        // intact.
        if(this.params.size()>0 && this.params != params)
            this.params.clear();
        this.params = params;
        this.file = media;
        this.url = url;
        this.fileName = filename;

    }

    public HttpResponse send(ProgressBody.ProgressListener listener){
        HttpResponse response = null;
        try {

            // initialize all parameters
            cz.msebera.android.httpclient.params.BasicHttpParams httpParameters = new cz.msebera.android.httpclient.params.BasicHttpParams();

            cz.msebera.android.httpclient.params.HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

            // create HTTP client object
            client = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(url);
            // provide data you need to upload.
            ProgressBody mpEntity = new ProgressBody(listener);

            // The file part is named by fileName, not by the file's own name.
            mpEntity.addPart(fileName,new cz.msebera.android.httpclient.entity.mime.content.FileBody(file));
            Iterator<String> par = this.params.keySet().iterator();
            while (par.hasNext())
            {
                String key = par.next().toString();
                // Each value is sent as given; a null value is sent as an empty string.
                String value = this.params.get(key);
                if (value == null) value = "";
                cz.msebera.android.httpclient.entity.mime.content.StringBody strBody = new cz.msebera.android.httpclient.entity.mime.content.StringBody(value);
                mpEntity.addPart(key, strBody);

            }

            // finally, add this Multi part to the post.
            httppost.setEntity(mpEntity);

            // Any exception, including a connect timeout after 3000 ms, is printed and leaves
            // response null.
            response = client.execute(httppost);
            return response;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }


    public JSONObject parseResponse(HttpResponse serverResponse){
        JSONObject response = new JSONObject();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(serverResponse.getEntity().getContent()));
            StringBuilder builder = new StringBuilder();
            // Lines are rejoined with newline separators, which JSON parsing ignores as
            // whitespace.
            for (String line = null; (line = in.readLine()) != null;) {
                builder.append(line).append("\n");
            }
            JSONTokener tokener = new JSONTokener(builder.toString());
            response = new JSONObject(tokener);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty object when the body could not be read or parsed, so callers cannot tell a
        // failure from an empty reply by type alone.
        return response;
    }

    public void release(){
        try{
            // Throws if send was never called, because client is then null; the catch turns that
            // into a printed trace.
            client.getConnectionManager().shutdown();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
