/*
 * Edits one associated-person record in a form whose fields are shown, hidden and labelled from
 * per-field settings of type "ASSO_PERSON", and returns the filled entity to the caller as the
 * "ITEM" extra with RESULT_OK. Setup loads sections and resolutions from the local database into
 * lists shared with their spinner adapters, then populateForm tags every input with its settings
 * key and copies any existing entity into the widgets. A photo and a signature are held beside the
 * form: the photo comes from the camera, the gallery or the stored file name, and the signature
 * comes from a separate signature screen, each with a sync flag set to 1 when it changes here.
 * Saving goes through validateForm and then saveEntity, which reads every widget back into the
 * entity and finishes. Two local broadcast receivers can also force saveEntity, without
 * validation, whenever the form holds any data.
 */
package com.zenrano.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.adapters.AttachmentAdapter;
import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.adapters.IconArrayAdapter;
import com.zenrano.adapters.SectionSpinnerAdapter;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.MessageDialog2;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.FilePathResolver;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.views.LinearListView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller may set personEntity before populateForm runs to edit an existing record; if it is
 * still null when saving, saveEntity creates a new one. The inherited appPreferences,
 * deviceSession and broadcastManager are used throughout.
 */
public class AddAssociatedPersion
  extends BaseActivity
{
  protected TextView sectionLabel;
  protected TextView rowLabel;
  protected TextView seatLabel;
  protected TextView resolutionLabel;
  protected TextView involvedReasonLabel;
  protected TextView photoLabel;
  protected TextView otherDetailsLabel;
  protected TextView dobValue;
  protected TextView signedByValue;
  protected Spinner genderSpinner;
  protected Spinner minorSpinner;
  protected Spinner parentsNotifiedSpinner;
  protected Spinner sectionSpinner;
  protected Spinner resolutionSpinner;
  protected EditText firstNameInput;
  protected EditText middleNameInput;
  protected EditText lastNameInput;
  protected EditText raceInput;
  protected EditText heightInput;
  protected EditText weightInput;
  protected EditText buildInput;
  protected EditText hairColorInput;
  protected EditText eyeColorInput;
  protected EditText marksInput;
  protected EditText whoNotifiedInput;
  protected EditText occupationInput;
  /**
   * Entity being edited; populateForm reads from it and saveEntity writes every field back into
   * it, including the nested detailEntity, ticketDetail and resolution objects, which both methods
   * dereference without null checks.
   */
  protected AssociatedPersionEntity personEntity;
  private AttachmentAdapter attachmentAdapter;
  private SectionSpinnerAdapter sectionAdapter;
  private EntitySpinnerAdapter resolutionAdapter;
  private MenuItem imageMenuItem;
  private MenuItem signatureMenuItem;
  private Date birthDate;
  protected EditText addressInput;
  protected EditText cityInput;
  protected EditText stateInput;
  protected EditText zipInput;
  protected EditText phoneInput;
  protected EditText emailInput;
  protected EditText ticketInput;
  protected EditText licenseInput;
  protected EditText socialInput;
  protected EditText rowInput;
  protected EditText seatInput;
  protected EditText involvedReasonInput;
  protected EditText otherDetailsInput;
  protected LinearListView attachmentList;
  /**
   * Holds the signed-by row; it is shown whenever a signature is restored or received and hidden
   * when the signature is deleted.
   */
  LinearLayout signatureLayout;
  LinearLayout photoLayout;
  /**
   * Current signature, or null when there is none; saveEntity, isFormEmpty and
   * updateMenuVisibility all treat non-null as "a signature exists".
   */
  AttachmentEntity signature;
  protected TextView firstNameLabel;
  protected TextView middleNameLabel;
  protected TextView lastNameLabel;
  protected TextView dobLabel;
  protected TextView genderLabel;
  protected TextView raceLabel;
  protected TextView heightLabel;
  protected TextView weightLabel;
  protected TextView buildLabel;
  protected TextView hairColorLabel;
  protected TextView eyeColorLabel;
  protected TextView marksLabel;
  protected TextView minorLabel;
  protected TextView parentsNotifiedLabel;
  protected TextView whoNotifiedLabel;
  protected TextView occupationLabel;
  protected TextView addressLabel;
  protected TextView cityLabel;
  protected TextView stateLabel;
  protected TextView zipLabel;
  protected TextView phoneLabel;
  protected TextView emailLabel;
  protected TextView ticketLabel;
  protected TextView licenseLabel;
  protected TextView socialLabel;
  /**
   * Holds at most one image: every add in this class is preceded by clear(), and saveEntity stores
   * only element 0's name. The same list instance is given to attachmentAdapter, so it must be
   * changed in place and never reassigned.
   */
  private ArrayList<AttachmentEntity> attachments = new ArrayList();
  /**
   * Settings keyed by field key such as "ASSO_PERSON_FIRST_NAME"; the empty map is replaced in
   * onCreate, and several lookups (first and last name, section, resolution) call get() and use
   * the result directly, so those keys must be present.
   */
  private HashMap<String, AFieldSetting> fieldSettings = new HashMap();
  /**
   * Shared with sectionAdapter; refreshLookups clears and refills this same instance so the
   * adapter keeps seeing it. Index 0 is the prompt entry built with id "-1".
   */
  private ArrayList<SectionEntity> sections = new ArrayList();
  /**
   * Shared with resolutionAdapter and filled in place by loadResolutions; validateForm casts each
   * element to AEventMarker and treats id -1 as the prompt.
   */
  private ArrayList<Entity> resolutions = new ArrayList();
  /**
   * Target file for a camera capture, set before the picker opens; a gallery pick overwrites it
   * with the destination of the copied file.
   */
  private String pendingImagePath = "";
  /**
   * Written to isSignSync on save: 1 when a new or renamed signature arrived in this session,
   * otherwise the value restored from the stored entity (0 for a new record).
   */
  private int signatureSync = 0;
  /**
   * Written to isImageSync on save: set to 1 after a camera shot or gallery copy, otherwise the
   * restored value from the entity.
   */
  private int imageSync = 0;
  /**
   * Handles "PUSH_NOTIFICATION_RECEIVED" by saving and closing the form immediately, skipping
   * validateForm; a form with no data at all is left open so no blank record is returned.
   */
  private BroadcastReceiver pushReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      if ((!AppHelper.isAppReady(AddAssociatedPersion.this)) || (AddAssociatedPersion.this.isFormEmpty())) {
        return;
      }
      AddAssociatedPersion.this.saveEntity();
    }
  };
  /**
   * Handles "PUSH_NOTIFICATION_RECEIVED_SIGNATURE". An intent with FORM_EMPTY true saves a
   * non-empty form; otherwise an intent with IS_BROADCAST true delivers a signature through
   * onSignatureResult, which also saves. If FORM_EMPTY is true but the form is empty, the else
   * branch still checks IS_BROADCAST.
   */
  private BroadcastReceiver signatureReceiver = new BroadcastReceiver()
  {
	    public void onReceive(Context context, Intent intent)
	    {
	      if (!AppHelper.isAppReady(AddAssociatedPersion.this)) {
	        return;
	      }
	      if (intent != null) {
	    	  if ((intent.getBooleanExtra("FORM_EMPTY", false)) && (!AddAssociatedPersion.this.isFormEmpty()))
	    	  {
	    		  AddAssociatedPersion.this.saveEntity();
	    	  }
	    	  else if (intent.getBooleanExtra("IS_BROADCAST", false))
	    	  {
	    		  AddAssociatedPersion.this.onSignatureResult(intent);
	    	  }
	      }
	    }
  };
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Settings must be loaded here, before refreshLookups and populateForm read display names and
    // visibility from them.
    this.fieldSettings = AFieldSetting.getFieldSettingByType("ASSO_PERSON");
  }
  
  /**
   * Registers both receivers, builds the three adapters over the shared lists, wires the
   * attachment clicks and then fills the form through refreshLookups; the adapters must exist
   * first because populateForm notifies them and sets spinner selections.
   */
  protected void setupViews()
  {
    registerPushReceiver();
    registerSignatureReceiver();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getResources().getString(R.string.act_title_associated_person));
    this.resolutionAdapter = new EntitySpinnerAdapter(this, R.id.text1, this.resolutions);
    this.resolutionSpinner.setAdapter(this.resolutionAdapter);
    this.sectionAdapter = new SectionSpinnerAdapter(this, this.sections);
    this.sectionAdapter.useDarkText = true;
    this.sectionSpinner.setAdapter(this.sectionAdapter);
    this.attachmentAdapter = new AttachmentAdapter(this, this.attachments);
    this.attachmentList.setAdapter(this.attachmentAdapter);
    this.attachmentList.setOnItemClickListener(new LinearListView.ItemClickCallback()
    {
      public void onItemClick(LinearListView parent, View view, int position, long id) {

    	  // A tap opens the image from its local path or, when it is absent locally, offers to
    	  // fetch it from the server.
    	  openAttachment(AddAssociatedPersion.this.attachments.get(position));
      }
    });
    this.attachmentList.setOnItemLongClickListner(new LinearListView.ItemLongClickCallback()
    {
      public void onItemLongClick(LinearListView parent, View view, final int position, long id)
      {
        // A long press asks whether to delete; on confirm the single image is removed, the photo
        // row hidden and the menu rebuilt so the image action can reappear.
        new ConfirmDialog2(AddAssociatedPersion.this, AddAssociatedPersion.this.getResources().getString(R.string.delete), AddAssociatedPersion.this.getResources().getString(R.string.cancel_btn), AddAssociatedPersion.this.getResources().getString(R.string.delete_or_preview), 1000, new ConfirmDialog2.ConfirmListener()
        {
          public void onPositive()
          {
            AddAssociatedPersion.this.attachments.remove(position);
            AddAssociatedPersion.this.attachmentAdapter.notifyDataSetChanged();
            AddAssociatedPersion.this.photoLayout.setVisibility(View.GONE);
            AddAssociatedPersion.this.supportInvalidateOptionsMenu();
          }
          
          public void onNegative() {}
        });
      }
    });
    refreshLookups();
  }
  
  /**
   * Reloads both lookup lists and re-runs populateForm; sections are copied into the existing list
   * instead of replacing it, so sectionAdapter stays bound to the same data.
   */
  public void refreshLookups()
  {
    this.sections.clear();
    this.sections.addAll(loadSections());
    loadResolutions();
    populateForm();
  }
  
  /**
   * Applies field settings to labels and visibility, builds the three choice spinners with a
   * prompt at index 0, then copies the entity into the widgets. Spinner positions must be set
   * after their adapters are assigned, which is why entity values come last.
   */
  protected void populateForm()
  {
    if ((this.fieldSettings != null) && (this.fieldSettings.size() > 0))
    {
      if (this.sectionAdapter != null) {
        this.sectionAdapter.notifyDataSetChanged();
      }
      if (this.resolutionAdapter != null) {
        this.resolutionAdapter.notifyDataSetChanged();
      }
      // First and last name always get the required marker, whatever isMandetory says, matching
      // validateForm, which requires them whenever they are shown.
      AFieldSetting firstNameSetting = this.fieldSettings.get("ASSO_PERSON_FIRST_NAME");
      this.firstNameInput.setTag("ASSO_PERSON_FIRST_NAME");
      this.firstNameLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(firstNameSetting.getFiledDisplayName())));
      if (!firstNameSetting.isShowOnDevice())
      {
        this.firstNameLabel.setVisibility(View.GONE);
        this.firstNameInput.setVisibility(View.GONE);
      }
      AFieldSetting lastNameSetting = this.fieldSettings.get("ASSO_PERSON_LAST_NAME");
      this.lastNameInput.setTag("ASSO_PERSON_LAST_NAME");
      this.lastNameLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(lastNameSetting.getFiledDisplayName())));
      if (!lastNameSetting.isShowOnDevice())
      {
        this.lastNameInput.setVisibility(View.GONE);
        this.lastNameLabel.setVisibility(View.GONE);
      }
      bindField("ASSO_PERSON_MIDDLE_NAME", this.middleNameLabel, this.middleNameInput);
      bindField("ASSO_PERSON_DOB", this.dobLabel, this.dobValue);
      bindField("ASSO_PERSON_GENDER", this.genderLabel, this.genderSpinner);
      bindField("ASSO_PERSON_RACE", this.raceLabel, this.raceInput);
      bindField("ASSO_PERSON_HEIGHT", this.heightLabel, this.heightInput);
      bindField("ASSO_PERSON_WEIGHT", this.weightLabel, this.weightInput);
      bindField("ASSO_PERSON_BUILD", this.buildLabel, this.buildInput);
      bindField("ASSO_PERSON_HAIR_COLOR", this.hairColorLabel, this.hairColorInput);
      bindField("ASSO_PERSON_EYE_COLOR", this.eyeColorLabel, this.eyeColorInput);
      bindField("ASSO_PERSON_MARKS", this.marksLabel, this.marksInput);
      bindField("ASSO_PERSON_MINOR", this.minorLabel, this.minorSpinner);
      bindField("ASSO_PERSON_PARENTS_NOTIFIED", this.parentsNotifiedLabel, this.parentsNotifiedSpinner);
      bindField("ASSO_PERSON_WHO_NOTIFIED", this.whoNotifiedLabel, this.whoNotifiedInput);
      bindField("ASSO_PERSON_OCCUPATION", this.occupationLabel, this.occupationInput);
      bindField("ASSO_PERSON_OTHER_DETAILS", this.otherDetailsLabel, this.otherDetailsInput);
      bindField("ASSO_PERSON_ADDRESS", this.addressLabel, this.addressInput);
      bindField("ASSO_PERSON_CITY", this.cityLabel, this.cityInput);
      bindField("ASSO_PERSON_STATE", this.stateLabel, this.stateInput);
      bindField("ASSO_PERSON_ZIP_CODE", this.zipLabel, this.zipInput);
      bindField("ASSO_PERSON_PHONE", this.phoneLabel, this.phoneInput);
      bindField("ASSO_PERSON_EMAIL", this.emailLabel, this.emailInput);
      bindField("ASSO_PERSON_TICKET", this.ticketLabel, this.ticketInput);
      bindField("ASSO_PERSON_LICENSE", this.licenseLabel, this.licenseInput);
      bindField("ASSO_PERSON_SOCIAL", this.socialLabel, this.socialInput);
      bindField("ASSO_PERSON_SECTION", this.sectionLabel, this.sectionSpinner);
      bindField("ASSO_PERSON_ROW", this.rowLabel, this.rowInput);
      bindField("ASSO_PERSON_SEAT", this.seatLabel, this.seatInput);
      bindField("ASSO_PERSON_RESOLUTION", this.resolutionLabel, this.resolutionSpinner);
      bindField("ASSO_PERSON_INVOLVED_REASON", this.involvedReasonLabel, this.involvedReasonInput);
    }
    // Index 0 of each choice array is overwritten with the select label plus the field's display
    // name, so position 0 works as "nothing chosen" for validateForm, saveEntity and isFormEmpty.
    String[] genderItems = getResources().getStringArray(R.array.gender_array);
    if (this.fieldSettings.containsKey("ASSO_PERSON_GENDER"))
    {
      AFieldSetting genderSetting = this.fieldSettings.get("ASSO_PERSON_GENDER");
      genderItems[0] = (getResources().getString(R.string.select_label) + genderSetting.getFiledDisplayName());
    }
    ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderItems);
    genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.genderSpinner.setAdapter(genderAdapter);
    String[] minorItems = getResources().getStringArray(R.array.boolean_array);
    if (this.fieldSettings.containsKey("ASSO_PERSON_MINOR"))
    {
      AFieldSetting minorSetting = this.fieldSettings.get("ASSO_PERSON_MINOR");
      minorItems[0] = (getResources().getString(R.string.select_label) + minorSetting.getFiledDisplayName());
    }
    ArrayAdapter<String> minorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, minorItems);
    minorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.minorSpinner.setAdapter(minorAdapter);
    String[] parentsNotifiedItems = getResources().getStringArray(R.array.boolean_array);
    if (this.fieldSettings.containsKey("ASSO_PERSON_PARENTS_NOTIFIED"))
    {
      AFieldSetting parentsNotifiedSetting = this.fieldSettings.get("ASSO_PERSON_PARENTS_NOTIFIED");
      parentsNotifiedItems[0] = (getResources().getString(R.string.select_label) + parentsNotifiedSetting.getFiledDisplayName());
    }
    ArrayAdapter<String> parentsNotifiedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, parentsNotifiedItems);
    parentsNotifiedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.parentsNotifiedSpinner.setAdapter(parentsNotifiedAdapter);
    if (this.personEntity != null)
    {
      if (AppUtils.hasValue(this.personEntity.firstName)) {
        this.firstNameInput.setText(this.personEntity.firstName);
      }
      if (AppUtils.hasValue(this.personEntity.middleName)) {
        this.middleNameInput.setText(this.personEntity.middleName);
      }
      if (AppUtils.hasValue(this.personEntity.lastName)) {
        this.lastNameInput.setText(this.personEntity.lastName);
      }
      // The stored date is shown only when it parses; otherwise birthDate stays null and the DOB
      // counts as unset.
      if (AppUtils.hasValidDate(this.personEntity.dateOfBirth))
      {
        this.birthDate = AppUtils.parseDate(this.personEntity.dateOfBirth);
        if (this.birthDate != null)
        {
          this.dobValue.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(this, this.birthDate));
        }
      }
      // Stored text is mapped to fixed positions: Male to 1, Female to 2, any other text to the
      // prompt at 0; saveEntity later stores the selected item's text, so these positions and the
      // array order must agree.
      if (AppUtils.hasValue(this.personEntity.gender))
      {
        if (this.personEntity.gender.equalsIgnoreCase("Female")) {
          this.genderSpinner.setSelection(2);
        } else if (this.personEntity.gender.equalsIgnoreCase("Male")) {
          this.genderSpinner.setSelection(1);
        } else {
          this.genderSpinner.setSelection(0);
        }
      }
      if (AppUtils.hasValue(this.personEntity.race)) {
        this.raceInput.setText(this.personEntity.race);
      }
      if (AppUtils.hasValue(this.personEntity.height)) {
        this.heightInput.setText(this.personEntity.height);
      }
      if (AppUtils.hasValue(this.personEntity.weight)) {
        this.weightInput.setText(this.personEntity.weight);
      }
      if (AppUtils.hasValue(this.personEntity.build)) {
        this.buildInput.setText(this.personEntity.build);
      }
      if (AppUtils.hasValue(this.personEntity.hairColor)) {
        this.hairColorInput.setText(this.personEntity.hairColor);
      }
      if (AppUtils.hasValue(this.personEntity.eyeColor)) {
        this.eyeColorInput.setText(this.personEntity.eyeColor);
      }
      if (AppUtils.hasValue(this.personEntity.marksScars)) {
        this.marksInput.setText(this.personEntity.marksScars);
      }
      // Yes maps to position 1 and No to position 2, the reverse order of the gender mapping;
      // anything else selects the prompt.
      if (AppUtils.hasValue(this.personEntity.minor))
      {
        if (this.personEntity.minor.equalsIgnoreCase("Yes")) {
          this.minorSpinner.setSelection(1);
        } else if (this.personEntity.minor.equalsIgnoreCase("No")) {
          this.minorSpinner.setSelection(2);
        } else {
          this.minorSpinner.setSelection(0);
        }
      }
      if (AppUtils.hasValue(this.personEntity.detailEntity.parents_notified))
      {
        if (this.personEntity.detailEntity.parents_notified.equalsIgnoreCase("Yes")) {
          this.parentsNotifiedSpinner.setSelection(1);
        } else if (this.personEntity.detailEntity.parents_notified.equalsIgnoreCase("No")) {
          this.parentsNotifiedSpinner.setSelection(2);
        } else {
          this.parentsNotifiedSpinner.setSelection(0);
        }
      }
      if (AppUtils.hasValue(this.personEntity.detailEntity.who_notified_parents)) {
        this.whoNotifiedInput.setText(this.personEntity.detailEntity.who_notified_parents);
      }
      if (AppUtils.hasValue(this.personEntity.occupationEmployee)) {
        this.occupationInput.setText(this.personEntity.occupationEmployee);
      }
      if (AppUtils.hasValue(this.personEntity.detailEntity.other_details)) {
        this.otherDetailsInput.setText(this.personEntity.detailEntity.other_details);
      }
      if (AppUtils.hasValue(this.personEntity.address)) {
        this.addressInput.setText(this.personEntity.address);
      }
      if (AppUtils.hasValue(this.personEntity.city)) {
        this.cityInput.setText(this.personEntity.city);
      }
      if (AppUtils.hasValue(this.personEntity.state)) {
        this.stateInput.setText(this.personEntity.state);
      }
      if (AppUtils.hasValue(this.personEntity.zip)) {
        this.zipInput.setText(this.personEntity.zip);
      }
      if (AppUtils.hasValue(this.personEntity.phone)) {
        this.phoneInput.setText(this.personEntity.phone);
      }
      if (AppUtils.hasValue(this.personEntity.email)) {
        this.emailInput.setText(this.personEntity.email);
      }
      if (AppUtils.hasValue(this.personEntity.ticketDetail.ticket)) {
        this.ticketInput.setText(this.personEntity.ticketDetail.ticket);
      }
      if (AppUtils.hasValue(this.personEntity.drivingLic)) {
        this.licenseInput.setText(this.personEntity.drivingLic);
      }
      if (AppUtils.hasValue(this.personEntity.social)) {
        this.socialInput.setText(this.personEntity.social);
      }
      // Selects the section whose id matches the stored id, ignoring case; both id and name must
      // be present, and when nothing matches the spinner stays on its current position.
      if ((AppUtils.hasValue(this.personEntity.ticketDetail.section_id)) && (AppUtils.hasValue(this.personEntity.ticketDetail.section_name)) && (this.sections != null)) {
        for (int i = 0; i < this.sections.size(); i++)
        {
          SectionEntity section = this.sections.get(i);
          if (this.personEntity.ticketDetail.section_id.equalsIgnoreCase(section.getId()))
          {
            this.sectionSpinner.setSelection(i);
            break;
          }
        }
      }
      if (AppUtils.hasValue(this.personEntity.ticketDetail.row)) {
        this.rowInput.setText(this.personEntity.ticketDetail.row);
      }
      if (AppUtils.hasValue(this.personEntity.ticketDetail.seat)) {
        this.seatInput.setText(this.personEntity.ticketDetail.seat);
      }
      // Selects the resolution whose key equals the stored resolution_id, ignoring case; with no
      // match the prompt or current position stays.
      if ((AppUtils.hasValue(this.personEntity.resolution.resolution_name)) && (AppUtils.hasValue(this.personEntity.resolution.resolution_name)) && (this.resolutions != null)) {
        for (int j = 0; j < this.resolutions.size(); j++)
        {
          Entity resolution = this.resolutions.get(j);
          if (this.personEntity.resolution.resolution_id.equalsIgnoreCase(resolution.getKey()))
          {
            this.resolutionSpinner.setSelection(j);
            break;
          }
        }
      }
      if (AppUtils.hasValue(this.personEntity.detailEntity.assoc_involved_reason)) {
        this.involvedReasonInput.setText(this.personEntity.detailEntity.assoc_involved_reason);
      }
      // A stored signature is rebuilt as an attachment with media id "-1" and type "signature",
      // and its stored sync flag is kept so an unchanged signature is saved with the same
      // isSignSync.
      if ((this.personEntity.detailEntity != null) && ((AppUtils.hasValue(this.personEntity.detailEntity.signature_name)) || (AppUtils.hasValue(this.personEntity.detailEntity.signature_created_by))))
      {
        this.signature = new AttachmentEntity();
        this.signature.setMediaId("-1");
        this.signature.setName(this.personEntity.detailEntity.signature_name);
        this.signature.setType("signature");
        this.signature.setSignedBy(this.personEntity.detailEntity.signature_created_by);
        this.signature.setSignatureDisclaimer(this.personEntity.detailEntity.signatureDisclaimer);
        this.signatureLayout.setVisibility(View.VISIBLE);
        this.signedByValue.setText(this.signature.getSignedBy());
        this.signatureSync = personEntity.detailEntity.isSignSync;
      }
      // A stored image name becomes the single attachment, with its path formed as imagesDir plus
      // the file name; its stored sync flag is carried into imageSync.
      if ((this.personEntity.imageFileName != null) && (this.personEntity.imageFileName.length() > 0))
      {
        Object imagePath = AppConstants.imagesDir + this.personEntity.imageFileName;
        AttachmentEntity imageAttachment = new AttachmentEntity();
        imageAttachment.setMediaId("-1");
        imageAttachment.setName(this.personEntity.imageFileName);
        imageAttachment.setPath((String)imagePath);
        imageAttachment.setType("image");
        this.attachments.clear();
        this.attachments.add(imageAttachment);
        this.attachmentAdapter.notifyDataSetChanged();
        this.photoLayout.setVisibility(View.VISIBLE);
        imageSync = personEntity.isImageSync;
      }
    }
    // The photo row is bound after the image is restored, so a photo field hidden by settings
    // stays hidden even when an image exists.
    bindField("ASSO_PERSON_PHOTO", this.photoLabel, this.photoLayout);
    // Called here as well as from onPrepareOptionsMenu because the menu may already exist when
    // populateForm runs again.
    updateMenuVisibility();
  }
  
  /**
   * Opens at the current birth date, or today when none is set; a chosen date replaces birthDate
   * and is shown in the device date format.
   */
  @SuppressLint("NewApi")
  protected void showDatePicker()
  {
    Date today = AppUtils.startOfDay(new Date());
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(today);
    if (this.birthDate != null) {
      calendar.setTime(this.birthDate);
    }
    final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
    {
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
      {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        AddAssociatedPersion.this.birthDate = calendar.getTime();
        AddAssociatedPersion.this.dobValue.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(AddAssociatedPersion.this, AddAssociatedPersion.this.birthDate));
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    // From Honeycomb the picker is capped at now, the spinner style is forced by hiding the
    // calendar view, and a separate OK button reads the picker directly, so both the button and
    // the date-set listener can write birthDate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      // A date of birth cannot lie in the future
      datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
      datePickerDialog.setButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Calendar calendar = Calendar.getInstance();
          calendar.set(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth());
          AddAssociatedPersion.this.birthDate = calendar.getTime();
          AddAssociatedPersion.this.dobValue.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(AddAssociatedPersion.this, AddAssociatedPersion.this.birthDate));
        }
      });
      datePickerDialog.getDatePicker().setCalendarViewShown(false);
    }
    datePickerDialog.show();
  }
  
  /**
   * Tags the view with its key first, so validation can look up settings through getTag() even for
   * hidden fields. A field without settings, or with show-on-device off, is hidden together with
   * its label; a shown field keeps its layout label when the display name is empty, and gets the
   * required marker only when mandatory.
   */
  private void bindField(String fieldKey, TextView label, View view)
  {
    view.setTag(fieldKey);
    if ((this.fieldSettings.containsKey(fieldKey)) && (this.fieldSettings.get(fieldKey).isShowOnDevice()))
    {
      AFieldSetting fieldSetting = this.fieldSettings.get(fieldKey);
      if (AppUtils.hasValue(fieldSetting.getFiledDisplayName()))
      {
        if (fieldSetting.isMandetory()) {
          label.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fieldSetting.getFiledDisplayName())));
        } else {
          label.setText(fieldSetting.getFiledDisplayName());
        }
      }
    }
    else
    {
      label.setVisibility(View.GONE);
      view.setVisibility(View.GONE);
    }
  }
  
  /**
   * Keeps references to the signature and image items so updateMenuVisibility can hide them; the
   * barcode scan item is always hidden here.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.associated_menu, menu);
    this.signatureMenuItem = menu.findItem(R.id.signature);
    this.imageMenuItem = menu.findItem(R.id.image);
    menu.findItem(R.id.scan_barcode).setVisible(false);
    return true;
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    updateMenuVisibility();
    return true;
  }
  
	/**
	 * Only ever hides items, never shows them. After an attachment or signature change,
	 * supportInvalidateOptionsMenu re-inflates the menu with all items visible and this method
	 * hides them again as needed. Image is hidden when the photo field is configured hidden, an
	 * image already exists, or image permission is 0; signature is hidden when signature
	 * permission is 0 or a signature exists.
	 */
	private void updateMenuVisibility()
	{
		if ((this.imageMenuItem != null) && (

				((this.fieldSettings != null) && (this.fieldSettings.containsKey("ASSO_PERSON_PHOTO")) && (!this.fieldSettings.get("ASSO_PERSON_PHOTO").isShowOnDevice()))
				|| (this.attachments.size() > 0) || (this.appPreferences.getImagePermission() == 0)))
		{
			this.imageMenuItem.setVisible(false);
		}
		if ((this.signatureMenuItem != null) && ((this.appPreferences.getSignaturePermission() == 0) || (this.signature != null)))
		{
			this.signatureMenuItem.setVisible(false);
		}
	}
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    default: 
      break;
    case android.R.id.home: 
      hideKeyboard();
      finish();
      break;
    // The push receiver is dropped while the signature screen is open, so a push cannot save and
    // close this form meanwhile; onActivityResult registers it again.
    case R.id.signature: 
      unregisterPushReceiver();
      openSignaturePad();
      break;
    case R.id.image: 
      startImageCapture();
      break;
    // Saves only after every check in validateForm passes; on failure the form stays open with a
    // message.
    case R.id.save: 
      hideKeyboard();
      if (validateForm())
      {
        saveEntity();
        return false;
      }
      break;
    }
    return false;
  }
  
  /**
   * Copies every widget into the entity and returns it as the "ITEM" extra with RESULT_OK, then
   * finishes. Spinners at the prompt position, and section or resolution items whose key is "-1",
   * are stored as empty strings. An unset DOB is stored as "".
   */
  private void saveEntity()
  {
    if (this.personEntity == null) {
      this.personEntity = new AssociatedPersionEntity();
    }
    this.personEntity.firstName = this.firstNameInput.getText().toString();
    this.personEntity.middleName = this.middleNameInput.getText().toString();
    this.personEntity.lastName = this.lastNameInput.getText().toString();
    this.personEntity.dateOfBirth = (this.birthDate != null ? AppUtils.formatDate(this.birthDate) : "");
    if (this.genderSpinner.getSelectedItemPosition() > 0) {
      this.personEntity.gender = this.genderSpinner.getSelectedItem().toString();
    } else {
      this.personEntity.gender = "";
    }
    this.personEntity.race = this.raceInput.getText().toString();
    this.personEntity.height = this.heightInput.getText().toString();
    this.personEntity.weight = this.weightInput.getText().toString();
    this.personEntity.build = this.buildInput.getText().toString();
    this.personEntity.hairColor = this.hairColorInput.getText().toString();
    this.personEntity.eyeColor = this.eyeColorInput.getText().toString();
    this.personEntity.marksScars = this.marksInput.getText().toString();
    if (this.minorSpinner.getSelectedItemPosition() != 0) {
      this.personEntity.minor = this.minorSpinner.getSelectedItem().toString();
    } else {
      this.personEntity.minor = "";
    }
    if (this.parentsNotifiedSpinner.getSelectedItemPosition() != 0) {
      this.personEntity.detailEntity.parents_notified = this.parentsNotifiedSpinner.getSelectedItem().toString();
    } else {
      this.personEntity.detailEntity.parents_notified = "";
    }
    this.personEntity.detailEntity.who_notified_parents = this.whoNotifiedInput.getText().toString();
    this.personEntity.occupationEmployee = this.occupationInput.getText().toString();
    
    this.personEntity.detailEntity.other_details = this.otherDetailsInput.getText().toString();
    this.personEntity.address = this.addressInput.getText().toString();
    this.personEntity.city = this.cityInput.getText().toString();
    this.personEntity.state = this.stateInput.getText().toString();
    this.personEntity.zip = this.zipInput.getText().toString();
    this.personEntity.phone = this.phoneInput.getText().toString();
    this.personEntity.email = this.emailInput.getText().toString();
    this.personEntity.ticketDetail.ticket = this.ticketInput.getText().toString();
    this.personEntity.drivingLic = this.licenseInput.getText().toString();
    this.personEntity.social = this.socialInput.getText().toString();
    if (this.sectionSpinner.getSelectedItem() != null)
    {
      SectionEntity selectedSection = (SectionEntity)this.sectionSpinner.getSelectedItem();
      if ((selectedSection == null) || (selectedSection.getKey().equalsIgnoreCase("-1")))
      {
        this.personEntity.ticketDetail.section_id = "";
        this.personEntity.ticketDetail.section_name = "";
      }
      else
      {
        this.personEntity.ticketDetail.section_id = selectedSection.getId();
        this.personEntity.ticketDetail.section_name = selectedSection.getSection_name();
      }
    }
    if (this.resolutionSpinner.getSelectedItem() != null)
    {
      Entity selectedResolution = (Entity)this.resolutionSpinner.getSelectedItem();
      if ((selectedResolution == null) || (selectedResolution.getKey().equalsIgnoreCase("-1")))
      {
        this.personEntity.resolution.resolution_id = "";
        this.personEntity.resolution.resolution_name = "";
      }
      else
      {
        this.personEntity.resolution.resolution_id = selectedResolution.getKey();
        this.personEntity.resolution.resolution_name = selectedResolution.getValue();
      }
    }
    this.personEntity.ticketDetail.row = this.rowInput.getText().toString();
    this.personEntity.ticketDetail.seat = this.seatInput.getText().toString();
    this.personEntity.detailEntity.assoc_involved_reason = this.involvedReasonInput.getText().toString();
    // With no signature the signature fields are blanked and isSignSync reset to 0;
    // signatureDisclaimer is written only when a signature exists.
    if (this.signature != null)
    {
      this.personEntity.detailEntity.signature_created_by = this.signature.getSignedBy();
      this.personEntity.detailEntity.signatureDisclaimer = this.signature.getSignatureDisclaimer();
      this.personEntity.detailEntity.signature_name = this.signature.getName();
      this.personEntity.detailEntity.isSignSync = this.signatureSync;
    }
    else
    {
      this.personEntity.detailEntity.signature_created_by = "";
      this.personEntity.detailEntity.signature_name = "";
      this.personEntity.detailEntity.isSignSync = 0;
    }
    // Only the file name is stored, not the path; populateForm rebuilds the path from imagesDir.
    // imageSync is copied in both branches, so a deleted image keeps the flag from its last
    // capture.
    if ((this.attachments != null) && (this.attachments.size() > 0))
    {
      this.personEntity.imageFileName = this.attachments.get(0).getName();
      personEntity.isImageSync = imageSync;
    }
    else
    {
      this.personEntity.imageFileName = "";
      personEntity.isImageSync = imageSync;
    }
    Intent resultIntent = new Intent();
    resultIntent.putExtra("ITEM", this.personEntity);
    setResult(RESULT_OK, resultIntent);
    finish();
  }
  
  /**
   * The capture path is created before the permission check, so it is set even when the denial
   * dialog is shown instead.
   */
  private void startImageCapture()
  {
    this.pendingImagePath = MediaUtils.createMediaFilePath(true, this);
    if (this.appPreferences.getImagePermission() == 0)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.app_name));
      builder.setMessage(getString(R.string.message_image_contact_administrator));
      builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      builder.create().show();
      return;
    }
    showImagePickerDialog(this);
  }
  
  /**
   * Offers camera (index 0) or gallery (index 1). Results come back to onActivityResult as request
   * 1001 for the camera and 1003 for the gallery; a toast is shown when no app can handle the
   * intent.
   */
  protected void showImagePickerDialog(Context context)
  {
    String[] optionLabels = { getString(R.string.select_from_camera), getString(R.string.select_from_gallery) };
    Integer[] optionIcons = { Integer.valueOf(R.drawable.ic_camera_black_36dp), Integer.valueOf(R.drawable.ic_gallery_36dp) };
    IconArrayAdapter optionAdapter = new IconArrayAdapter(this, optionLabels, optionIcons);
    new AlertDialog.Builder(this).setTitle(R.string.select_image_from_choice_message).setAdapter(optionAdapter, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        Intent intent;
        if (which == 0)
        {
          // Up to Lollipop the camera receives a plain file URI; later versions receive the URI
          // from MediaUtils.getFileUri. In both cases the photo is written to pendingImagePath.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent = MediaUtils.createImageCaptureIntent(Uri.fromFile(new File(AddAssociatedPersion.this.pendingImagePath)));
          } else {
            intent = MediaUtils.createImageCaptureIntent(MediaUtils.getFileUri(AddAssociatedPersion.this, AddAssociatedPersion.this.pendingImagePath));
          }
          if (intent.resolveActivity(AddAssociatedPersion.this.getPackageManager()) != null) {
            AddAssociatedPersion.this.startActivityForResult(intent, 1001);
          } else {
            Toast.makeText(AddAssociatedPersion.this, AddAssociatedPersion.this.getString(R.string.camera_not_available_photo), Toast.LENGTH_LONG).show();
          }
        }
        else if (which == 1)
        {
          // From KitKat the document picker is limited to local, openable images; older versions
          // use the MediaStore image picker.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
          }
          else
          {
            intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          }
          if (intent.resolveActivity(AddAssociatedPersion.this.getPackageManager()) != null) {
            AddAssociatedPersion.this.startActivityForResult(Intent.createChooser(intent, AddAssociatedPersion.this.getString(R.string.select_image_from_choice_message)), 1003);
          } else {
            Toast.makeText(AddAssociatedPersion.this, AddAssociatedPersion.this.getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
          }
        }
      }
    }).show();
  }
  
  /**
   * Handles four request codes: 1001 camera, 1003 gallery, 1002 signature and 7008 scanned data.
   * The push receiver is registered again on every result, pairing with the unregister done before
   * opening the signature screen.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    registerPushReceiver();
    // 1001: photo taken with the camera
    if ((requestCode == 1001) && (resultCode == RESULT_OK) && (this.pendingImagePath != null))
    {
      imageSync = 1;
      File imageFile = new File(this.pendingImagePath);
      AttachmentEntity imageAttachment = new AttachmentEntity();
      imageAttachment.setMediaId("-1");
      imageAttachment.setName(imageFile.getName());
      imageAttachment.setPath(this.pendingImagePath);
      imageAttachment.setType("image");
      // Replacing rather than appending keeps a single image; rebuilding the menu hides the image
      // action.
      this.attachments.clear();
      this.attachments.add(imageAttachment);
      this.attachmentAdapter.notifyDataSetChanged();
      this.photoLayout.setVisibility(View.VISIBLE);
      supportInvalidateOptionsMenu();
    }
    // 1003: image picked from the gallery, copied into the app's image folder
    if ((requestCode == 1003) && (resultCode == RESULT_OK))
    {
      // Each rejection shows a message and leaves the current image untouched: empty path,
      // zero-length file, non-image MIME type, or extension outside GIF, PNG, JPG and JPEG.
      String pickedPath = FilePathResolver.getFilePath(this, data.getData());
      if (!TextUtils.isEmpty(pickedPath))
      {
        File pickedFile = new File(pickedPath);
        if (pickedFile.length() != 0L)
        {
          String mimeType = AppUtils.getMimeTypeFromUri(this, Uri.fromFile(pickedFile));
          if ((mimeType != null) && (mimeType.toLowerCase().contains("image")))
          {
            pickedFile.getName();
            // The extension is the text after the last dot, so "/pics/a.b.JPG" gives "JPG", which
            // the case-insensitive pattern accepts. A path without a dot gives lastIndexOf -1, so
            // the whole path becomes the extension and fails the pattern.
            String extension = pickedPath.substring(pickedPath.lastIndexOf(".") + 1, pickedPath.length());
            if (extension.matches("(?i)GIF|PNG|JPG|JPEG"))
            {
              // The picked file is copied under a new timestamped name in the images folder, so
              // the saved name no longer depends on the gallery file.
              this.pendingImagePath = (createImageFilePath(true, this) + "." + extension);
              File targetFile = new File(this.pendingImagePath);
              try
              {
                org.apache.commons.io.FileUtils.copyFile(pickedFile, targetFile);
                imageSync = 1;
                File copiedFile = new File(this.pendingImagePath);
                AttachmentEntity imageAttachment = new AttachmentEntity();
                imageAttachment.setMediaId("-1");
                imageAttachment.setName(copiedFile.getName());
                imageAttachment.setPath(this.pendingImagePath);
                imageAttachment.setType("image");
                this.attachments.clear();
                this.attachments.add(imageAttachment);
                this.attachmentAdapter.notifyDataSetChanged();
                this.photoLayout.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
              }
              catch (IOException ioException)
              {
                ioException.printStackTrace();
                new MessageDialog2(this, getString(R.string.media_file_corrupted), getString(R.string.app_name));
              }
            }
            else
            {
              new MessageDialog2(this, getString(R.string.img_alert), getString(R.string.app_name));
            }
          }
          else
          {
            new MessageDialog2(this, getString(R.string.mime_type_mismatch), getString(R.string.app_name));
          }
        }
        else
        {
          new MessageDialog2(this, getString(R.string.media_file_corrupted), getString(R.string.app_name));
        }
      }
      else
      {
        new MessageDialog2(this, getString(R.string.media_file_corrupted), getString(R.string.app_name));
      }
    }
    // 1002: signature captured
    if ((requestCode == 1002) && (resultCode == RESULT_OK))
    {
      // imageSync-style rule for signatures: signatureSync becomes 1 when there is no entity, no
      // stored signature name, or a non-empty new name that differs from the stored one after
      // trimming. A new name equal to the stored one leaves the previous flag as it was.
      this.signature = ((AttachmentEntity)data.getSerializableExtra("ITEM"));
      if ((this.personEntity == null) || (TextUtils.isEmpty(this.personEntity.detailEntity.signature_name)) || ((!TextUtils.isEmpty(this.signature.getName())) && (!this.personEntity.detailEntity.signature_name.trim().equals(this.signature.getName().trim())))) {
        this.signatureSync = 1;
      }
      this.signatureLayout.setVisibility(View.VISIBLE);
      this.signedByValue.setText(this.signature.getSignedBy());
      supportInvalidateOptionsMenu();
    }
    // 7008: scanned identity data as JSON
    if ((requestCode == 7008) && (resultCode == RESULT_OK)) {
      try
      {
        applyScannedData(new JSONObject(data.getStringExtra("DATA")));
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
  }
  
  /**
   * Builds a path without extension from the getStadiumId() value, "_ims_" and a timestamp in
   * yyyy_MM_dd_HH_mm_ss form, under imagesDir or videosDir; callers append the extension. Names
   * have one-second resolution.
   */
  private String createImageFilePath(boolean isImage, Context context)
  {
	    Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    String fileName = new PrefsStore(context).getStadiumId() + "_ims_" + dateFormat.format(calendar.getTime());
	    
	    return isImage ? AppConstants.imagesDir + fileName : AppConstants.videosDir + fileName;
  }
  
  /**
   * Fills the form from scanned keys, overwriting only fields whose key is present. Keys are read
   * in order, so a later block can overwrite an earlier one; a JSONException stops the rest.
   */
  private void applyScannedData(JSONObject scannedData)
    throws JSONException
  {
    if (scannedData.has("first_name")) {
      this.firstNameInput.setText(scannedData.getString("first_name"));
    }
    if (scannedData.has("middle_name")) {
      this.middleNameInput.setText(scannedData.getString("middle_name"));
    }
    if (scannedData.has("last_name")) {
      this.lastNameInput.setText(scannedData.getString("last_name"));
    }
    if (scannedData.has("gender"))
    {
      // Gender "1" selects position 1; any other value, including empty, selects position 2.
      if (scannedData.getString("gender").equalsIgnoreCase("1")) {
        this.genderSpinner.setSelection(1);
      } else {
        this.genderSpinner.setSelection(2);
      }
    }
    if (scannedData.has("race")) {
      this.raceInput.setText(scannedData.getString("race"));
    }
    String heightText = "";
    // Centimetres win over inches: {"height_cm":"180","height_in":"71"} gives "180 cm"; inches are
    // used only when no cm value was set.
    if (scannedData.has("height_cm")) {
      heightText = scannedData.getString("height_cm") + " cm";
    }
    if ((!AppUtils.hasValue(heightText)) && (scannedData.has("height_in"))) {
      heightText = scannedData.getString("height_in") + " inch";
    }
    if (AppUtils.hasValue(heightText)) {
      this.heightInput.setText(heightText);
    }
    String weightText = "";
    // Pounds win over kilograms, and the unit is appended as " lb" or " kg".
    if (scannedData.has("weight_pd")) {
      weightText = scannedData.getString("weight_pd") + " lb";
    }
    if ((!AppUtils.hasValue(weightText)) && (scannedData.has("weight_kg"))) {
      weightText = scannedData.getString("weight_kg") + " kg";
    }
    if (AppUtils.hasValue(weightText)) {
      this.weightInput.setText(weightText);
    }
    if (scannedData.has("hair_color")) {
      this.hairColorInput.setText(scannedData.getString("hair_color"));
    }
    if (scannedData.has("eye_color")) {
      this.eyeColorInput.setText(scannedData.getString("eye_color"));
    }
    // The two street lines are joined with a space; when only the second line exists the result
    // begins with a space.
    String addressText = "";
    if (scannedData.has("address_street_1")) {
      addressText = scannedData.getString("address_street_1");
    }
    if (scannedData.has("address_street_2")) {
      addressText = addressText + " " + scannedData.getString("address_street_2");
    }
    if (AppUtils.hasValue(addressText)) {
      this.addressInput.setText(addressText);
    }
    if (scannedData.has("city")) {
      this.cityInput.setText(scannedData.getString("city"));
    }
    if (scannedData.has("state")) {
      this.stateInput.setText(scannedData.getString("state"));
    }
    if (scannedData.has("zip")) {
      this.zipInput.setText(scannedData.getString("zip"));
    }
    if (scannedData.has("licence")) {
      this.licenseInput.setText(scannedData.getString("licence"));
    }
    // The licence name is used only when no separate name key was scanned. Text with commas is
    // split in order into first, middle and last name, so "X, Y, Z" gives X, Y and Z; without a
    // comma the whole text goes into first name.
    if ((!scannedData.has("first_name")) && (!scannedData.has("middle_name")) && (!scannedData.has("last_name")) && (scannedData.has("driver_lic_name")))
    {
      String licenceName = scannedData.getString("driver_lic_name");
      String[] nameParts;
      if (licenceName.contains(","))
      {
        nameParts = licenceName.split(",");
        if ((nameParts != null) && (nameParts.length > 0)) {
          this.firstNameInput.setText(nameParts[0].trim());
        }
        if ((nameParts != null) && (nameParts.length > 1)) {
          this.middleNameInput.setText(nameParts[1].trim());
        }
        if ((nameParts != null) && (nameParts.length > 2)) {
          this.lastNameInput.setText(nameParts[2].trim());
        }
      }
      else
      {
        this.firstNameInput.setText(licenceName);
      }
    }
    // DOB is read as an eight-digit year-month-day string; a parse failure is logged and birthDate
    // stays unchanged.
    if (scannedData.has("DOB"))
    {
      String dobText = scannedData.getString("DOB");
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      try
      {
        this.birthDate = dateFormat.parse(dobText);
        this.dobValue.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(this, this.birthDate));
      }
      catch (ParseException parseException)
      {
        parseException.printStackTrace();
      }
    }
  }
  
  /**
   * Reads active resolutions shown for associated persons; column 1 must hold a numeric id and
   * column 2 the name. The list is cleared and rebuilt only when the query returns rows, and then
   * the prompt with id -1 is added first. Requires the "ASSO_PERSON_RESOLUTION" setting.
   */
  private void loadResolutions()
  {
    Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select * From resolution where deleted_status=0 and ims=1 and show_on_device=1 and show_on_assoc_person=1", null);
    if (cursor.moveToFirst())
    {
      this.resolutions.clear();
      AEventMarker promptMarker = new AEventMarker();
      AFieldSetting resolutionSetting = this.fieldSettings.get("ASSO_PERSON_RESOLUTION");
      promptMarker.setId(-1);
      promptMarker.setName(getResources().getString(R.string.select_label) + resolutionSetting.getFiledDisplayName());
      this.resolutions.add(promptMarker);
      do
      {
        AEventMarker marker = new AEventMarker();
        marker.setId(Integer.parseInt(cursor.getString(1)));
        marker.setName(cursor.getString(2));
        this.resolutions.add(marker);
      } while (cursor.moveToNext());
    }
    // Each openDatabase call is paired with closeDatabase after the cursor is closed.
    cursor.close();
    DatabaseManager.getInstance().closeDatabase();
  }
  
  /**
   * Returns a new list whose first entry is always the prompt with id "-1", followed by active
   * sections of the current facility sorted by name; with no rows the list holds only the prompt.
   */
  private ArrayList<SectionEntity> loadSections()
  {
    Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select section_name,section_id from section where facility_id=" + this.appPreferences.getFacilityId() + " and ims_status=1 and deleted_status=0 and show_on_device=1 ORDER BY section_name ASC", null);
    ArrayList<SectionEntity> sectionEntitys = new ArrayList();
    SectionEntity promptSection = new SectionEntity();
    AFieldSetting sectionSetting = this.fieldSettings.get("ASSO_PERSON_SECTION");
    promptSection.setId("-1");
    promptSection.setSection_name(getResources().getString(R.string.select_label) + sectionSetting.getFiledDisplayName());
    sectionEntitys.add(promptSection);
    if (cursor.moveToFirst()) {
      do
      {
        SectionEntity section = new SectionEntity();
        section.setSection_name(cursor.getString(cursor.getColumnIndex("section_name")));
        section.setId(cursor.getString(cursor.getColumnIndex("section_id")));
        sectionEntitys.add(section);
      } while (cursor.moveToNext());
    }
    cursor.close();
    DatabaseManager.getInstance().closeDatabase();
    return sectionEntitys;
  }
  
	/**
	 * Reads the settings key from the tag set by bindField. Fails only when the field has a
	 * setting, is shown, is mandatory and is empty; then it shows the "is required" message and
	 * moves focus to the field.
	 */
	public boolean validateField(EditText editText)
	{
		String tag = (String) editText.getTag();
		if ((fieldSettings.containsKey(tag)) && (fieldSettings.get(tag).isShowOnDevice()) && (fieldSettings.get(tag).isMandetory()) && (!AppUtils.hasValue(editText.getText().toString())))
		{
			this.deviceSession.showMessage(this.fieldSettings.get(tag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
			editText.requestFocus();
			return false;
		}
		return true;
	}
  
  /**
   * Checks fields in screen order and stops at the first failure, so the user sees one message at
   * a time. Each check uses the settings key stored in the widget's tag by bindField.
   */
  private boolean validateForm()
  {
    String firstName = this.firstNameInput.getText().toString().trim();
    String firstNameTag = (String)this.firstNameInput.getTag();
    String lastName = this.lastNameInput.getText().toString().trim();
    String lastNameTag = (String)this.lastNameInput.getTag();
    // First and last name are required whenever shown, ignoring the mandatory flag, and their tags
    // must have settings entries. The first-name check does not move focus.
    if ((!AppUtils.hasValue(firstName)) && (this.fieldSettings.get(firstNameTag).isShowOnDevice()))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(firstNameTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      return false;
    }
    if (!validateField(this.middleNameInput)) {
      return false;
    }
    if ((!AppUtils.hasValue(lastName)) && (this.fieldSettings.get(lastNameTag).isShowOnDevice()))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(lastNameTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      return false;
    }
    String dobTag = (String)this.dobValue.getTag();
    // The date is checked through birthDate, not the text of dobValue, so only a picked, scanned
    // or restored date counts.
    if ((this.fieldSettings.containsKey(dobTag)) && (this.fieldSettings.get(dobTag).isShowOnDevice()) && (this.fieldSettings.get(dobTag).isMandetory()) && (this.birthDate == null))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(dobTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      return false;
    }
    String genderTag = (String)this.genderSpinner.getTag();
    if ((this.fieldSettings.containsKey(genderTag)) && (this.fieldSettings.get(genderTag).isShowOnDevice()) && (this.fieldSettings.get(genderTag).isMandetory()) && (this.genderSpinner.getSelectedItemPosition() == 0))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(genderTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.genderSpinner.requestFocus();
      return false;
    }
    if (!validateField(this.raceInput)) {
      return false;
    }
    if (!validateField(this.heightInput)) {
      return false;
    }
    if (!validateField(this.weightInput)) {
      return false;
    }
    if (!validateField(this.buildInput)) {
      return false;
    }
    if (!validateField(this.hairColorInput)) {
      return false;
    }
    if (!validateField(this.eyeColorInput)) {
      return false;
    }
    if (!validateField(this.marksInput)) {
      return false;
    }
    String minorTag = (String)this.minorSpinner.getTag();
    if ((this.fieldSettings.containsKey(minorTag)) && (this.fieldSettings.get(minorTag).isShowOnDevice()) && (this.fieldSettings.get(minorTag).isMandetory()) && (this.minorSpinner.getSelectedItemPosition() == 0))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(minorTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.minorSpinner.requestFocus();
      return false;
    }
    String parentsNotifiedTag = (String)this.parentsNotifiedSpinner.getTag();
    if ((this.fieldSettings.containsKey(parentsNotifiedTag)) && (this.fieldSettings.get(parentsNotifiedTag).isShowOnDevice()) && (this.fieldSettings.get(parentsNotifiedTag).isMandetory()) && (this.parentsNotifiedSpinner.getSelectedItemPosition() == 0))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(parentsNotifiedTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.parentsNotifiedSpinner.requestFocus();
      return false;
    }
    if (!validateField(this.whoNotifiedInput)) {
      return false;
    }
    if (!validateField(this.occupationInput)) {
      return false;
    }
    if (!validateField(this.otherDetailsInput)) {
      return false;
    }
    if (!validateField(this.addressInput)) {
      return false;
    }
    if (!validateField(this.cityInput)) {
      return false;
    }
    if (!validateField(this.stateInput)) {
      return false;
    }
    if (!validateField(this.zipInput)) {
      return false;
    }
    String phoneTag = (String)this.phoneInput.getTag();
    if ((this.fieldSettings.containsKey(phoneTag)) && (this.fieldSettings.get(phoneTag).isShowOnDevice()) && (this.fieldSettings.get(phoneTag).isMandetory()) && (!AppUtils.hasValue(this.phoneInput.getText().toString())))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(phoneTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.phoneInput.requestFocus();
      return false;
    }
    String emailTag = (String)this.emailInput.getTag();
    if ((this.fieldSettings.containsKey(emailTag)) && (this.fieldSettings.get(emailTag).isShowOnDevice()) && (this.fieldSettings.get(emailTag).isMandetory()) && (!AppUtils.hasValue(this.emailInput.getText().toString())))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(emailTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.emailInput.requestFocus();
      return false;
    }
    // Format is checked whenever an email is entered in a shown field, even if the field is
    // optional; Patterns.EMAIL_ADDRESS is the platform's address pattern.
    if ((this.fieldSettings.containsKey(emailTag)) && (this.fieldSettings.get(emailTag).isShowOnDevice()) && (AppUtils.hasValue(this.emailInput.getText().toString())) && (!Patterns.EMAIL_ADDRESS.matcher(this.emailInput.getText()).matches()))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(emailTag).getFiledDisplayName() + " " + getResources().getString(R.string.validation_email_format));
      this.emailInput.requestFocus();
      return false;
    }
    if (!validateField(this.ticketInput)) {
      return false;
    }
    if (!validateField(this.licenseInput)) {
      return false;
    }
    if (!validateField(this.socialInput)) {
      return false;
    }
    String sectionTag = (String)this.sectionSpinner.getTag();
    // The selected position indexes the shared sections list; the prompt at index 0 has id "-1"
    // and so counts as not chosen.
    if ((this.fieldSettings.containsKey(sectionTag)) && (this.fieldSettings.get(sectionTag).isShowOnDevice()) && (this.fieldSettings.get(sectionTag).isMandetory()) && (this.sections.get(this.sectionSpinner.getSelectedItemPosition()).getId().equalsIgnoreCase("-1")))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(sectionTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.sectionSpinner.requestFocus();
      return false;
    }
    if (!validateField(this.rowInput)) {
      return false;
    }
    if (!validateField(this.seatInput)) {
      return false;
    }
    String resolutionTag = (String)this.resolutionSpinner.getTag();
    // No selection (position below 0, as with an empty adapter) counts as missing, as does the
    // prompt with id -1.
    if ((this.fieldSettings.containsKey(resolutionTag)) && (this.fieldSettings.get(resolutionTag).isShowOnDevice()) && (this.fieldSettings.get(resolutionTag).isMandetory()) && ((this.resolutionSpinner.getSelectedItemPosition() < 0) || (((AEventMarker)this.resolutions.get(this.resolutionSpinner.getSelectedItemPosition())).getId() == -1)))
    {
      this.deviceSession.showMessage(this.fieldSettings.get(resolutionTag).getFiledDisplayName() + getResources().getString(R.string.label_is_required));
      this.resolutionSpinner.requestFocus();
      return false;
    }
    if (!validateField(this.involvedReasonInput)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns false as soon as any text field, date, spinner past the prompt, signature or image
   * holds data. The receivers use it so a push does not return a blank record.
   */
  private boolean isFormEmpty()
  {
    if (AppUtils.hasValue(this.firstNameInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.middleNameInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.lastNameInput.getText().toString())) {
      return false;
    }
    if (this.birthDate != null) {
      return false;
    }
    if (this.genderSpinner.getSelectedItemPosition() > 0) {
      return false;
    }
    if (AppUtils.hasValue(this.raceInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.heightInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.weightInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.buildInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.hairColorInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.eyeColorInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.marksInput.getText().toString())) {
      return false;
    }
    if (this.minorSpinner.getSelectedItemPosition() > 0) {
      return false;
    }
    if (this.parentsNotifiedSpinner.getSelectedItemPosition() > 0) {
      return false;
    }
    if (AppUtils.hasValue(this.whoNotifiedInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.occupationInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.otherDetailsInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.addressInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.cityInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.stateInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.zipInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.phoneInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.emailInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.ticketInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.licenseInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.socialInput.getText().toString())) {
      return false;
    }
    if (this.sectionSpinner.getSelectedItemPosition() > 0) {
      return false;
    }
    if (AppUtils.hasValue(this.rowInput.getText().toString())) {
      return false;
    }
    if (AppUtils.hasValue(this.seatInput.getText().toString())) {
      return false;
    }
    if (this.resolutionSpinner.getSelectedItemPosition() > 0) {
      return false;
    }
    if (AppUtils.hasValue(this.involvedReasonInput.getText().toString())) {
      return false;
    }
    if (this.signature != null) {
      return false;
    }
    if ((this.attachments != null) && (this.attachments.size() > 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * Sends the typed first and last name, joined by a space, as the default signer; with both empty
   * this is a single space. The result arrives as request 1002.
   */
  private void openSignaturePad()
  {
    Intent intent = new Intent(this, ActSignature_.class);
    intent.putExtra("TAG", "assoc_person");
    intent.putExtra("DEFAULT_SIGNED_BY_NAME", this.firstNameInput.getText().toString() + " " + this.lastNameInput.getText().toString());
    startActivityForResult(intent, 1002);
  }
  
  /**
   * Sends the current signature as "ITEM" for editing, and drops the push receiver just like the
   * menu path does.
   */
  protected void editSignature()
  {
    unregisterPushReceiver();
    Intent intent = new Intent(this, ActSignature_.class);
    intent.putExtra("TAG", "assoc_person");
    intent.putExtra("ITEM", this.signature);
    startActivityForResult(intent, 1002);
  }
  
  /**
   * On yes the signature is cleared and the menu rebuilt so the signature action can return;
   * saving afterwards blanks the stored signature fields and sets isSignSync to 0.
   */
  protected void confirmDeleteSignature()
  {
    new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getResources().getString(R.string.delete_signature)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        AddAssociatedPersion.this.signatureLayout.setVisibility(View.GONE);
        AddAssociatedPersion.this.signature = null;
        AddAssociatedPersion.this.supportInvalidateOptionsMenu();
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {}
    }).show();
  }
  
	/**
	 * Opens the local file when it exists. Otherwise, with a network connection, it builds the
	 * server URL from a format string resource filled with the getStadiumId() value plus the file
	 * name, checks it asynchronously, and offers download or preview when it is reachable. Any
	 * exception is only logged.
	 */
	private void openAttachment(final AttachmentEntity attachment)
	{
		try
		{
			String path = attachment.getPath();
			final File file = new File(path);
			if (file.exists())
			{
				openMedia(path, null, 2);
			}
			else if (AppUtils.isNetworkConnected(this))
			{
				String baseUrl = String.format("https://api.media-host.example" + getString(R.string.image_associated_persion_url), this.appPreferences.getStadiumId());
				final String attachmentUrl = baseUrl + attachment.getName();
				if (AppUtils.isNetworkConnected(this))
				{
					new RemoteFileChecker(this, attachmentUrl, new RemoteFileChecker.FileCheckCallback()
					{
						public void onResult(boolean reachable)
						{
							if (reachable) {
								try
								{
									AddAssociatedPersion.this.downloadAttachment(attachment);
								}
								catch (MalformedURLException malformedUrlException)
								{
									malformedUrlException.printStackTrace();
								}
							} else {
								AppUtils.postItem(AddAssociatedPersion.this, AddAssociatedPersion.this.getResources().getString(R.string.error_label_file_not_found), attachment.getName() + AddAssociatedPersion.this.getResources().getString(R.string.error_label_not_found_at_server));
							}
						}
					}).execute(new String[0]);
				}
				else
				{
					AppUtils.postItem(this, getResources().getString(R.string.error_label_no_connection), getResources().getString(R.string.error_label_internet_connection_not_found));
				}
			}
			else
			{
				AppUtils.postItem(this, getResources().getString(R.string.error_label_no_connection), getResources().getString(R.string.error_label_internet_connection_not_found));
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
  
  /**
   * Modes 1 and 2 are passed straight to ImageOpener; any other mode opens nothing.
   */
  private void openMedia(String filePath, Bitmap bitmap, int mode)
  {
    if (mode == 1) {
      new ImageOpener(this, filePath, mode, new ImageOpener.FinishListener()
      {
        public void onFinished() {}
      });
    } else if (mode == 2) {
      new ImageOpener(this, filePath, mode, new ImageOpener.FinishListener()
      {
        public void onFinished() {}
      });
    }
  }
  
  /**
   * Asks between download (positive) and preview (negative). Download needs mounted external
   * storage, and its result is opened in mode 2 through onPreviewReady. Preview fetches with the
   * flag false and opens the result in mode 1 through onDownloaded. A failure shows the
   * preview-failed message.
   */
  private void downloadAttachment(final AttachmentEntity attachment)
    throws MalformedURLException
  {
    String baseUrl = String.format("https://api.media-host.example" + getString(R.string.image_associated_persion_url), this.appPreferences.getStadiumId());
    final URL downloadUrl = new URL(baseUrl + attachment.getName());
    new ConfirmDialog2(this, getResources().getString(R.string.label_btn_download), getResources().getString(R.string.label_btn_preview), getResources().getString(R.string.msg_download_or_preview), 0, new ConfirmDialog2.ConfirmListener()
    {
      public void onPositive()
      {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          new FileDownloader(AddAssociatedPersion.this, downloadUrl, attachment.getName(), true, new FileDownloader.DownloadCallback()
          {
            public void onDownloaded(String filePath) {}
            
            public void onPreviewReady(String filePath)
            {
              AddAssociatedPersion.this.openMedia(filePath, null, 2);
              AddAssociatedPersion.this.attachmentAdapter.notifyDataSetChanged();
            }
            
            public void onFailed()
            {
              AppUtils.postItem(AddAssociatedPersion.this, AddAssociatedPersion.this.getResources().getString(R.string.app_name), AddAssociatedPersion.this.getResources().getString(R.string.media_preview_failed));
            }
          }).execute(new String[0]);
        } else {
          AppUtils.postItem(AddAssociatedPersion.this, AddAssociatedPersion.this.getResources().getString(R.string.error_label_no_storage), AddAssociatedPersion.this.getResources().getString(R.string.error_label_sd_card_not_found));
        }
      }
      
      public void onNegative()
      {
        new FileDownloader(AddAssociatedPersion.this, downloadUrl, attachment.getName(), false, new FileDownloader.DownloadCallback()
        {
          public void onDownloaded(String filePath)
          {
            AddAssociatedPersion.this.openMedia(filePath, null, 1);
          }
          
          public void onPreviewReady(String filePath) {}
          
          public void onFailed()
          {
            AppUtils.postItem(AddAssociatedPersion.this, AddAssociatedPersion.this.getResources().getString(R.string.app_name), AddAssociatedPersion.this.getResources().getString(R.string.media_preview_failed));
          }
        }).execute(new String[0]);
      }
    });
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
    finish();
  }
  
  /**
   * Any error from the input method service is only logged.
   */
  private void hideKeyboard()
  {
    // With no focused view a null token is passed.
    try
    {
      ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Both receivers are unregistered here because setupViews and onActivityResult register them
   * with the shared broadcast manager.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    unregisterPushReceiver();
    unregisterSignatureReceiver();
    CleanupHelper.cleanup();
  }
  
  private void registerPushReceiver()
  {
	  // Registered in setupViews and again after each activity result.
	  this.broadcastManager.registerReceiver(this.pushReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
  }
  
  private void unregisterPushReceiver()
  {
	  this.broadcastManager.unregisterReceiver(this.pushReceiver);
  }
  
  private void registerSignatureReceiver()
  {
	  this.broadcastManager.registerReceiver(this.signatureReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED_SIGNATURE"));
  }
  
  private void unregisterSignatureReceiver()
  {
	  this.broadcastManager.unregisterReceiver(this.signatureReceiver);
  }
  
  /**
   * Applies a signature that arrived by broadcast with the same sync rule as request 1002, then
   * saves at once, which returns the result and finishes this screen.
   */
  public void onSignatureResult(Intent intent)
  {
      if (intent != null)
      {
         	  signature = (AttachmentEntity) intent.getSerializableExtra("ITEM");
                if ((personEntity == null) || (TextUtils.isEmpty(personEntity.detailEntity.signature_name)) || ((!TextUtils.isEmpty(signature.getName())) && (!personEntity.detailEntity.signature_name.trim().equals(signature.getName().trim())))) {
               	 signatureSync = 1;
                }
                signatureLayout.setVisibility(View.VISIBLE);
                signedByValue.setText(signature.getSignedBy());
                supportInvalidateOptionsMenu();
                saveEntity();
      }
  }
}
