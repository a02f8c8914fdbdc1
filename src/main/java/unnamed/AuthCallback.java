/*
 * Implemented by MainActivity so that AuthorizationTask can hand control back after sign-in.
 */
package unnamed;

public interface AuthCallback {
    /**
     * Called on the main thread once the keys are saved.
     */
    void onAuthorized();
}
