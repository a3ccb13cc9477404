/*
 * Shows departments in a grid, each cell with the department name and an icon loaded through
 * Picasso. The icon comes first from the local file at getIcon() and, if that fails, from
 * getIconServerPath(). Every position is its own view type, so the grid hands a recycled cell back
 * only to the position it was built for, and bindView relies on this to skip reloading an icon the
 * cell already shows. While an icon loads, an indeterminate ProgressBar is centered over the
 * cell's panel and removed when loading ends.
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

import com.zenrano.entity.DepartmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class DepartmentGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DepartmentEntity> departments = new ArrayList<DepartmentEntity>();

	/**
	 * Icon edge in pixels, from 150 dp at the current density. Loads use onlyScaleDown with
	 * centerInside, so an image larger than this square is shrunk to fit while keeping its aspect
	 * ratio, and a smaller one keeps its size. For example, with 300 here a 600x400 file loads as
	 * 300x200.
	 */
	private int iconSize;

	/**
	 * Holds the holder from the most recent getView call; each call overwrites it before using it.
	 */
	private DepartmentViewHolder holder;

	public DepartmentGridAdapter(Context context,
			ArrayList<DepartmentEntity> departments) {
		super();
		this.context = context;
		this.departments = departments;

		iconSize = AppUtils.dpToPx(150.0F, this.context);
	}

	@Override
	public int getCount() {
		return departments.size();
	}

	@Override
	public Object getItem(int position) {
		return getDepartmentAt(position);
	}

	public DepartmentEntity getDepartmentAt(int position) {
		return departments.get(position);
	}

	/**
	 * Returns one view type per department. An empty list returns 1, because a view type count
	 * below one is rejected. Together with getItemViewType returning the position, this ties each
	 * recycled cell to its own position.
	 */
	@Override
	public int getViewTypeCount() {
		if (departments.size() > 0)
			return departments.size();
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
			holder = new DepartmentViewHolder();

			// With a null parent, the layout attributes on the XML root are not turned into layout
			// params for the cell.
			rowView = LayoutInflater.from(context).inflate(
					R.layout.item_department_select_gridview, null);

			holder.icon = (ImageView) rowView
					.findViewById(R.id.mImgVw_DeptIcon);
			holder.name = (TextView) rowView.findViewById(R.id.mTxtVw_DeptName);
			holder.panel = (RelativeLayout) rowView.findViewById(R.id.rlGridViewPanel);

			rowView.setTag(holder);
		} else
			holder = (DepartmentViewHolder) rowView.getTag();

		DepartmentEntity department = getDepartmentAt(position);
		bindView(holder, department);

		return rowView;
	}

	private void bindView(DepartmentViewHolder holder,
			DepartmentEntity department) {
		try {
			holder.name.setText(department.getDepartment());
			// An icon is set only while the ImageView is empty, so a recycled cell, which always
			// comes from the same position, keeps its icon instead of starting a new load on every
			// scroll. Departments with no icon path get the placeholder image directly.
			if (holder.icon.getDrawable() == null) {
				if (department.getIcon() == null) {
					holder.icon.setImageResource(R.drawable.no_image_icon);
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else
					loadIcon(holder, department, holder.icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Loads the local icon first and falls back to the server copy on failure.
	private void loadIcon(final DepartmentViewHolder holder,
			final DepartmentEntity department, final ImageView icon) {
		// The spinner is created and added only while this holder has none. The field stays set
		// after the spinner is removed, so later loads on the same holder do not add it again.
		if (holder.progress == null) {
			holder.progress = new ProgressBar(context);
			holder.progress.setIndeterminate(true);

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			holder.progress.setLayoutParams(lp);
			
			holder.panel.addView(holder.progress);
		}

		// getIcon() is non-null here because bindView checks it. Every callback removes the
		// spinner, and onError() starts a second request from getIconServerPath() with no_image_icon
		// also passed.
		com.squareup.picasso.Picasso.with(context).load(new File(department.getIcon()))
				.resize(iconSize, iconSize).onlyScaleDown().centerInside()
				.into(holder.icon, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						holder.panel.removeView(holder.progress);
					}

					@Override
					public void onError() {
						com.squareup.picasso.Picasso.with(context).load(department.getIconServerPath())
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
	 * Per-cell views plus the spinner that loadIcon creates lazily; panel is the RelativeLayout
	 * the spinner is centered in.
	 */
	private static class DepartmentViewHolder {
		private ImageView icon;
		private TextView name;
		private ProgressBar progress;
		private RelativeLayout panel;

	}
}
