/*
 * Builds one collapsible group of configurable incident fields and turns what the user enters back
 * into value records on an incident. bind stores the header and incident, setupViews sets the
 * title and expanded state, loadCustomFields reads the field definitions for the header, and
 * buildFieldViews creates one widget per field, prefilled from the incident's stored values. Each
 * widget is kept on its field in field.view, and collectFieldValues and refreshFieldValues later
 * read those widgets back. bind must be called before setupViews, because a null header skips both
 * the title and the loading.
 */
package com.zenrano.ui.fragments;

import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.database.IncidentDbQueries;
import com.zenrano.entity.ACustomFieldValue;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.CustFieldHeader;
import com.zenrano.entity.CustomField;
import com.zenrano.entity.CustomFieldOptions;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomFieldFragment extends BaseFragment {

	/**
	 * Both views are looked up from the layout by the subclass in onViewChanged, and are null
	 * before that and after the view is destroyed.
	 */
	LinearLayout detailContainer;
	TextView titleView;

	/**
	 * Replaced by the query result for the header, which may be null, so every loop over it checks
	 * for null first.
	 */
	private ArrayList<CustomField> customFields = new ArrayList<CustomField>();
	private LayoutInflater inflater;

	private CustFieldHeader header;
	private AIncidentData incident;
	protected DialogHelper alertHelper;

	/**
	 * Only stores references; nothing is built until setupViews runs.
	 */
	public void bind(CustFieldHeader header, AIncidentData incident) {
		this.header = header;
		this.incident = incident;

	}

	protected void setupViews() {
		alertHelper = new DialogHelper(this.getActivity());

		inflater = LayoutInflater.from(getActivity());
		if (header != null) {
			titleView.setText(header.header_name);
			// Only "0" starts the group expanded; any other value, including null, collapses it.
			if (TextUtils.equals(header.auto_hide, "0")) {
				expandDetails();
			} else {
				collapseDetails();
			}
		}
		loadCustomFields();
	}

	protected void loadCustomFields() {
		if (header != null) {
			customFields = IncidentDbQueries
					.getCustomFields(header.header_id);
			buildFieldViews();
		}
	}

	protected void buildFieldViews() {
		if (customFields != null) {
			for (CustomField field : customFields) {
				// Widgets are created only while the fragment is attached, because createFieldView
				// needs the activity to construct them.
				if (isAdded()) {
					createFieldView(field);
				}
			}
		}
	}

	/**
	 * Validates each visible mandatory field and appends its value to
	 * incidentData.customFieldValue. It stops at the first empty one, shows a dialog naming it and
	 * returns false, but entries already appended for earlier fields stay in the list. On success,
	 * refreshFieldValues rebuilds every field's entries.
	 */
	public boolean collectFieldValues(AIncidentData incidentData) {
		ACustomFieldValue customFieldValue;
		if (customFields != null) {
			for (CustomField field : customFields) {

				customFieldValue = new ACustomFieldValue();
				// Fields with no type, or whose widget was never built, are neither validated nor
				// collected.
				if (!AppUtils.hasValue(field.field_type))
					continue;
				if (field.view == null)
					continue;
				customFieldValue.custom_field_id = field.field_id;
				customFieldValue.custom_field_type = field.field_type;

				if (field.field_type.equalsIgnoreCase("TEXTFIELD")
						|| field.field_type.equalsIgnoreCase("TEXTAREA")) {
					EditText editText;
					editText = (EditText) field.view;
					// The mandatory rule applies only to fields shown on screen, so a hidden
					// mandatory field never blocks saving.
					if (field.isMandetory()
							&& !AppUtils.hasValue(editText.getText().toString())
							&& field.isShowOnComm()) {
						String msg = field.field_name
								+ getString(R.string.validation_is_required);
						alertHelper.showMessageDialog(msg);
						return false;
					}

					customFieldValue.custom_field_data = editText.getText()
							.toString();
					incidentData.customFieldValue.add(customFieldValue);
				} else if (field.field_type.equalsIgnoreCase("RADIO")) {
					RadioGroup radioGroup = (RadioGroup) field.view;
					int childCount = radioGroup.getChildCount();
					CustomFieldOptions tag = null;
					for (int i = 0; i < childCount; i++) {
						View view = radioGroup.getChildAt(i);
						if (view instanceof RadioButton) {
							RadioButton rb = (RadioButton) view;
							if (rb.isChecked()) {
								// The tag is the CustomFieldOptions object that createFieldView
								// attached to this button.
								tag = (CustomFieldOptions) rb.getTag();
								break;
							}
						}
					}
					if (field.isMandetory() && tag == null && field.isShowOnComm()) {
						String msg = field.field_name
								+ getString(R.string.validation_is_required);
						alertHelper.showMessageDialog(msg);
						return false;
					}
					// A non-mandatory radio group with nothing chosen still adds a record, with no
					// data set.
					if (tag != null) {
						customFieldValue.custom_field_data = tag.option_id;
					}
					incidentData.customFieldValue.add(customFieldValue);
				} else if (field.field_type.equalsIgnoreCase("CHECKBOX")) {
					// Adds one record per checked box, so a field with two boxes checked gives two
					// entries with the same field id; the record created at the top of the loop is
					// not used here.
					LinearLayout linearLayout = (LinearLayout) field.view;
					int childCount = linearLayout.getChildCount();
					boolean hasValue = false;
					for (int i = 0; i < childCount; i++) {
						View view = linearLayout.getChildAt(i);
						if (view instanceof CheckBox) {
							CheckBox cb = (CheckBox) view;
							if (cb.isChecked()) {
								CustomFieldOptions tag = (CustomFieldOptions) cb.getTag();
								customFieldValue = new ACustomFieldValue();
								customFieldValue.custom_field_id = field.field_id;
								customFieldValue.custom_field_type = field.field_type;
								customFieldValue.custom_field_data = tag.option_id;
								incidentData.customFieldValue.add(customFieldValue);
								hasValue = true;
							}
						}
					}
					if (field.isMandetory() && !hasValue && field.isShowOnComm()) {
						String msg = field.field_name
								+ getString(R.string.validation_is_required);
						alertHelper.showMessageDialog(msg);
						return false;
					}
				} else if (field.field_type.equalsIgnoreCase("DROPDOWN")) {
					Spinner sl;
					sl = (Spinner) field.view;
					CustomFieldOptions selectedItem = (CustomFieldOptions) sl
							.getSelectedItem();
					// Position 0 holds the placeholder with option_order -1 added in
					// createFieldView, so leaving the spinner on it fails this check.
					if (field.isMandetory() && selectedItem.option_order == -1 && field.isShowOnComm()) {

						String msg = field.field_name
								+ getString(R.string.validation_is_required);
						alertHelper.showMessageDialog(msg);
						return false;
					}

					customFieldValue.custom_field_data = selectedItem.option_id;
					incidentData.customFieldValue.add(customFieldValue);
				}

			}
		}
		// Removes the entries just appended for each field id and writes them again from the
		// widgets, so the list ends with one set of entries per field rather than duplicates.
		refreshFieldValues(incidentData);
		return true;
	}

	/**
	 * For each typed field, removes every existing entry with its id from incidentData and adds
	 * the widget's current state. Empty text and an unchosen radio group add nothing, so their old
	 * value is cleared. A dropdown always adds one entry, even on the placeholder. Exceptions are
	 * caught and printed, so an exception here never reaches the caller.
	 */
	public void refreshFieldValues(AIncidentData incidentData) {
		try {
			ACustomFieldValue customFieldValue;
			if (customFields != null) {
				for (CustomField field : customFields) {

					customFieldValue = new ACustomFieldValue();
					if (!AppUtils.hasValue(field.field_type))
						continue;
					customFieldValue.custom_field_id = field.field_id;
					customFieldValue.custom_field_type = field.field_type;
					// Get the entry first in incidentData and then replace or
					// delete else add
					// Start loop
					for (Iterator<ACustomFieldValue> iterator = incidentData.customFieldValue
							.iterator(); iterator.hasNext(); ) {
						ACustomFieldValue custFieldValue = iterator.next();
						if (custFieldValue.custom_field_id
								.equals(field.field_id)) {
							// Remove the current element from the iterator and
							// the list.
							iterator.remove();
						}
					}

					if (field.field_type.equalsIgnoreCase("TEXTFIELD")
							|| field.field_type.equalsIgnoreCase("TEXTAREA")) {
						EditText editText;
						editText = (EditText) field.view;
						// field.view is null when the widget was never built, for example while
						// the fragment was detached.
						if (editText != null) {
							customFieldValue.custom_field_data = editText.getText().toString();
							if (!TextUtils.isEmpty(customFieldValue.custom_field_data)){
								incidentData.customFieldValue.add(customFieldValue);
							}
						}
					} else if (field.field_type.equalsIgnoreCase("RADIO")) {
						RadioGroup radioGroup = (RadioGroup) field.view;
						if (radioGroup != null) {
							int childCount = radioGroup.getChildCount();
							CustomFieldOptions tag = null;
							for (int i = 0; i < childCount; i++) {
								View view = radioGroup.getChildAt(i);
								if (view instanceof RadioButton) {
									RadioButton rb = (RadioButton) view;
									if (rb.isChecked()) {
										tag = (CustomFieldOptions) rb.getTag();
										break;
									}
								}
							}
							if (tag != null) {
								customFieldValue.custom_field_data = tag.option_id;
								incidentData.customFieldValue
										.add(customFieldValue);
							}
						}
					} else if (field.field_type.equalsIgnoreCase("CHECKBOX")) {
						LinearLayout linearLayout = (LinearLayout) field.view;
						if (linearLayout != null) {
							int childCount = linearLayout.getChildCount();
							for (int i = 0; i < childCount; i++) {
								View view = linearLayout.getChildAt(i);
								if (view instanceof CheckBox) {
									CheckBox cb = (CheckBox) view;
									if (cb.isChecked()) {
										CustomFieldOptions tag = (CustomFieldOptions) cb
												.getTag();
										customFieldValue = new ACustomFieldValue();
										customFieldValue.custom_field_id = field.field_id;
										customFieldValue.custom_field_type = field.field_type;
										customFieldValue.custom_field_data = tag.option_id;
										incidentData.customFieldValue
												.add(customFieldValue);
									}
								}
							}
						}
					} else if (field.field_type.equalsIgnoreCase("DROPDOWN")) {
						Spinner spinner;
						spinner = (Spinner) field.view;
						if (spinner != null) {
							CustomFieldOptions selectedItem = (CustomFieldOptions) spinner
									.getSelectedItem();
							if (!selectedItem.option_id.equals("")) {
								customFieldValue.custom_field_data = selectedItem.option_id;
							} else {
								customFieldValue.custom_field_data = "";
							}
							incidentData.customFieldValue.add(customFieldValue);
						}

					}
					// Loop ends
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * The label and widget are added to the container only when the field is shown, but field.view
	 * is set either way. Hidden fields are therefore still read back when values are collected.
	 */
	private void createFieldView(CustomField field) {
		if (field == null || !AppUtils.hasValue(field.field_type)) {
			return;
		}
		TextView label = (TextView) inflater.inflate(R.layout.field_lable, null);
		if (field.isMandetory()) {
			// Mandatory labels are built as HTML with a required marker appended to the field
			// name.
			label.setText(Html.fromHtml(AppUtils.appendRequiredMarker(field.field_name)));
		} else {
			label.setText(field.field_name);
		}
		if (field.isShowOnComm()) {
			detailContainer.addView(label);
		}
		// TextField
		if (field.field_type.equalsIgnoreCase("TEXTFIELD")) {
			EditText ev = new EditText(getActivity());
			field.view = ev;
			if (field.isShowOnComm()) {
				detailContainer.addView(ev);
			}

			if (incident != null) {
				// Prefills from the first stored value whose field id matches, ignoring case.
				ACustomFieldValue customFieldValue = findFieldValue(field.field_id);
				if (customFieldValue != null) {
					ev.setText(customFieldValue.custom_field_data);
				}
			}
		}

		// TextArea
		else if (field.field_type.equalsIgnoreCase("TEXTAREA")) {
			EditText ev = new EditText(getActivity());
			ev.setMinHeight(AppUtils.dpToPx(100, getActivity()));
			ev.setGravity(Gravity.TOP);

			field.view = ev;
			if (field.isShowOnComm()) {
				detailContainer.addView(ev);
			}

			if (incident != null) {
				ACustomFieldValue customFieldValue = findFieldValue(field.field_id);
				if (customFieldValue != null) {
					ev.setText(customFieldValue.custom_field_data);
				}
			}
		}

		// Radio
		else if (field.field_type.equalsIgnoreCase("RADIO")) {
			RadioGroup radioGroup = new RadioGroup(getActivity());

			ArrayList<CustomFieldOptions> options = new ArrayList<CustomFieldOptions>();
			options.addAll(field.getOptions(field.field_id));
			if (options != null) {
				for (CustomFieldOptions op : options) {
					RadioButton rb = new RadioButton(getActivity());
					rb.setText(op.option_name);
					rb.setTag(op);
					radioGroup.addView(rb);

					if (incident != null) {
						// A button starts checked when a stored value has this field id and its
						// data equals the option id. For checkboxes several options can match at
						// once.
						ACustomFieldValue customFieldValue = findFieldValueForOption(field.field_id, op.option_id);
						if (customFieldValue != null) {
							rb.setChecked(true);
						}
					}
				}
				field.view = radioGroup;
				if (field.isShowOnComm()) {
					detailContainer.addView(radioGroup);
				}

			}
			// Check Box
		} else if (field.field_type.equalsIgnoreCase("CHECKBOX")) {

			LinearLayout vl = new LinearLayout(getActivity());
			vl.setOrientation(LinearLayout.VERTICAL);

			ArrayList<CustomFieldOptions> options = new ArrayList<CustomFieldOptions>();
			options.addAll(field.getOptions(field.field_id));
			if (options != null) {
				for (CustomFieldOptions op : options) {
					CheckBox chk = new CheckBox(this.getActivity());
					chk.setText(op.option_name);
					chk.setTag(op);
					vl.addView(chk);

					if (incident != null) {
						ACustomFieldValue customFieldValue = findFieldValueForOption(
								field.field_id, op.option_id);
						if (customFieldValue != null) {
							chk.setChecked(true);
						}
					}

				}
				field.view = vl;
				if (field.isShowOnComm()) {
					detailContainer.addView(vl);
				}
			}

			// Dropdown
		} else if (field.field_type.equalsIgnoreCase("DROPDOWN")) {
			Spinner sl = new Spinner(getActivity());

			ArrayList<Entity> options = new ArrayList<Entity>();

			// Placeholder shown first; its option_order of -1 is what the mandatory check in
			// collectFieldValues tests for.
			CustomFieldOptions op = new CustomFieldOptions();
			op.option_order = -1;
			op.option_name = getString(R.string.label_select_option);

			options.add(op);
			options.addAll(field.getOptions(field.field_id));

			if (options != null) {
				field.view = sl;
				if (field.isShowOnComm()) {
					detailContainer.addView(sl);
				}

				EntitySpinnerAdapter adapter = new EntitySpinnerAdapter(
						getActivity(), R.id.text1, options);
				sl.setAdapter(adapter);
				if (incident != null) {
					// Selects the first option, placeholder included, whose id matches a stored
					// value. With no match the spinner keeps its default first position, the
					// placeholder.
					for (int i = 0; i < options.size(); i++) {
						op = (CustomFieldOptions) options.get(i);
						ACustomFieldValue customFieldValue = findFieldValueForOption(
								field.field_id, op.option_id);
						if (customFieldValue != null) {
							sl.setSelection(i);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first stored value whose field id matches ignoring case, skipping entries with
	 * no id, or null when none match or the incident has no values.
	 */
	private ACustomFieldValue findFieldValue(String field_id) {

		if (incident != null && incident.customFieldValue.size() > 0) {
			for (ACustomFieldValue customFieldValue : incident.customFieldValue) {
				if (AppUtils.hasValue(customFieldValue.custom_field_id)) {
					if (customFieldValue.custom_field_id
							.equalsIgnoreCase(field_id)) {
						return customFieldValue;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Like findFieldValue, but the stored data must also equal the option id ignoring case, since
	 * choice fields store the chosen option id as their data.
	 */
	private ACustomFieldValue findFieldValueForOption(String field_id,
													  String option_id) {

		if (incident != null && incident.customFieldValue.size() > 0) {
			for (ACustomFieldValue customFieldValue : incident.customFieldValue) {
				if (AppUtils.hasValue(customFieldValue.custom_field_id)
						&& AppUtils.hasValue(customFieldValue.custom_field_data)) {
					if (customFieldValue.custom_field_id
							.equalsIgnoreCase(field_id)
							&& customFieldValue.custom_field_data
							.equalsIgnoreCase(option_id)) {
						return customFieldValue;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The root view's selected state is the expanded flag that expandDetails and collapseDetails
	 * set.
	 */
	protected void toggleDetails() {
		if (getView() != null && getView().isSelected()) {
			collapseDetails();
		} else {
			expandDetails();
		}
	}

	/**
	 * Needs both the root view and detailContainer, so it can only run once the views have been
	 * looked up.
	 */
	public void expandDetails() {
		getView().setSelected(true);
		detailContainer.setVisibility(View.VISIBLE);
	}

	public void collapseDetails() {
		getView().setSelected(false);
		detailContainer.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}
}
