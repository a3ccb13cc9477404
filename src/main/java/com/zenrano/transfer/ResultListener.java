/*
 * Callback pair through which an UploadTask hands back its reply text or a failure code.
 */
package com.zenrano.transfer;

public interface ResultListener {
    public void onResult(String result);

    public void onFailure(String error);
}
