/*
 * Maps numeric payment result codes to named constants; fromInt and fromString turn a code
 * received as a number or as text into the matching constant.
 */
package parkey.sma.com.parkey.enums;

public enum PaymentError {

    /**
     * Each constant's number is the code matched on lookup; codes must stay unique because the
     * scan returns the first match.
     */
    SuccessTransaction(0, "Transaction correctly processed"),
    PaymentPageLoaded(10, "Payment page correctly loaded"),
    ErrorLengthCreditCard(1119,"Credit card number with wrong length"),
    ErrorCheckDigit(1120, "Credit card with wrong check-digit"),
    ErrorMonth(1124, "Invalid expiry month\n"),
    ErrorYear(1125,"Invalid expiry year"),
    ErrorExpiryDate(1126,"Expired expiry date"),
    ErrorShopLogin(1130, "Call rejected: missing parameter A"),
    ErrorShopNotRecognized(1131,"Call rejected: Shop not recognised"),
    ErrorShopStatus(1132, "Call rejected: shop without active status"),
    ErrorEncryptedString(1134, "Call rejected: empty parameter B"),
    ErrorCCV2(1149, "Missing or wrong CVV2"),
    ErrorTransKey(1154, "TransKey missing\n"),
    ErrorVerifiedByVisa(8006, "Verified by Visa"),
    ErrorFrameDisabled(8008, "Feature disabled "),
    ErrorBrowserSupport(9991,"Browser not supported\n"),
    ErrorFrameCreation(9992, "Error creating iFrame"),
    ErrorTechnical(9999, "System Error"),
    ErrorRequestToken(104,"Registration Token card number error ");

    int val;
    private PaymentError(int val, String message){
        this.val = val;
    }

    /**
     * Scans in declaration order and returns null for unknown codes: 1125 gives ErrorYear, 42
     * gives null.
     */
    public static PaymentError fromInt(int val){
        PaymentError err = null;
        for(PaymentError e : PaymentError.values()){
            if(e.val == val){
                err = e;
                break;
            }
        }
        return err;
    }

    public static PaymentError fromString(String val){
        // Integer.valueOf throws NumberFormatException for null, empty, padded or non-numeric
        // text, e.g. " 10" fails while "10" gives PaymentPageLoaded.
        int valInt = Integer.valueOf(val);
        return fromInt(valInt);
    }
}
