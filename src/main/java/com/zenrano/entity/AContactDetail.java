/*
 * Contact record used as a selectable Entity: getKey and getValue expose the contact id and full
 * name, and a flag tracks selection. Equality and hashing rest only on the String _id, the name
 * parts, device id, cellphone and e-mail. The display name is derived when the last name is set,
 * so the first name must be set before it. getFields and getValues supply label and value arrays,
 * with empty values shown as N/A.
 */
package com.zenrano.entity;

import java.io.Serializable;

public class AContactDetail  extends Entity implements Serializable,Cloneable{
	private static final long serialVersionUID = -4701590961027986727L;
	/**
	 * String identifier behind getId and setId, separate from the int id, which only compareTo
	 * reads.
	 */
	private String _id;
	private String contactId;
	/**
	 * These default to the empty string, so getValue and getValues work on a fresh instance.
	 */
	private String firstName = "";
	private String lastName = "";
	private String deviceId = "";
	private String cellPhone = "";
	private String eMail = "";
	private int id;
	/**
	 * Set only by setLastName or directly through __setDisplayName; changing the first name later
	 * does not refresh it.
	 */
	private String __displayName;
	private boolean isSelected = false;
	private String image = "";

	public AContactDetail() {
	}

	/**
	 * method to setContactId
	 * 
	 * @param userId
	 *            String userId
	 */
	public void setContactId(String userId) {
		this.contactId = userId;
	}

	/**
	 * method to getContactId
	 * 
	 * @return String contactId
	 */
	public String getContactId() {
		return contactId;
	}

	/**
	 * method to set image
	 * 
	 * @param profileImage
	 *            String profileImage
	 */
	public void setImage(String profileImage) {
		this.image = profileImage;
	}

	/**
	 * method to get image
	 * 
	 * @return String profile image
	 */
	public String getImage() {
		return image;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
		// Uses the first name as it is at this moment. setFirstName("Ann") then setLastName("Lee")
		// gives "Ann Lee". The reverse order gives " Lee" from the empty default, and the later
		// setFirstName leaves it unchanged.
		this.__setDisplayName(firstName + " " + lastName);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	@Override
	public AContactDetail clone() {
		// Builds the copy field by field instead of calling super.clone, so the copy has int id 0
		// and isSelected false.
		AContactDetail theClone = new AContactDetail();
		theClone._id = this._id;
		theClone.firstName = this.firstName;
		theClone.lastName = this.lastName;
		theClone.__displayName = this.__displayName;
		theClone.deviceId = this.deviceId;
		theClone.cellPhone = this.cellPhone;
		theClone.eMail = this.eMail;
		theClone.image = this.image;
		theClone.contactId = this.contactId;
		return theClone;
	}

	@Override
	public String toString() {
		// Lists six fields, one per line; contactId, image and the display name are left out.
		return "Id: " + _id + "\n" + "First Name: " + firstName + "\n" + "Last Name: " + lastName + "\n" + "Device Id: " + deviceId + "\n" + "Cell Phone: " + cellPhone + "\n" + "E-Mail: " + eMail + "\n";
	}

	/**
	 * Hashes the same six fields that equals compares, with null counting as 0, so equal contacts
	 * share a hash. contactId, image and selection do not affect it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + ((cellPhone == null) ? 0 : cellPhone.hashCode());
		result = prime * result + ((eMail == null) ? 0 : eMail.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AContactDetail other = (AContactDetail) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (cellPhone == null) {
			if (other.cellPhone != null)
				return false;
		} else if (!cellPhone.equals(other.cellPhone))
			return false;
		if (eMail == null) {
			if (other.eMail != null)
				return false;
		} else if (!eMail.equals(other.eMail))
			return false;
		return true;
	}

	/**
	 * Orders by the int id, not the String _id; a null argument sorts below this object because
	 * the method returns 1.
	 */
	public int compareTo(AContactDetail other) {
		if (other == null)
			return 1;
		if (id > other.id)
			return 1;
		if (id < other.id)
			return -1;
		return 0;
	}

	/**
	 * method to get Key
	 * 
	 * @return String contactId
	 */
	@Override
	public String getKey() {
		// String.valueOf turns a null contactId into the text "null", so the key is never null.
		return String.valueOf(getContactId());
	}

	/**
	 * method to get isSelected
	 * 
	 * @return boolean isSelected
	 */
	@Override
	public boolean getSelected() {
		return isSelected;
	}

	/**
	 * method to get Value
	 * 
	 * @return String value
	 */
	@Override
	public String getValue() {
		// A null name part appears as "null"; with both defaults empty, the value is a single
		// space.
		return firstName + " " + lastName;
	}

	/**
	 * method to set isSelected
	 * 
	 * @param isSelected
	 *            boolean isSelected
	 */
	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * method to set __displayName
	 * 
	 * @param displayName
	 *            displayName
	 */
	public void __setDisplayName(String displayName) {
		this.__displayName = displayName;
	}

	/**
	 * method to get __displayName
	 * 
	 * @return String __displayName
	 */
	public String __getDisplayName() {
		return this.__displayName;
	}

	/**
	 * retrieve list of all fields
	 * 
	 * @return String[]
	 */
	public String[] getFields() {
		// Returns a new array of eight labels on each call.
		String[] fieldsList = new String[] { "First name", "Last name", "Company", "Department", "Device ID", "Cellphone", "Email", "Fax" };
		return fieldsList;
	}

	/**
	 * retrieve list of values
	 * 
	 * @return String[]
	 */
	public String[] getValues() {
		// Five values in order: first name, last name, device ID, cellphone, email. Each empty
		// string becomes N/A, and any of these fields set to null throws NullPointerException
		// here.
		String[] valueList = new String[] { (firstName.equalsIgnoreCase("")) ? "N/A" : firstName, (lastName.equalsIgnoreCase("")) ? "N/A" : lastName, (deviceId.equalsIgnoreCase("")) ? "N/A" : deviceId,
				(cellPhone.equalsIgnoreCase("")) ? "N/A" : cellPhone, (eMail.equalsIgnoreCase("")) ? "N/A" : eMail };
		return valueList;
	}
}
