/*
 * Receives a task's request code, error code, JSON response and tag.
 */
package unnamed;

import org.json.JSONObject;

public interface ResultListener {
    void getResult(int requestCode, int errorCode, JSONObject response, Object tag);
}
