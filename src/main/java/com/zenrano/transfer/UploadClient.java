package com.zenrano.transfer;

import b.a.a.a.c.a.h;
import b.a.a.a.c.j;
import b.a.a.a.h.b.i;
import b.a.a.a.s;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Call configure, then send, then parseResponse; release acts on the client created by the last
 * send.
 */
public class UploadClient {

    private j client;
    private File file;
    private Map<String, String> params = new HashMap<String, String>();
    private String url;
    private String fileName;


    public void configure(String url, Map<String,String> params, File media, String filename){

        // The field holds the caller's map, so this empties the map from the previous configure
        // call before replacing it.
        if(this.params.size()>0)
            this.params.clear();
        this.params = params;
        this.file = media;
        this.url = url;
        this.fileName = filename;

    }

    public s send(ProgressBody.ProgressListener listener){
        s response = null;
        try {

            // initialize all parameters
            b.a.a.a.k.b_2 httpParameters = new b.a.a.a.k.b_2();

            b.a.a.a.k.c_2.c(httpParameters, 3000);

            // create HTTP client object
            client = new i(httpParameters);
            h httppost = new h(url);
            // provide data you need to upload.
            ProgressBody mpEntity = new ProgressBody(listener);

            // The file part goes in under fileName, ahead of the text fields.
            mpEntity.a(fileName,new b.a.a.a.g.a.a.d_2(file));
            Iterator<String> par = this.params.keySet().iterator();
            while (par.hasNext())
            {
                String key = par.next().toString();
                // Each value gets a leading space: "abc" is sent as " abc", and a null value as "
                // null".
                String value = " " + this.params.get(key);
                b.a.a.a.g.a.a.e strBody = new b.a.a.a.g.a.a.e(value);
                mpEntity.a(key, strBody);

            }

            // finally, add this Multi part to the post.
            httppost.a(mpEntity);

            response = client.a(httppost);
            client.c().b();
            return response;
        }catch (Exception e) {
            e.printStackTrace();
        }
        // null when any step above threw.
        return response;
    }


    public JSONObject parseResponse(s serverResponse){
        JSONObject response = new JSONObject();
        try {
            // The caller passes a response from send; null or an unreadable body leaves the empty
            // object.
            BufferedReader in = new BufferedReader(new InputStreamReader(serverResponse.b().f()));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = in.readLine()) != null;) {
                // Lines are rejoined with "\n", which the JSON parser treats as whitespace.
                builder.append(line).append("\n");
            }
            JSONTokener tokener = new JSONTokener(builder.toString());
            response = new JSONObject(tokener);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    public void release(){
        try{
            // Before any send the client is null; the exception is caught and printed.
            client.c().b();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
