/*
 * Holds an event marker with a numeric id, a name, and selection and default-priority flags.
 * setName also records the name as a display name, which clone carries over. Equality and hashing
 * depend only on id and name, and compareTo on id alone, so the selection and priority flags never
 * affect comparisons.
 */
package com.zenrano.entity;

import java.io.Serializable;

public class AEventMarker extends Entity implements Serializable, Cloneable {

    private static final long serialVersionUID = -5453511712619627346L;

    /**
     * check status
     */
    private boolean isSelected;

    /**
     * id of the entity object
     */
    private int id;

    /**
     * name of the entity
     */
    private String name;

    private Object __displayName;

    /**
     * <code>priority</code>
     */
    private boolean defaultPrority;

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
        this.__setDisplayName(name);

    }

    private void __setDisplayName(String name) {
        this.__displayName = name;
    }

    @Override
    public AEventMarker clone() {
        // The copy gets id, name and display name only; isSelected and defaultPrority start false
        // in it.
        AEventMarker lobjEventMarker = new AEventMarker();
        lobjEventMarker.id = this.id;
        lobjEventMarker.name = this.name;
        lobjEventMarker.__displayName = this.__displayName;
        return lobjEventMarker;
    }

    @Override
    public String toString() {
        StringBuilder errorLog = new StringBuilder();
        errorLog.append("Id: ").append(this.id).append("\n");
        errorLog.append("EventMarker Name: ").append(this.name).append("\n");
        return errorLog.toString();
    }

    /**
     * Method for calculating hash code to this particular object.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals checks, so equal markers always hash equally;
        // for example, id 2 with a null name gives 31*(31*1+2)+0 = 1023.
        result = prime * result + this.id;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AEventMarker lobjEventMarker = (AEventMarker) obj;
        // Ids must match exactly, and then names must either both be null or be equal strings.
        if (this.id == 0) {
            if (lobjEventMarker.id != 0) {
                return false;
            }
        } else if (this.id != lobjEventMarker.id) {
            return false;
        }
        if (this.name == null) {
            if (lobjEventMarker.name != null) {
                return false;
            }
        } else if (!this.name.equals(lobjEventMarker.name)) {
            return false;
        }
        return true;

    }

    public int compareTo(AEventMarker entity) {
        // A null argument orders after this marker. Otherwise ids are compared numerically, so
        // markers with equal ids and different names compare as 0.
        if (entity == null) {
            return 1;
        }
        if (this.id > entity.id) {
            return 1;
        } else if (this.id < entity.id) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String getKey() {
        // The key is the id as text; for example, 7 becomes "7".
        return String.valueOf(this.getId());
    }

    @Override
    public boolean getSelected() {
        return this.isSelected;
    }

    @Override
    public String getValue() {
        return this.getName();
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isDefaultPrority() {
        return defaultPrority;
    }

    public void setDefaultPrority(boolean defaultPrority) {
        this.defaultPrority = defaultPrority;
    }

}
