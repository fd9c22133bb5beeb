/*
 * Common result fields for the types that extend it, such as ReservationDatamodel and
 * UserDatamodel: a response code, message and error code as strings, plus two float amounts that
 * read as 0 when unset. Only the response code has a setter, and toString prints the three strings
 * but neither amount.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class ResponseDatamodel implements Serializable {
    private String responseCode;
    private String responseMessage;
    private String responseErrorCode;
    private float new_wallet_value;
    private float new_amount;

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseErrorCode() {
        return responseErrorCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public float getNew_amount() {
        return new_amount;
    }

    public float getNew_wallet_value() {
        return new_wallet_value;
    }

    @Override
    public String toString() {
        return "ResponseDatamodel{" +
                "responseCode='" + responseCode + '\'' +
                ", responseMessage='" + responseMessage + '\'' +
                ", responseErrorCode='" + responseErrorCode + '\'' +
                '}';
    }
}
