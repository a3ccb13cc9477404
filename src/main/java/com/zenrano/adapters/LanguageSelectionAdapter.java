/*
 * Shows a single-choice list of languages, each row with the language's display name and an
 * IRadioButton checked when that entry's getSelected() is true. The selection state lives in the
 * entities rather than the views, so code that changes it must notify the adapter before the
 * radios update. Each position is its own view type, so rows are recycled only for their own
 * position.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrano.entity.ALanguage;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;
import com.zenrano.items.IRadioButton;

import java.util.ArrayList;

public class LanguageSelectionAdapter extends BaseAdapter {

	/**
	 * Although the list is typed as Entity, every element must be an ALanguage, because getView
	 * casts each one.
	 */
	private ArrayList<Entity> languages = new ArrayList<Entity>();
	private Context context;

	public LanguageSelectionAdapter(Context context,
			ArrayList<Entity> languages) {
		super();
		this.context = context;
		this.languages = languages;
	}

	@Override
	public int getCount() {
		return languages.size();
	}

	@Override
	public Object getItem(int position) {
		return languages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		if (languages.size() == 0)
			return 1;
		else
			return languages.size();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		LanguageViewHolder holder;
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(
					R.layout.item_language_selection, null);
			holder = new LanguageViewHolder();
			holder.radio = (IRadioButton) rowView
					.findViewById(R.id.radSingleChoiceItem);
			holder.languageView = (TextView) rowView
					.findViewById(R.id.langTxtvw);
			rowView.setTag(holder);
		} else
			holder = (LanguageViewHolder) rowView.getTag();

		ALanguage language = (ALanguage) languages.get(position);
		bindLanguage(holder, language);

		return rowView;
	}

	private void bindLanguage(LanguageViewHolder holder, ALanguage language) {
		holder.languageView.setText(language.langDispName);
		// Both branches set the checked state, so a recycled row never keeps a stale check.
		if (language.getSelected())
			holder.radio.setChecked(true);
		else
			holder.radio.setChecked(false);
	}

	private static class LanguageViewHolder {
		IRadioButton radio;
		TextView languageView;
	}
}
