/*
 * Timer task that hands signature uploads to IncidentSignatureEntity, passing it one UploadClient
 * that is created with the task. The entity's events are relayed to SignatureUploadCallback. Each
 * run builds a new entity around that same client and starts its upload.
 */
package com.zenrano.sync;

import android.content.Context;

import com.zenrano.entity.IncidentSignatureEntity;
import com.zenrano.transfer.UploadClient;

import java.util.TimerTask;

public class SignatureUploadTask extends TimerTask {

    private Context context;
    /**
     * Created once in the constructor and shared by every run's entity.
     */
    private UploadClient uploader;
    private SignatureUploadCallback listener;
    private com.zenrano.entity.IncidentSignatureEntity signatureEntity;

    public SignatureUploadTask(Context context, SignatureUploadCallback listner) {
        this.context = context;
        this.listener = listner;
        uploader = new UploadClient();
    }

    @Override
    public void run() {
        // A fresh entity and listener are created on each run. The entity kept from an earlier run
        // is replaced.
        signatureEntity = new com.zenrano.entity.IncidentSignatureEntity(context, uploader, new IncidentSignatureEntity.OnSignatureUploadListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onComplete() {
                listener.onComplete();
            }

            @Override
            public void onShutdownHttpConnection() {
                // When the connection shuts down, the task is cancelled so it is not run again,
                // and the caller still gets onComplete.
                SignatureUploadTask.this.cancel();
                listener.onComplete();
            }
        });
        // Starts only after the listener is in place, so the entity's onStart and onComplete reach
        // this task's callback.
        signatureEntity.startUpload();

    }

    public interface SignatureUploadCallback {

        void onStart();

        void onComplete();

    }
}
