package entities;

import entity.Entity;

/**
 * An entity with an enabled flag.
 * 
 */
public interface ToggleEntity extends Entity
{
    /**
     * Enabled state, reported separately from Entity.isActive.
     */
    public boolean isEnabled();
}
