/*
 * Shows incidence types in a grid. Each cell uses the same layout as the department grid, showing
 * getIncident_name() and an icon loaded through Picasso, first from the local file at getIcon()
 * and, on failure, from getIconServerPath(). Each position is a separate view type, so a recycled
 * cell returns only to its own position, and bindView uses this to leave an already loaded icon
 * alone. An indeterminate ProgressBar is centered over the cell's panel while the icon loads and
 * removed when loading finishes.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class IncidenceTypeGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<IncidenceTypeEntity> incidenceTypes = new ArrayList<IncidenceTypeEntity>();

	/**
	 * Icon edge in pixels, from 150 dp at the current density. onlyScaleDown with centerInside
	 * shrinks larger images to fit this square and leaves smaller ones as they are; with 300 here,
	 * a 900x600 file becomes 300x200.
	 */
	private int iconSize;

	/**
	 * Holds the holder from the latest getView call only; each call overwrites it before use.
	 */
	private IncidenceTypeViewHolder holder;

	public IncidenceTypeGridAdapter(Context context,
			ArrayList<IncidenceTypeEntity> incidenceTypes) {
		super();
		this.context = context;
		this.incidenceTypes = incidenceTypes;

		iconSize = AppUtils.dpToPx(150.0F, this.context);
	}

	@Override
	public int getCount() {
		return incidenceTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return getIncidenceTypeAt(position);
	}

	public IncidenceTypeEntity getIncidenceTypeAt(int position) {
		return incidenceTypes.get(position);
	}

	/**
	 * Returns one view type per incidence type, or 1 for an empty list, because the count may not
	 * be below one. Since getItemViewType returns the position, recycled cells stay with their own
	 * position.
	 */
	@Override
	public int getViewTypeCount() {
		if (incidenceTypes.size() > 0)
			return incidenceTypes.size();
		else
			return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		if (rowView == null) {
			holder = new IncidenceTypeViewHolder();

			// Inflating against the parent without attaching it gives the root layout params from
			// the grid, and the grid attaches the returned cell itself.
			rowView = LayoutInflater.from(context).inflate(
					R.layout.item_department_select_gridview,parent ,false);

			holder.icon = (ImageView) rowView
					.findViewById(R.id.mImgVw_DeptIcon);
			holder.name = (TextView) rowView.findViewById(R.id.mTxtVw_DeptName);
			holder.panel = (RelativeLayout) rowView.findViewById(R.id.rlGridViewPanel);

			rowView.setTag(holder);
		} else
			holder = (IncidenceTypeViewHolder) rowView.getTag();

		IncidenceTypeEntity incidenceType = getIncidenceTypeAt(position);
		bindView(holder, incidenceType);

		return rowView;
	}

	private void bindView(IncidenceTypeViewHolder holder,
			IncidenceTypeEntity incidenceType) {
		try {
			holder.name.setText(incidenceType.getIncident_name());
			// A load starts only while the ImageView is empty, so a recycled cell for the same
			// position keeps its icon across scrolls. A missing icon path shows the placeholder
			// without any load.
			if (holder.icon.getDrawable() == null) {
				if (incidenceType.getIcon() == null) {
					holder.icon.setImageResource(R.drawable.no_image_icon);
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else
					loadIcon(holder, incidenceType, holder.icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Loads the local icon first and falls back to the server copy on failure.
	private void loadIcon(final IncidenceTypeViewHolder holder,
			final IncidenceTypeEntity incidenceType, final ImageView icon) {
		// The spinner is built and added only when this holder has none. The field stays non-null
		// after removal, so later loads on the holder do not add it again.
		if (holder.progress == null) {
			holder.progress = new ProgressBar(context);
			holder.progress.setIndeterminate(true);

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			holder.progress.setLayoutParams(lp);
			
			holder.panel.addView(holder.progress);
		}

		// getIcon() is non-null here because bindView checks it. Each callback removes the
		// spinner, and onError() starts a second request from getIconServerPath() with no_image_icon
		// also passed.
		com.squareup.picasso.Picasso.with(context).load(new File(incidenceType.getIcon()))
				.resize(iconSize, iconSize).onlyScaleDown().centerInside()
				.into(holder.icon, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						holder.panel.removeView(holder.progress);
					}

					@Override
					public void onError() {
						com.squareup.picasso.Picasso.with(context)
								.load(incidenceType
										.getIconServerPath())
								.error(R.drawable.no_image_icon)
								.resize(iconSize, iconSize).onlyScaleDown().centerInside()
								.into(holder.icon, new com.squareup.picasso.Callback() {
									@Override
									public void onSuccess() {
										holder.panel.removeView(holder.progress);
									}

									@Override
									public void onError() {
										holder.panel.removeView(holder.progress);
									}
								});
					}
				});
	}

	/**
	 * Cell views plus the spinner created lazily in loadIcon; panel is the RelativeLayout the
	 * spinner is centered in.
	 */
	private static class IncidenceTypeViewHolder {
		private ImageView icon;
		private TextView name;
		private ProgressBar progress;
		private RelativeLayout panel;
	}
}
