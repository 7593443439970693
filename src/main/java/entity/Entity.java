package entity;

/**
 * Base interface for an entity.
 * 
 */
public interface Entity
{
    /**
     * Return the version of this entity.
     * 
     * @return The version.
     */
    public int getRevision();


    /**
     * Update this entity with the data from another one.
     * 
     * @param entity
     *            The entity to update from.
     */
    public void update(Entity entity) throws Exception;


    /**
     * Return a String identifying the source of this entity.
     * 
     * @return The source.
     */
    public String getSource() throws Exception;


    /**
     * Check whether this entity equals another one.
     * 
     * @param entity
     *            The other entity.
     * @return <code>true</code> if both entities are equal, <code>false</code> otherwise.
     */
    public boolean matches(Entity entity) throws Exception;


    /**
     * Check whether both {@link Entity}s are linked.
     * 
     * @param entity
     *            The other entity.
     * @return <code>true</code> if the entities are linked, <code>false</code> otherwise.
     */
    public boolean isLinked(Entity entity) throws Exception;


    /**
     * Check whether a {@link Entity}'s flag is set.
     * 
     * @param flag
     *            The flag to check.
     * @return <code>true</code> if the flags is set, <code>false</code> otherwise.
     */
    public boolean hasFlag(int flag);


    /**
     * Return the key of the Entity
     *
     * @return The key
     */
    String getKey();


    /**
     * Resolve a property key.
     * 
     * @param value
     *            The key.
     * @return The resolved key.
     */
    public String resolveKey(String value);


    /**
     * Returns the active status of the entity.
     * 
     * @return The active status.
     */
    public boolean isActive();
}
