package sync2;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import logging.Log;

/**
 * Collects content provider operations and applies them to one authority as a single batch. Every
 * execute call empties the list, whatever the outcome.
 */
public class BatchOperations {

    private final String logTag = "org.dmfs.carddav.syncadapter.BatchOperations";
    ArrayList<ContentProviderOperation> operations;
    private final ContentResolver resolver;
    private ContentProviderResult[] results;
    private final String authority;

    public BatchOperations(ContentResolver aContentResovler, String autority) {
        resolver = aContentResovler;
        operations = new ArrayList<ContentProviderOperation>();
        authority = autority;
    }

    public int getOperationCount() {
        return operations.size();
    }

    /**
     * add a new operation
     */
    public void add(ContentProviderOperation aOperation) {
        operations.add(aOperation);
    }

    /**
     * executes the batch and removes all operations added since the last execute call
     *
     * @return <code>true</code> if the batch was applied, <code>false</code> if there was nothing to do or applying failed
     */
    public boolean execute() {
        // An empty batch never reaches the resolver and leaves the previous results untouched.
        if (operations.size() == 0) {
            return false;
        }
        // commit the changes
        Log.info(logTag, "executing " + operations.size() + " database operations");
        try {
            results = resolver.applyBatch(authority, operations);
        } catch (OperationApplicationException e) {
            Log.error(logTag, "storing contact data failed", e);
            // Failed operations are dropped, not kept for another attempt, so a caller that wants
            // to retry has to add them again.
            operations.clear(); // we didn't suceed, so remove all operations
            return false;
        } catch (RemoteException e) {
            Log.error(logTag, "storing contact data failed", e);
            operations.clear(); // we didn't suceed, so remove all operations
            return false;
        }
        Log.debug(logTag, "execution finished");
        operations.clear(); // remove all operations
        return true;
    }
}
