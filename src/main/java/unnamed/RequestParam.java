/*
 * The fields are package-private, so only classes in unnamed read the name and value.
 */
package unnamed;

/**
 * One name and value of an API call, sent as a form field or a JSON field.
 */
public class RequestParam {

    final String name;
    final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
