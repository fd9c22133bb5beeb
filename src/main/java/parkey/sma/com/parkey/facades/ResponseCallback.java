package parkey.sma.com.parkey.facades;

import parkey.sma.com.parkey.errors.FacadeError;

/**
 * Base implementation of IResponseCallback for giving notifications about
 * the REST results from the Facade layer
 */
public abstract class ResponseCallback<T> implements IResponseCallback<T> {

    // Set while one form forwards to the other, so a subclass that calls super from its override
    // does not bounce between the two forms.
    private boolean forwarding;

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
        if (forwarding) return;
        forwarding = true;
        try { requestCallback(success,responseObject,null); } finally { forwarding = false; }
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
        if (forwarding) return;
        forwarding = true;
        try { requestCallback(success,responseObject); } finally { forwarding = false; }
    }
}
