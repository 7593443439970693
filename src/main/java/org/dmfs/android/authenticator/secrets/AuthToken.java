package org.dmfs.android.authenticator.secrets;

/**
 * An auth token. Its {@link Object#toString()} is the token that the account manager hands out.
 */
public interface AuthToken
{
}
