package entities;

import entity.Entity;

/**
 * An entity with a method and a number of minutes.
 * 
 */
public interface MethodEntity extends Entity
{
    /**
     * Returns the method and minutes values supplied by implementations.
     */
    public int getMethod();


    public int getMinutes();
}
