package entities;

import android.text.format.Time;

import entity.Entity;

/**
 * An entity with a time.
 * 
 */
public interface TimeEntity extends Entity
{
    /**
     * Returns a single android.text.format.Time value for this entity.
     */
    public Time getTime();
}
