package entities;

import entity.Entity;

/**
 * An entity representing a single value, for example within a collection.
 * 
 */
public interface ValueEntity extends Entity
{
    @Override
    public String getKey();


    /**
     * Unlike getOriginalId, this may throw, so callers must handle Exception.
     */
    public boolean isException() throws Exception;


    public String getOriginalId();
}
