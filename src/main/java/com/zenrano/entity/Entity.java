/*
 * Base for items that show a key and a value and can be selected; setValue does nothing unless a
 * subclass overrides it.
 */
package com.zenrano.entity;

public abstract class Entity
{
    public abstract void setSelected(boolean isSelected);

    public abstract boolean getSelected();

    public abstract String getKey();

    public abstract String getValue();

    public void setValue(String value)
    {

    }

}
