package parkey.sma.com.parkey.errors;

import parkey.sma.com.parkey.enums.FacadeErrors;

/**
 * Error handed to a ResponseCallback when a facade call fails before or at the server.
 */
public class FacadeError {
    private final FacadeErrors error;
    private final String errorMessage;

    public FacadeError(FacadeErrors error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacadeError{" + error + ", '" + errorMessage + "'}";
    }
}
