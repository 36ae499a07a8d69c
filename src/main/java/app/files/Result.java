/*
 * Holds either a value or an error, depending on which constructor made it; the other field stays
 * null.
 */
package app.files;

public class Result<T> {
    private Exception error;
    private T value;

    public Result(T value) {
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    public Result(Exception error) {
        this.error = error;
    }
}
