package org.dmfs.android.calendarcontent.secrets;

/**
 * A token that a {@link Secret} is protected with. Only the holder of the token can read the secret.
 * 
 */
public interface SecurityToken
{
}
