package entities;

import entity.Entity;

/**
 * An entity with a name and an email.
 * 
 */
public interface NamedEntity extends Entity
{
    public String getName();


    public String getEmail();


    /**
     * These three are boxed Integers, so implementations may return null.
     */
    public Integer getType();

    public Integer getStatus();

    public Integer getRelationship();
}
