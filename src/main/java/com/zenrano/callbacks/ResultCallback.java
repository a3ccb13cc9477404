/*
 * Callback that receives either a tagged string result or the exception that ended the operation.
 */
package com.zenrano.callbacks;

public interface ResultCallback {

	void onSuccess(String resultTag, String result);

	void onError(Exception error);

}
