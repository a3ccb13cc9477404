package com.zenrano.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

/**
 * This class provides the helper method to get image bitmap from url.
 */
public class ImageFetcher {

	/**
	 * Downloads an image and saves it under the given file name.
	 * 
	 * @param context
	 * @param fileName
	 * @param type
	 */
	public static void loadImage(final Context context, final String fileName,
			final String type) {

		// Check network connection status.
		if (AppUtils.isNetworkConnected(context)) {
			// Department and incidentType add a stadium-specific path plus the file name. Any
			// other type requests the base URL alone. Offline, nothing is requested.
			String url = "https://backend.example"
					+ context.getResources().getString(R.string.url_get_image);
			if (type.equals("department")) {
				url = url
						+ new PrefsStore(context)
								.getStadiumId()
						+ "/Common/Department/Images/" + fileName;
			} else if (type.equals("incidentType")) {
				url = url
						+ new PrefsStore(context)
								.getStadiumId()
						+ "/Ims/IncidetType/Images/" + fileName;
			}
			// Zero maximum width and height keep the image at its full decoded size.
			ImageRequest request = new ImageRequest(url,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(final Bitmap bitmap) {
							// Saved on a separate thread so the bitmap is written off the thread
							// delivering the response.
							Thread download = new Thread(new Runnable() {
								@Override
								public void run() {
									AppUtils.saveBitmap(bitmap, context,
											fileName);
								}
							});
							download.start();
						}
					}, 0, 0, null, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Failures are only printed; no file is written.
							error.printStackTrace();
						}
					});
			RequestQueues.getRequestQueue(context).add(
					request);
		}
	}
}
