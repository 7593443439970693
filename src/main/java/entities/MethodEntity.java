package entities;

import entity.Entity;

/**
 * An entity with a method and an index.
 * 
 */
public interface MethodEntity extends Entity
{
    /**
     * Returns the method and index values supplied by implementations.
     */
    public int getMethod();


    public int getIndex();
}
