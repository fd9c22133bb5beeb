package parkey.sma.com.parkey.facades;

import parkey.sma.com.parkey.errors.FacadeError;

/**
 * Base implementation of IResponseCallback for giving notifications about
 * the REST results from the Facade layer
 */
public abstract class ResponseCallback<T> implements IResponseCallback<T> {

    /**
     * Response for REST connection - retrieve the Object
     *
     * @param success true if the connection was initiated successfully, false otherwise
     * @param responseObject the resulting response, casted like expected method response object
     */
    @Override
    public void requestCallback(boolean success, T responseObject){
        // Subclasses that override only the three-argument method still receive two-argument calls
        // through this forward.
        requestCallback(success,responseObject,null);
    }

    /**
     * Response for REST connection - retrieve the Object
     *
     * @param success true if the connection was initiated successfully, false otherwise
     * @param responseObject the resulting response, casted like expected method response object
     * @param ex  null if execution goes fine, otherwise offline error
     */
    @Override
    public void requestCallback(boolean success, T responseObject, FacadeError ex){
        // Subclasses that override only the two-argument method still receive three-argument
        // calls (failed logins among them) through this forward, without the error.
        requestCallback(success,responseObject);
    }
}
