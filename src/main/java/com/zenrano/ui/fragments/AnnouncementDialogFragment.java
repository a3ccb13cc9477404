/*
 * Shows an announcement as a dialog that can't be cancelled, with a WebView that renders the
 * "message" field of a JSON string passed in the arguments under "extra_params". onAttach keeps
 * the host activity as the context and as a StringListener, so the host must implement that
 * interface or the cast throws. onCreate parses the arguments and onCreateDialog builds the view
 * from them, so the arguments must be set before the fragment is created. Clicking closes the
 * dialog, and onDismiss then passes null to the listener.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.zenrano.callback.StringListener;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementDialogFragment extends BaseAppFragment implements
		View.OnClickListener {

	private PrefsStore prefs;
	private JSONObject params;
	private int fromId;

	private Context context;
	private StringListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.prefs = new PrefsStore(activity);
		this.context = activity;
		listener = (StringListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseArguments();

		// setStyle must run before the dialog is created, which is why it is called in onCreate
		// rather than onCreateDialog.
		setStyle(STYLE_NORMAL,
				R.style.Theme_AppCompat_Light_DarkActionBar);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = View.inflate(context, R.layout.frag_announcement_alert,
				null);
		
		WebView txtMessage = (WebView) view.findViewById(R.id.txtAnnouncement);
		
		// Clearing the history and cache before loading keeps an earlier page's content from being
		// reused.
		txtMessage.clearHistory();
		txtMessage.clearCache(true);

		WebSettings settings = txtMessage.getSettings();
		settings.setJavaScriptEnabled(true);		
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultTextEncodingName("utf-8");
		
		// The message is inserted into the body as raw HTML, styled as light text on a dark grey
		// background.
		String data = "<html><head><style type=\"text/css\">body{color: #fff; background-color: #282828;}</style></head><body>"+params.optString("message")+"</body></html>";		
		txtMessage.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		Button button = (Button) view.findViewById(R.id.btnClose);
		button.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				R.style.Theme_AppCompat_Light_DarkActionBar));
		// With cancelling turned off, back presses and outside taps leave the dialog open, so the
		// click handler is the way to close it.
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();
		// Zero spacing on every side lets the inflated layout fill the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}

	private void parseArguments() {
		Bundle arguments = getArguments();
		String params = arguments.getString("extra_params");
		try {
			this.params = new JSONObject(params);
			// optInt returns 0 when from_id is missing or isn't a number.
			fromId = this.params.optInt("from_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Every click routed here ends in dismiss(), whatever the view id.
		if (v.getId() == R.id.btnClose) {
			dismiss();
		}		
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The null value only signals that the dialog closed; no string is delivered.
		listener.onStringReceived(null);
	}

}
