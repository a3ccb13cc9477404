/*
 * Abstract base for entities that write themselves to the database: subclasses supply their
 * ContentValues and implement insert and update.
 */
package com.zenrano.models;

import android.content.ContentValues;

import com.zenrano.entity.Entity;

public abstract class BaseModel extends Entity {

    public BaseModel() {
    }

    public abstract long insertIntoDb();

    public abstract ContentValues getContentValues();

    public abstract int updateIntoDb();

    public abstract int updateIntoDb(String whereClause);
}
