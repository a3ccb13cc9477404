/*
 * Callback contract for a selected entity, entered text paired with a caller-supplied tag, and
 * loaded sections.
 */
package com.zenrano.callback;

import com.zenrano.entity.Entity;
import com.zenrano.entity.SectionEntity;

import java.util.ArrayList;

public interface EntityListener {
	public void onEntitySelected(Entity entity);
	public void onTextEntered(CharSequence text,String tag);
	public void onSectionsLoaded(ArrayList<SectionEntity> sections);
}
