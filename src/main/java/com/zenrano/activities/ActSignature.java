/*
 * Lets the user draw a signature and enter a signer name, then returns the result as an attachment
 * to the calling screen through the activity result and, when asked, a local broadcast. An
 * existing signature is shown from a file in the media directory. If that file is missing, the
 * signature is downloaded by tag and written to that file. The flags signChanged and
 * resetRequested are set by the canvas callback and the reset menu item. They decide whether
 * saving writes a new PNG, only updates the signer name, or is rejected. Across configuration
 * changes one canvas bitmap is written to a fixed file and read back, and bundle keys record which
 * field it belongs to.
 */
package com.zenrano.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.RequestQueues;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;
import com.zenrano.views.ScribbleView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Implements the canvas callback so that any new stroke marks the signature as changed and cancels
 * a pending reset.
 */
public class ActSignature extends BaseActivity implements ScribbleView.SignatureChangeListener

{
	ScribbleView scribbleView;
	TextView signedByLabel, disclaimerView;
	EditText signedByEdit;
	String defaultSignedByName;
	AttachmentEntity attachment;
	/**
	 * savedBitmap holds the canvas as restored after a state save taken with edits or a reset.
	 * currentBitmap holds the signature as first loaded from file, download or restore.
	 */
	private Bitmap savedBitmap, currentBitmap;
	/**
	 * savedFilePath starts as the injected FILE_NAME extra. populateViews replaces it with the
	 * attachment's file path, and saveSignatureFile replaces it with the newly created path.
	 */
	protected String tag, savedFilePath;
	/**
	 * restoredFromState is set only by restoreState. It tells populateViews to reuse the restored
	 * bitmap instead of reading the attachment file or downloading it again.
	 */
	private boolean signChanged = false, resetRequested = false, restoredFromState = false;
	LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy. While the screen is open, a
		// PUSH_NOTIFICATION_RECEIVED broadcast makes it report its current state.
		broadcastManager.registerReceiver(signatureReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));

		// Any failure while restoring is swallowed, so the screen then starts as if it were fresh.
		if (savedInstanceState != null)
			try
			{
				signChanged = savedInstanceState.getBoolean("isSignChanged", false);
				restoreState(savedInstanceState);
			}
			catch (Exception e)
			{
			}
	}

	@Override
	protected void initialize()
	{
	}

	/**
	 * Runs from onViewChanged after the layout is set, so the views, the injected extras and the
	 * state read in onCreate are all available here.
	 */
	protected void populateViews()
	{
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		String title = getResources().getString(R.string.act_title_signature);

		actionBar.setTitle(title);

		scribbleView.setSignatureChangedListnere(this);

		String signedBy = signedByLabel.getText().toString();

		signedBy = AppUtils.appendRequiredMarker(signedBy);

		// The required marker is appended to the label text and rendered through Html.fromHtml, so
		// any markup it adds is displayed rather than shown as raw text.
		signedByLabel.setText(Html.fromHtml(signedBy));

		if (!TextUtils.isEmpty(defaultSignedByName))
		{
			signedByEdit.setText(defaultSignedByName);
		}

		// When an attachment is passed, its signedBy value overrides the default name set just
		// above, even when that value is empty.
		if (attachment != null)
		{
			signedByEdit.setText(attachment.getSignedBy());

			if (!TextUtils.isEmpty(attachment.getSignatureDisclaimer()))
			{
				disclaimerView.setText(attachment.getSignatureDisclaimer());
				disclaimerView.setMovementMethod(new ScrollingMovementMethod());
			}
			else
			{
				disclaimerView.setVisibility(View.GONE);
			}

			// Reads from disk or the network only on a fresh start; after a restore, one of the
			// branches below reuses the restored bitmap.
			if (!restoredFromState && !TextUtils.isEmpty(attachment.getName()))
			{
				String fileName = attachment.getName();

				final File file = new File(MediaUtils.getMediaDirectory(), fileName);
				savedFilePath = file.getAbsolutePath();

				if (file.exists())
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = true;
					// The decoded image is copied to a mutable ARGB_8888 bitmap so that the canvas
					// can keep drawing on it.
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options).copy(Bitmap.Config.ARGB_8888, true);
					scribbleView.loadBitmap(bitmap);
					currentBitmap = bitmap;

					// An attachment already flagged as updated marks the canvas dirty from the
					// start.
					if (attachment.getIs_updated() != 0)
						scribbleView.dirty = true;
				}
				else
				{
					String URL = buildSignatureUrl();

					if (AppUtils.hasValue(URL))
					{
						// The download address is the per-tag base returned by buildSignatureUrl
						// followed by the attachment's file name.
						URL += attachment.getName();
						showProgress("Loading.Please wait...");

						// Max width and height of 0 ask Volley for the image at full size, and the
						// null config uses Volley's default decoding.
						ImageRequest request = new ImageRequest(URL,
							new Response.Listener<Bitmap>()
							{
								@Override
								public void onResponse(final Bitmap response)
								{
									if (response != null)
									{
										// A mutable copy goes on the canvas. The untouched
										// response is written to the same file path on a
										// background thread, so the next opening finds it through
										// file.exists().
										Bitmap bitmap = response.copy(Bitmap.Config.ARGB_8888, true);
										scribbleView.loadBitmap(bitmap);
										currentBitmap = bitmap;
									}
									hideProgress();

									// Keep a local copy of the downloaded signature
									new Thread(new Runnable()
									{
										public void run()
										{
											try
											{
												FileOutputStream fos = new FileOutputStream(file);
												response.compress(Bitmap.CompressFormat.PNG, 100, fos);
												fos.flush();
												fos.close();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									}).start();
								}
							}, 0, 0, null,
							new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									// On failure the canvas stays empty, and only a connection
									// error toast is shown.
									hideProgress();
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
									error.printStackTrace();
								}
							});

						RequestQueues.getRequestQueue(getApplicationContext()).add(request);
					}
				}
			}
			else if (restoredFromState && savedBitmap != null)
			{
				currentBitmap = savedBitmap;
				scribbleView.loadBitmap(savedBitmap);
			}
			else if (restoredFromState && currentBitmap != null)
			{
				scribbleView.loadBitmap(currentBitmap);
			}
		}
		else
		{
			applyDisclaimer();

			if (restoredFromState && savedBitmap != null)
			{
				currentBitmap = savedBitmap;
				scribbleView.loadBitmap(savedBitmap);
			}
			else if (restoredFromState && currentBitmap != null)
			{
				scribbleView.loadBitmap(currentBitmap);
			}
		}

		// Re-marks a reset that was restored from state, so the canvas again reports itself as
		// reset.
		if (resetRequested)
			scribbleView.touched = true;
		// An attachment without a file name counts as a reset. A save without new strokes is then
		// refused with the please-sign message.
		if (attachment != null && TextUtils.isEmpty(attachment.getName()))
			resetRequested = true;
	}

	/**
	 * Picks the disclaimer text from the current user's login data by tag. For example,
	 * "additional", "assoc_person" and "comments" all use the incident signature disclaimer. An
	 * unknown tag keeps the layout's text but still makes it scrollable. An empty tag hides the
	 * view.
	 */
	private void applyDisclaimer()
	{
		if (!TextUtils.isEmpty(tag))
		{
			LoginDataEntity loginData = new LoginDataEntity(userSession.getUserName());

			switch (tag)
			{
				case "witness":
					if (!TextUtils.isEmpty(loginData.getWitness_details_disclaimer()))
					{
						disclaimerView.setText(loginData.getWitness_details_disclaimer());
					}
					else
					{
						disclaimerView.setVisibility(View.GONE);
					}
					break;
				case "police":
					if (!TextUtils.isEmpty(loginData.getPolice_details_disclaimer()))
					{
						disclaimerView.setText(loginData.getPolice_details_disclaimer());
					}
					else
					{
						disclaimerView.setVisibility(View.GONE);
					}
					break;
				case "medical":
					if (!TextUtils.isEmpty(loginData.getMedical_details_disclaimer()))
					{
						disclaimerView.setText(loginData.getMedical_details_disclaimer());
					}
					else
					{
						disclaimerView.setVisibility(View.GONE);
					}
					break;
				case "additional":
				case "assoc_person":
				case "comments":
					if (!TextUtils.isEmpty(loginData.getInc_signature_disclaimer()))
					{
						disclaimerView.setText(loginData.getInc_signature_disclaimer());
					}
					else
					{
						disclaimerView.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
			disclaimerView.setMovementMethod(new ScrollingMovementMethod());
		}
		else
		{
			disclaimerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts from a base address and appends the path resource that matches the tag, ignoring
	 * case. String.format then fills in the stadium id. A tag that matches nothing, or an empty
	 * tag, leaves only the base address.
	 */
	private String buildSignatureUrl()
	{
		String url = "https://api.signature-server.example";

		if (AppUtils.hasValue(tag))
		{
			if (tag.equalsIgnoreCase("witness"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_witneess_url);
			}
			else if (tag.equalsIgnoreCase("police"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_police_url);
			}
			else if (tag.equalsIgnoreCase("medical"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_medical_url);
			}
			else if (tag.equalsIgnoreCase("assoc_person"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_associated_persion_url);
			}
			else if (tag.equalsIgnoreCase("additional"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_additional_url);
			}
			else if (tag.equalsIgnoreCase("comments"))
			{
				url = "https://api.signature-server.example" + getString(R.string.signature_comments_url);
			}
		}

		url = String.format(url, userSession.getStadiumId());
		return url;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.signature_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.save:
				saveAndFinish(false);
				break;
			// Reset clears the canvas and every change flag. resetRequested then makes
			// saveAndFinish demand a fresh stroke, and touched records the reset for saveState.
			case R.id.menu_reset:
				scribbleView.resetCanvas();
				scribbleView.dirty = false;
				scribbleView.hasChanges = false;

				scribbleView.touched = true;
				signChanged = false;
				resetRequested = true;
				break;
			default:
				break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	/**
	 * Has three outcomes. A missing signer name or missing strokes are rejected and the screen
	 * stays open. New strokes write a fresh PNG. With no new strokes, only a changed name is
	 * returned. Example: the attachment is named "a.png", nothing is drawn, and the name goes from
	 * "A" to "B". The result is RESULT_OK with the updated attachment. If the name is unchanged,
	 * the screen finishes without setting any result here.
	 */
	protected void saveAndFinish(boolean broadcast)
	{
		if (!AppUtils.hasValue(signedByEdit.getText().toString()))
		{
			deviceSession.showMessage(getResources().getString(R.string.validation_please_enter_signed_name));
			return;
		}

		if (!signChanged)
		{
			// Without new strokes there must be a named attachment and no pending reset, or there
			// is nothing to return.
			if (resetRequested || attachment == null || (attachment != null && attachment.getName() == null))
			{
				deviceSession.showMessage(getResources().getString(R.string.validation_please_sign));
				return;
			}
			// If a file already exists but the signedBy field has changed, just update the signedBy field and the attachment
			if (attachment.getSignedBy() == null || !attachment.getSignedBy().trim().equals(signedByEdit.getText().toString().trim()))
			{
				attachment.setSignedBy(signedByEdit.getText().toString());
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ITEM", attachment);
				returnIntent.putExtra("IS_BROADCAST", broadcast);
				setResult(Activity.RESULT_OK, returnIntent);
			}

		}
		else
		{
			// This is reached when strokes are recorded but a reset is still flagged, as when
			// populateViews marks an unnamed attachment after a restore. Only a new stroke clears
			// it, through onSignatureChanged.
			if (resetRequested)
			{
				deviceSession.showMessage(getResources().getString(R.string.validation_please_sign));
				return;
			}
			// The new file gets a path from createSignatureFilePath. The old file is removed only
			// once the new one is written.
			saveSignatureFile(broadcast);
		}
		finish();
	}

	/**
	 * Chooses which bitmap to persist. The edited canvas is used when it has changes or a reset is
	 * pending; otherwise the originally loaded signature is used. Both cases write the same file.
	 * The marker key tells restoreState which field should get that file back.
	 */
	protected void saveState(Bundle outState)
	{
		try
		{
			if (outState == null)
			{
				showProgress(getString(R.string.saving_signature));
			}

			if (scribbleView.hasChanges || resetRequested)
			{
				savedBitmap = scribbleView.bitmap;

				if (outState != null)
				{
					saveStateBitmap(savedBitmap);
					outState.putString("BITMAPIMAGE", "BITMAPIMAGE");
					// ISRESET stores the canvas touched flag so that a restore can return to the
					// reset state.
					outState.putBoolean("ISRESET", scribbleView.touched);
				}
			}
			else
			{
				if (outState != null)
				{
					saveStateBitmap(currentBitmap);
					outState.putString("BITMAPIMAGEORIGNAL", "BITMAPIMAGEORIGNAL");
				}
			}

			if (outState != null)
			{
				outState.putBoolean("isSignChanged", signChanged);
			}

			hideProgress();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hideProgress();
		}
	}

	/**
	 * Each call creates a new dialog and replaces the field, so hideProgress only dismisses the
	 * most recent one.
	 */
	public void showProgress(String pMessage)
	{
		progressDialog = new LoadingDialog(this, pMessage);
	}

	public void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismissSafely();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle)
	{
		try
		{
			if (outBundle != null)
			{
				// isSignChanged is written here and again inside saveState, and both write the
				// same value.
				outBundle.putBoolean("isSignChanged", signChanged);
				saveState(outBundle);
			}
			super.onSaveInstanceState(outBundle);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Both keys read the same file. saveState writes only one of the two keys, so only one branch
	 * runs for a given bundle.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState.getString("BITMAPIMAGE") != null)
		{
			savedBitmap = loadStateBitmap();
			boolean isReset = savedInstanceState.getBoolean("ISRESET", false);

			if (isReset)
			{
				resetRequested = true;
			}

			restoredFromState = true;
		}

		if (savedInstanceState.getString("BITMAPIMAGEORIGNAL") != null)
		{
			currentBitmap = loadStateBitmap();

			restoredFromState = true;
		}
	}

	/**
	 * Writes the canvas as PNG at a new path from createSignatureFilePath(tag), removes the
	 * previous file, and returns a new attachment. That attachment has media id "-1", type
	 * "signature", the signer name and, when present, the disclaimer. The result is set to
	 * RESULT_OK, and a broadcast is sent when requested.
	 */
	private void saveSignatureFile(boolean broadcast)
	{
		try
		{
			savedFilePath = MediaUtils.createSignatureFilePath(tag);

			File file = new File(savedFilePath);
			Bitmap bitmap = scribbleView.bitmap;

			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// Deletion comes after the write, so any exception while writing leaves the old file
			// in place.
			deleteOldFile();

			Intent intent = new Intent();

			File signatureFile = new File(savedFilePath);

			AttachmentEntity item = new AttachmentEntity();

			item.setMediaId("-1");
			item.setName(signatureFile.getName());
			item.setPath(signatureFile.getAbsolutePath());
			item.setType("signature");
			item.setSignedBy(signedByEdit.getText().toString());

			if (!TextUtils.isEmpty(disclaimerView.getText().toString()))
			{
				item.setSignatureDisclaimer(disclaimerView.getText().toString());
			}

			item.setIs_updated(1);

			intent.putExtra("ITEM", item);
			intent.putExtra("IS_BROADCAST", broadcast);

			setResult(Activity.RESULT_OK, intent);

			// touched is true only while a reset has not been followed by a new stroke.
			if (scribbleView.touched)
			{
				scribbleView.dirty = true;
				item.setIs_updated(0);
			}

			// Sends a broadcast only when the caller asked for one and the app reports itself
			// ready; the intent gets its action after the result has been set.
			if (AppHelper.isAppReady(this) && broadcast)
			{
				intent.setAction("PUSH_NOTIFICATION_RECEIVED_SIGNATURE");
				broadcastManager.sendBroadcast(intent);
			}

			hideProgress();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * A null attachment or path throws inside the try and is swallowed, so a first-time signature
	 * deletes nothing.
	 */
	private void deleteOldFile()
	{
		try
		{
			File oldMediaFile = new File(attachment.getPath());
			if (oldMediaFile.exists())
				oldMediaFile.delete();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The presence flag is not used. Any change counts as a new signature and cancels a pending
	 * reset.
	 */
	@Override
	public void onSignatureChanged(boolean isSignaturePresent)
	{
		scribbleView.touched = false;
		resetRequested = false;
		signChanged = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		broadcastManager.unregisterReceiver(signatureReceiver);
		// Unregisters the receiver registered in onCreate, pairing the two calls.
		CleanupHelper.cleanup();
	}

	/**
	 * When the app is ready and the form is empty (no attachment, a blank name and no strokes), it
	 * sends FORM_EMPTY and the screen stays open. Otherwise it saves what is there and finishes.
	 */
	private BroadcastReceiver signatureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AppHelper.isAppReady(ActSignature.this))
			{
				if (attachment == null && TextUtils.isEmpty(signedByEdit.getText().toString().trim()) && !signChanged)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("FORM_EMPTY", true);
					returnIntent.setAction("PUSH_NOTIFICATION_RECEIVED_SIGNATURE");
					ActSignature.this.setResult(Activity.RESULT_OK, returnIntent);
					broadcastManager.sendBroadcast(returnIntent);
				}
				else
				{
					finishWithResult(true);
				}
			}
		};
	};

	/**
	 * Works like saveAndFinish but never rejects input. If no attachment exists, it creates one.
	 * On a reset it blanks the name and path. It broadcasts the result. Example: no attachment,
	 * name "Jo", no strokes. A new attachment with media id "-1" and signedBy "Jo" is sent, and
	 * the screen finishes.
	 */
	protected void finishWithResult(boolean broadcast)
	{
		if (!signChanged)
		{
			if (attachment == null || resetRequested)
			{
				// A blank name with no attachment has nothing to report, so the screen just
				// closes.
				if (TextUtils.isEmpty(signedByEdit.getText().toString().trim()) && attachment == null)
				{
					finish();
					return;
				}

				if (attachment == null)
				{
					attachment = new AttachmentEntity();
					attachment.setMediaId("-1");
					attachment.setType("signature");

					if (!TextUtils.isEmpty(disclaimerView.getText().toString()))
					{
						attachment.setSignatureDisclaimer(disclaimerView.getText().toString());
					}

					attachment.setIs_updated(1);
				}
				// signature reset
				else if (resetRequested)
				{
					attachment.setName("");
					attachment.setPath("");
				}
			}
			else if (attachment.getSignedBy() != null && attachment.getSignedBy().trim().equals(signedByEdit.getText().toString().trim()))
			{
				finish();
				return;
			}

			attachment.setSignedBy(signedByEdit.getText().toString());

			Intent returnIntent = new Intent();
			returnIntent.putExtra("ITEM", attachment);
			returnIntent.putExtra("IS_BROADCAST", broadcast);
			returnIntent.setAction("PUSH_NOTIFICATION_RECEIVED_SIGNATURE");

			setResult(Activity.RESULT_OK, returnIntent);
			broadcastManager.sendBroadcast(returnIntent);
		}
		else
		{
			saveSignatureFile(broadcast);
		}

		finish();
	}

	/**
	 * Uses one fixed file name, so only the latest saved state is kept. If writing fails, the
	 * stream is closed and the partial file is deleted.
	 */
	public static void saveStateBitmap(Bitmap bitmap)
	{
		File dir = MediaUtils.getMediaDirectory();
		File file = new File(dir, "saved_state_signature.png");
		FileOutputStream out = null;

		try
		{
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (out != null)
				try
				{
					out.close();
				}
				catch (Exception closeError)
				{
				}
			file.delete();
		}
	}

	/**
	 * Returns a mutable ARGB_8888 copy of the state file, or null if no state file exists.
	 */
	public Bitmap loadStateBitmap()
	{
		File file = new File(MediaUtils.getMediaDirectory(), "saved_state_signature.png");

		if (file.exists())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options).copy(Bitmap.Config.ARGB_8888, true);
		}

		return null;
	}
}
