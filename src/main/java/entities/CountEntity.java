package entities;

import entity.Entity;

/**
 * An entity with an int value.
 * 
 */
public interface CountEntity extends Entity
{
    /**
     * A primitive int, so the value can never be null.
     */
    int getValue();
}
