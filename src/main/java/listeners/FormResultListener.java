/*
 * Receives the id of a finished form and its collected values.
 */
package listeners;

import java.util.Hashtable;

public interface FormResultListener {

    void onResult(String formId, Hashtable data);
}
