/*
 * Builds and shows an email form (from, to, subject, notes) in a separate AlertDialog, lets the
 * user fill To from a RecipientPickerDialog, and checks the input on OK before reporting through
 * ComposeListener. The picker callback, the text watcher and the dismiss listener share the To
 * text, selectedEmails and previousSelection: a confirmed pick rewrites all three, and an empty To
 * field clears selectedEmails. The stored strings fill the fields each time the form is built, and
 * showValidationError can rebuild it from them. AlertDialog buttons close the dialog, so onDismiss
 * fires after OK and after Cancel, carrying previousSelection as the last confirmed pick.
 */
package com.zenrano.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenrano.entity.AEmail;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class EmailComposeDialog extends AlertDialog {

	private AlertDialog dialog = null;
	private AlertDialog.Builder builder = null;
	private TextView addRecipientsButton;
	private EditText fromField;
	private EditText toField;
	private EditText subjectField;
	private EditText notesField;
	private String fromAddress;
	private String toAddress;
	private String subject;
	private String notes;
	private RecipientPickerDialog recipientPicker;

	private ArrayList<AEmail> allEmails = new ArrayList<AEmail>();
	private ArrayList<AEmail> selectedEmails = new ArrayList<AEmail>();
	private ArrayList<AEmail> previousSelection = new ArrayList<AEmail>();
	/**
	 * Set only by a confirmed non-empty pick. While it is false the picker opens with nothing
	 * checked, so a list given to the constructor is not pre-checked on the first opening.
	 */
	private boolean hasSelection = false;

	private ComposeListener listener;
	private Context context;

	public EmailComposeDialog(Context context, String fromAddress, String toAddress, String subject,
							  String notes, ArrayList<AEmail> selectedEmails, ComposeListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.fromAddress = fromAddress;
		// The selection lists are taken only when toAddress is given. selectedEmails then holds
		// the caller's list, so clearing it clears the caller's list too. previousSelection is a
		// copy. Both keep their empty defaults if selectedEmails is null.
		if (toAddress != null) {
			this.toAddress = toAddress;
			if (selectedEmails != null) {
				this.selectedEmails = selectedEmails;
				this.previousSelection = new ArrayList<AEmail>(selectedEmails);
			}
		}

		if (subject != null) {
			this.subject = subject;
		}

		if (notes != null) {
			this.notes = notes;
		}
		
		this.allEmails = new AEmail().getEmailIds(this.context);
		showDialog();
	}

	private void showDialog() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.view_email_title));
		builder.setCancelable(false);
		setupButtons();

		View view = createContentView();

		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		setupDismissListener();

		//Set the dialog size
		int width = LinearLayout.LayoutParams.MATCH_PARENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setLayout(width, height);

	}

	private View createContentView() {
		View view = LayoutInflater.from(context).inflate(R.layout.email_incident_popup_layout,null);

		fromField = (EditText) view.findViewById(R.id.edtxtFrom);
		fromField.setText(this.fromAddress);

		toField = (EditText) view.findViewById(R.id.edtxtTo);
		toField.setText(this.toAddress);
		
		// Emptying the To field drops the remembered selection, including when the picker callback
		// sets the field to an empty string. previousSelection is left unchanged.
		toField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if(text.toString().length() == 0) {
					selectedEmails.clear();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		
		subjectField = (EditText) view.findViewById(R.id.edtxtSubject);
		subjectField.setText(this.subject);

		notesField = (EditText) view.findViewById(R.id.edtxtNotes);
		notesField.setScroller(new Scroller(context));
		notesField.setVerticalScrollBarEnabled(true);
		notesField.setMovementMethod(new ScrollingMovementMethod());

		if (this.notes != null) {
			notesField.setText(this.notes);
		}
			

		addRecipientsButton = (TextView) view.findViewById(R.id.btnAddRecipients);

		addRecipientsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecipientPicker();

			}
		});
		return view;
	}

	private void setupButtons() {

		builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On a failed check nothing is sent, yet the dialog still closes and
				// showValidationError offers to rebuild it. The stored fields take the trimmed
				// text only on success.
				if (validateInputs()) {
					toAddress = toField.getText().toString().trim();
					subject = subjectField.getText().toString().trim();
					notes = notesField.getText().toString().trim();
					listener.onSend(toAddress, subject, notes);
				}
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
	}

	private void setupDismissListener() {

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// notes is refreshed from the field on every close, so a rebuilt form keeps the
				// typed notes. toAddress and subject are passed as they were last stored.
				notes = notesField.getText().toString().trim();
				listener.onDismiss(notes, toAddress, subject, previousSelection);
			}
		});
	}

	private void openRecipientPicker() {
		try {
			
			recipientPicker = new RecipientPickerDialog(this.context);
			recipientPicker.setDialogTitle(this.context.getString(R.string.validation_select_recipients));
			if (hasSelection) {
				recipientPicker.setEntities(allEmails, selectedEmails);
			} else {
				//Entities only but no selection
				recipientPicker.setEntitiesOnly(allEmails);
			}
			
			recipientPicker.setConfirmButton(context.getString(R.string.dialog_ok), new EntitySelectionListener() {
				@Override
				public void onEntitiesSelected(Dialog dialog, ArrayList<Entity> selectedEntities) {
					// A confirmed pick with entries replaces selectedEmails and previousSelection.
					// Its addresses, comma-joined, go after any typed address not found in
					// allEmails: picking a@x and b@x with 'ext@y' typed gives 'ext@y,a@x,b@x'.
					String typedEmail = toField.getText().toString().trim();
					String toAddresses = "";
					if (selectedEntities.size() > 0) {
						hasSelection = true;
						selectedEmails.clear();
						for (int i = 0; i < selectedEntities.size(); i++) {
							AEmail selectedEnt = (AEmail) selectedEntities.get(i);
							// The select-all entry stays in selectedEmails, so
							// markCheckedPositions can check it on the next opening, but it is
							// never written to the To text.
							selectedEmails.add(selectedEnt);
							//Skip the select all entry itself
							if(!selectedEnt.getEmail().equalsIgnoreCase(context.getResources().getString(R.string.select_all))) {
								if (i == (selectedEntities.size() - 1)) {
									toAddresses += selectedEnt.getEmail();
								} else {
									toAddresses += selectedEnt.getEmail() + ",";
								}
							}
						}
						previousSelection.clear();
						previousSelection.addAll(selectedEmails);
						toAddresses = mergeRecipients(typedEmail, toAddresses);
						toField.setText(toAddresses);
						toAddress = toAddresses;
						recipientPicker.dismiss();
					} else {
						if (typedEmail != null && typedEmail != ""
								&& !(typedEmail.length() == 0)) {
							toAddresses = mergeRecipients(typedEmail, toAddresses);
							toField.setText(toAddresses);
						} else {
							toField.setText("");
						}
						toAddress = null;
						hasSelection = false;
						selectedEmails.clear();
						previousSelection.clear();
					}
				}
			});
			
			recipientPicker.setCancelButton(context.getString(R.string.cancel_btn),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			recipientPicker.buildPicker();
			recipientPicker.showPicker();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showValidationError(String message) {
		try {

			// The positive path rebuilds the whole form with showDialog from the stored strings.
			// The negative path closes any open form and reports onCancel.
			new ConfirmDialog2(this.context, this.context.getString(R.string.label_btn_back),
					this.context.getString(R.string.cancel_btn),
					message, 0,
					new ConfirmDialog2.ConfirmListener() {
						@Override
						public void onPositive() {
							showDialog();
						}

						@Override
						public void onNegative() {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							listener.onCancel();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean validateInputs() {
		boolean isValid = false;
		// The checks run in order and stop at the first failure: empty To, then empty subject,
		// then each address. Each failure shows its own message.
		if (toField.getText().toString().trim().length() == 0) {
			showValidationError(this.context.getResources().getString(
					R.string.select_atleast_one_email));
		} else if (subjectField.getText().toString().trim().length() == 0) {
			showValidationError(this.context.getString(R.string.validation_enter_email_subject));
		} else {
			isValid = validateRecipientEmails();
		}

		return isValid;
	}

	private boolean validateRecipientEmails() {
		String email = toField.getText().toString().trim();
		String emailList[] = email.split("\\s*,\\s*");
		boolean isValid = true;
		int index = 0;
		for (; index < emailList.length; index++) {
			if (emailList[index] == null
					|| !Patterns.EMAIL_ADDRESS.matcher(emailList[index])
							.matches()) {
				isValid = false;
				break;
			}
		}
		if (!isValid) {
			// index stops at the failing entry. An empty entry gets the blank-email message; any
			// other entry is shown itself, followed by the format message.
			if (emailList[index] != null && emailList[index].length() > 0) {
				showValidationError(emailList[index] + this.context.getString(R.string.validation_email_format));
			} else {
				showValidationError(this.context.getString(R.string.validation_label_blank_email)
						+ this.context.getString(R.string.validation_email_format));
			}
		} else {
			email = toField.getText().toString().trim();
			// email is non-empty here because validateInputs already rejected an empty To field,
			// so charAt stays in range.
			if(email.charAt(email.length() - 1) == ',') {
				isValid = false;
				showValidationError(this.context.getString(R.string.validation_label_blank_email)
						+ this.context.getString(R.string.validation_email_format));
			}
		}
		return isValid;
	}

	/**
	 * Puts each typed entry that matches no address in allEmails (ignoring case) in front of
	 * selectedEmail, so list addresses come only from the pick. Entries are split on bare commas
	 * and not trimmed. A trailing comma, left when selectedEmail is empty, is stripped: typed
	 * 'ext@y' with '' gives 'ext@y'. If the result is empty, charAt throws and the catch returns
	 * the empty string.
	 */
	private String mergeRecipients(String typedEmail, String selectedEmail) {
		String result = selectedEmail;
		try {
			if (typedEmail != null && typedEmail != ""
					&& !(typedEmail.length() == 0)) {
				String[] emailList = typedEmail.split(",");
				for (int i = 0; i < emailList.length; i++) {
					boolean isFound = false;
					for (int j = 0; j < allEmails.size(); j++) {
						if (allEmails.get(j).getEmail()
								.equalsIgnoreCase(emailList[i])) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						result = emailList[i] + "," + result;
					}
					if(result.charAt(result.length() - 1) == ',') {
						result = result.substring(0, result.length() - 1);
					}
				}
				return result;
			} else {
				return selectedEmail;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * onSend is called only after validation passes. onDismiss is called on every close.
	 */
	public interface ComposeListener {
		void onSend(String toEmail, String subject, String notes);
		void onDismiss(String notes, String toAddresses, String subject, ArrayList<AEmail> selectedEmails);
		void onCancel();
	}
}
