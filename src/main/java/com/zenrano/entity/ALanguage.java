/*
 * Describes a selectable app language and builds the language list from the lang_list string
 * array, where each entry's index is its code. The index-based helpers map that code to a display
 * name, a locale code and an English name.
 */
package com.zenrano.entity;

import android.content.Context;

import com.zenrano.imsapp.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ALanguage extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String languageName;
	public String langDispName;
	public int langCode;
	public boolean isSelected;

	@Override
	public String getKey() {
		return "" + langCode;
	}

	@Override
	public String getValue() {
		return languageName;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	/**
	 * Expects lang_list to hold at least one entry, because the first entry is marked selected by
	 * default.
	 */
	public ArrayList<Entity> getLanguageArray(Context mContext) {

		ArrayList<Entity> mLang = new ArrayList<Entity>();
		String[] mResLang = mContext.getResources().getStringArray(R.array.lang_list);
		for (int i = 0; i < mResLang.length; i++) {
			ALanguage mCurrentLang = new ALanguage();
			mCurrentLang.languageName = mResLang[i];
			mCurrentLang.langDispName = getLangSpecificDispName(i);
			mCurrentLang.langCode = i;
			mLang.add(mCurrentLang);
		}

		ALanguage temp = (ALanguage) mLang.get(0);
		temp.setSelected(true);
		mLang.set(0, temp);

		return mLang;
	}

	public String getLangSpecificDispName(int index) {
		// Only indexes 0 and 1 are mapped. Any other index yields an empty string here and in the
		// two methods below.
		switch (index) {
		case 0:
			return "English";
		case 1:
			return "Français";
		}
		return "";
	}

	public String getLanguageCode(int position) {
		switch (position) {
		case 0:
			return "en";
		case 1:
			return "fr";
		}
		return "";
	}

	public String getLanguageName(int position) {
		switch (position) {
		case 0:
			return "English";
		case 1:
			return "French";
		}
		return "";
	}

}
