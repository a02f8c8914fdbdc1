/*
 * Holds one API call as a method name plus its parameters, for BaseApiTask.doRequest.
 */
package unnamed;

public final class ApiRequest {

    String method;
    RequestParam[] params;

    public ApiRequest() {
    }

    public ApiRequest(String method, RequestParam[] params) {
        this.method = method;
        this.params = params;
    }
}
