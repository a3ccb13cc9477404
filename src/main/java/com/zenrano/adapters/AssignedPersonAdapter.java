/*
 * Backs a list of Entity rows, each showing the entity's value with edit and delete buttons, a
 * signature button shown only for selected entities, and a creator name for AComments entries.
 * Rows are recycled through a view holder kept in the row's tag. Each button stores its row
 * position in its own tag, so the click handlers report the position currently bound, not the one
 * the row was first built for. Clicks go to the optional AssignedPersonListener and are ignored
 * when it is null.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrano.entity.AComments;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class AssignedPersonAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The constructor replaces this empty list with the caller's list reference, so changes the
	 * caller makes to that list appear after notifyDataSetChanged.
	 */
	private ArrayList<Entity> entities = new ArrayList<Entity>();
	private AssignedPersonListener listener;

	/**
	 * Each callback receives the adapter position of the clicked row, which the host can turn back
	 * into an entity with getEntityAt.
	 */
	public interface AssignedPersonListener {
		void onEditClick(int position);

		void onDeleteClick(int position);

		void onSignatureClick(int position);
	}

	public AssignedPersonAdapter(Context context, ArrayList<Entity> entities,
			AssignedPersonListener listener) {
		super();
		this.context = context;
		this.entities = entities;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntityAt(position);
	}

	/**
	 * A position outside 0..getCount()-1 throws IndexOutOfBoundsException, as ArrayList.get does.
	 */
	public Entity getEntityAt(int position) {
		return entities.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AssignedPersonViewHolder holder;
		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// child views are looked up once and kept in the holder.
		if (convertView == null) {
			holder = new AssignedPersonViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.assiated_persion_row, parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.name_txvw);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.del_btn);
			holder.editButton = (ImageView) convertView
					.findViewById(R.id.edit_btn);
			holder.signatureButton = (ImageView) convertView
					.findViewById(R.id.signature_btn);
			holder.createdByView = (TextView) convertView.findViewById(R.id.lbl_name);
			convertView.setTag(holder);
		} else {
			holder = (AssignedPersonViewHolder) convertView.getTag();
		}
		Entity entity = entities.get(position);
		holder.nameView.setText(entity.getValue());
		// The position is read back from the tag at click time because a recycled row's buttons
		// are rebound to a new position on every getView call.
		holder.editButton.setTag((Integer) position);
		holder.editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if (listener != null)
					listener.onEditClick(position);
			}
		});
		holder.deleteButton.setTag((Integer) position);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if (listener != null)
					listener.onDeleteClick(position);
			}
		});
		
		
		// Only selected entities get a visible signature button and a fresh listener; for other
		// entities the button is hidden, so a recycled row never keeps a signature button from an
		// earlier selected entity.
		if (entity.getSelected()) {
			holder.signatureButton.setVisibility(View.VISIBLE);
			holder.signatureButton.setTag((Integer) position);
			holder.signatureButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (listener != null)
						listener.onSignatureClick(position);
				}
			});
		}
		else {
			holder.signatureButton.setVisibility(View.GONE);
		}
		// Entities that are not AComments get an empty creator label, so text from a recycled
		// AComments row does not remain.
		if ( entity != null && entity instanceof AComments ) {
			holder.createdByView.setText(((AComments)entity).getCreatedByName());
		}
		else {
			holder.createdByView.setText("");
		}
		return convertView;
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class AssignedPersonViewHolder {
		TextView nameView;
		TextView createdByView;
		ImageView editButton;
		ImageView signatureButton;
		ImageView deleteButton;
	}
}
