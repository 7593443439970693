package entities;

import entity.Entity;

/**
 * An entity with a label.
 * 
 */
public interface StringEntity extends Entity
{
    /**
     * Returns this entity's label; nothing else is added to Entity.
     */
    public String getLabel();
}
