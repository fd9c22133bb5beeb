package parkey.sma.com.parkey.facades;

import parkey.sma.com.parkey.errors.FacadeError;

/**
 * Interface IResponseCallback implemented for giving notifications about
 * the REST results from the Facade layer
 */
public interface IResponseCallback<T> {
    /**
     * Response for REST connection - retrieve the Object
     *
     * @param success true if the connection was initiated successfully, false otherwise
     * @param responseObject the resulting response, casted like expected method response object
     * @param ex  null if execution goes fine, otherwise offline error
     */
    void requestCallback(boolean success, T responseObject, FacadeError ex);

    /**
     * Convenience overload without an error argument. ResponseCallback forwards it to the
     * three-argument form with a null error.
     */
    void requestCallback(boolean success, T responseObject);
}
