/*
 * Binds contact rows from a cursor into a list item that shows a name, an optional title, a square
 * red or green status indicator and a profile picture. The constructor reads the account key from
 * PrefsStore once. bindView then reads the photo, name, contact_id, title and is_online columns of
 * the current row. In every branch it sets the content or visibility of each of the item's four
 * widgets, so a recycled view does not keep values from an earlier row.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenrano.config.AppConstants;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import java.io.File;

public class ContactAdapter extends CursorAdapter implements Filterable {

	private Context context;
	private Cursor cursor;
	private LayoutInflater inflater;
	private PrefsStore settings;
	private String accountKey;

	public ContactAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		this.cursor = c;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.settings = new PrefsStore(context);
		// Read once here, so a changed setting takes effect only in a newly created adapter.
		this.accountKey = settings.getStadiumId();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String photo = cursor.getString(cursor.getColumnIndex("photo"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String contactId = cursor.getString(cursor.getColumnIndex("contact_id")); 
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String image_url = "";
		if (!TextUtils.isEmpty(photo)) {
			image_url = "https://api.service.example" + context.getResources().getString(R.string.url_get_image) + accountKey + "/AccountManager/UserImages/thumbs/100x100_" + photo;
		}
		
		TextView nameTxt = (TextView) view.findViewById(R.id.name_txvw);
		TextView titleTxt = (TextView) view.findViewById(R.id.txtTitle);
		ImageView onlineStatus_imgvw = (ImageView) view.findViewById(R.id.onlineStatus_imgvw);
		// An empty contact_id marks a device entry: the name gets the device label as a prefix and
		// the title line is hidden. For example, the name "Tablet 3" shows as the label followed
		// directly by "Tablet 3", with no separator added here.
		if (contactId.equals("")) {
			nameTxt.setText(this.context.getString(R.string.view_label_device) + name);
			titleTxt.setVisibility(View.GONE);
		} else {
			nameTxt.setText(name);
			// A title is shown only when it is non-empty; the explicit GONE branch matters because
			// row views are recycled.
			if ((title != null)&&(title.length() > 0)) {
				titleTxt.setVisibility(View.VISIBLE);
				titleTxt.setText(title);
			} else {
				titleTxt.setVisibility(View.GONE);
			}
		}
		// mutate() gives this row its own drawable state, so setting the colour does not recolour
		// indicators in other rows loaded from the same resource; a corner radius of 0 draws it
		// square.
		GradientDrawable drawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.shape_network_indicator).mutate();
		drawable.setCornerRadius(0);
		// An empty or null is_online value shows red, and any other value shows green.
		if (TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex("is_online")))) {
			drawable.setColor(context.getResources().getColor(R.color.red));
			onlineStatus_imgvw.setImageDrawable(drawable);
		} else {
			drawable.setColor(context.getResources().getColor(R.color.green));
			onlineStatus_imgvw.setImageDrawable(drawable);
		}
		
		
		ImageView profile_imgvw = (ImageView) view.findViewById(R.id.profile_imgvw);		
		// A photo name is loaded as a file from the local images directory and cropped to fill the
		// view.
		if (!TextUtils.isEmpty(photo)) {
		profile_imgvw.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Picasso
		.with(this.context)
		.load(new File(AppConstants.appDataImagesDirAlt + photo))
		.into(profile_imgvw);
		
		} else {
		   // Cancelling first stops a load that started while this recycled view showed another
		   // row from landing on top of the placeholder.
		   Picasso.with(this.context).cancelRequest(profile_imgvw);
		   profile_imgvw.setScaleType(ImageView.ScaleType.CENTER);
		   profile_imgvw.setImageResource(R.drawable.ic_user);
		}
		
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return inflater.inflate(R.layout.contact_row_item, null);
	}

	/**
	 * All positions share one view type, so any recycled row view can be reused for any
	 * position. The count is 1, the minimum a list accepts.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

}
