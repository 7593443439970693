package entities;

import entity.Entity;

import java.util.Set;

/**
 * Represents an entity with child entities.
 * 
 */
public interface GroupEntity extends Entity
{
    /**
     * Returns the child entities.
     * 
     * @return The Set of children.
     */
    public Set<Entity> getChildren() throws Exception;

    /**
     * Redeclares Entity.getKey with an unchanged signature; implementations need nothing extra.
     */
    @Override
    public String getKey();
}
