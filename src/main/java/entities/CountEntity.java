package entities;

import entity.Entity;

/**
 * An entity with a duration.
 * 
 */
public interface CountEntity extends Entity
{
    /**
     * A primitive int, so the duration can never be null.
     */
    int getDuration();
}
