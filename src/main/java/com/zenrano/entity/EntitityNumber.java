/*
 * Wraps one number string as an Entity whose key and value are both that string, and keeps its own
 * selection flag.
 */
package com.zenrano.entity;

public class EntitityNumber extends Entity{

	private String mNumber;
	private boolean mSelected = false;;
	
	public String getmNumber() {
		return mNumber;
	}

	public void setmNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	@Override
	public String getKey() {
		return mNumber;
	}

	@Override
	public String getValue() {
		return mNumber;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.mSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return mSelected;
	}

}
