package com.zenrano.transfer;

import b.a.a.a.c.a.h;
import b.a.a.a.c.j;
import b.a.a.a.h.b.i;
import b.a.a.a.s;

import com.android.volley.n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends params as text parts and reports the JSON reply through callback or errorListener, on the
 * thread that calls run.
 */
public class JsonUploadTask implements Runnable{

    private JSONObject result;
    private n.b_2<JSONObject> callback;
    n.a_2 errorListener;
    private String url;
    private Map<String, String> params;
    private Map<String,File> files;

    public JsonUploadTask(String url,
                          Map<String, String> params,
                          Map<String, File> files,
                          n.b_2<JSONObject> callback,
                          n.a_2 errorListener){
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
            b.a.a.a.k.b_2 httpParameters = new b.a.a.a.k.b_2();
            b.a.a.a.k.c_2.c(httpParameters, 3000);

            j httpClient = new i(httpParameters);

            h httpPost = new h(url);

            // Progress and write errors are ignored for this upload.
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

                for (Map.Entry<String, String> entrys : params.entrySet()) {
                    // Values are sent as UTF-8 text.
                    entity.a(entrys.getKey(), new b.a.a.a.g.a.a.e(entrys.getValue(), Charset.forName("UTF-8")));
                }
            } catch (UnsupportedEncodingException e) {

            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                entity.a(out);
            } catch (IOException e1) {
            }

            String entityContent = new String(out.toByteArray());

            httpPost.a(entity);

            // Making HTTP request
            s httpResponse = httpClient.a(httpPost);
            s httpEntity = httpResponse;

            // Only when this value is 200 is the body parsed; otherwise result stays null and the
            // exception below reaches errorListener.
            if(httpResponse.a().b()==200){

                String server = b.a.a.a.n.d_2.c(httpEntity.b());

                result = new JSONObject(server);
            }
            httpClient.c().b();
            if(result == null)
                throw new NullPointerException();

            // Still inside the try, so an exception thrown by callback is also reported to
            // errorListener.
            callback.a(result);


        }catch (Exception e){
            // Every failure, including a reply that is not valid JSON, ends here.
            e.printStackTrace();
            errorListener.a(new com.android.volley.s(e));
        }
    }

}
