package acl;

/*
 * Interface PrivilegeHolder
 * Defines all possible Privileges as an Enum
 *
 */
public interface PrivilegeHolder
{

	/**
	 * The different privileges as an Enum
	 * 
	 */
	public enum Privilege
	{
		/**
		 * Allows invocation of all the other WRITE privileges.
		 */
		write,
		/**
		 * Allows write operations to existing (non-property) resources.
		 */
		write_content,
		/**
		 * Allows write operations to the properties of a resource (the DAV:acl property is separately protected by
		 * DAV:write-acl).
		 */
		write_properties,
		/**
		 * Allows modification of the DAV:acl property.
		 */
		write_acl,
		/**
		 * Allows invocation of all the other READ privileges (DAV:read-current-user-privilege-set, DAV:read-free-busy and
		 * DAV:read-acl).
		 */
		read,
		/**
		 * Allows reading the DAV:current-user-privilege-set property.
		 */
		read_current_user_privilege_set,
		/**
		 * Allows a free-busy REPORT on the targeted resource.
		 */
		read_free_busy,
		/**
		 * Allows a PROPFIND to retrieve the ACL of a resource.
		 */
		read_acl,
		/**
		 * Allows an authenticated principal to remove locks created by other principals.
		 */
		unlock,
		/**
		 * Allows a resource to be added to a collection.
		 */
		bind,
		/**
		 * Allows removal of a resource from a collection, including the DELETE method.
		 */
		unbind,
		/**
		 * An aggregate privilege that contains all privileges listed above.
		 */
		all
	}


	/**
	 * Reports whether the given privilege is granted. The enum declares no containment, so whether
	 * all or write implies narrower privileges is left to the implementation.
	 */
	public boolean hasPrivilege(Privilege privilege);
}
