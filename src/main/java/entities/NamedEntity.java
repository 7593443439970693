package entities;

import entity.Entity;

/**
 * An entity with a name and a title.
 * 
 */
public interface NamedEntity extends Entity
{
    public String getName();


    public String getTitle();


    /**
     * These three are boxed Integers, so implementations may return null.
     */
    public Integer getColor();

    public Integer getPriority();

    public Integer getOrder();
}
