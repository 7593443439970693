package solmemex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * A helper to get the calendar Account.
 * 
 */
public class AccountHelper
{
    /**
     * Read from resources on the first call and then kept for the rest of the process.
     */
    private static String accountName;
    private static String accountType;


    /**
     * Same as getOrCreateAccount with create true, so this never returns null.
     */
    public static Account getAccount(Context context)
    {
        return getOrCreateAccount(context, true);
    }


    /**
     * Figure out which account we should be using. If the account is not found, and the create flag is set to true, this will create a new account of the correct type on the platform and return
     * that. If the create flag is set to false and the account is not found, this will return null.
     * 
     * @param context
     *            Context to use for retrieving accountManager and resources.
     * @param create
     *            If set to true and the account is not found, a new account will be created.
     * @return Account to be used.
     */
    public static Account getOrCreateAccount(Context context, boolean create)
    {

        // Both string resources must exist. getIdentifier returns 0 for a missing one, which
        // raises the RuntimeException below.
        if (accountName == null || accountType == null)
        {
            // Load the account type and name
            Resources resources = context.getResources();
            int accountNameId = resources.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
            int accountTypeId = resources.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());
            if (accountNameId == 0)
            {
                throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
            }

            if (accountTypeId == 0)
            {
                throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
            }
            accountName = resources.getString(accountNameId);
            accountType = resources.getString(accountTypeId);
        }

        AccountManager accountManager = AccountManager.get(context);

        // check if account is available already

        Account accountFound = findAccount(accountManager, accountType);
        // Only the type is compared, so an existing account of this type is returned whatever its
        // name. With create false the result may be null.
        if (accountFound != null || create == false)
        {
            return accountFound;
        }

        // The account is added without a password and with empty extras. Both user-data flags are
        // stored as the strings "false" and "true".
        Account account = new Account(accountName, accountType);
        accountManager.addAccountExplicitly(account, null, new Bundle());
        accountManager.setUserData(account, "sync_color_and_name", "false");
        accountManager.setUserData(account, "RO", "true");
        return account;
    }


    /**
     * Find an account within an AccountManager
     * 
     * @param accountManager
     *            The AccountManager to search in
     * @param accountType
     *            The type of the account to be searched for
     * @return The account we found or null
     */
    private static Account findAccount(AccountManager accountManager, String accountType)
    {
        // When several accounts share the type, the first one AccountManager returns is used.
        final Account[] accounts = accountManager.getAccountsByType(accountType);

        // return the first account found
        if (accounts.length > 0)
        {
            return accounts[0];
        }

        // return null if none account found
        return null;
    }

}
