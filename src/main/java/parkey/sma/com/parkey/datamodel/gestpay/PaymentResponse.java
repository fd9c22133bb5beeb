/*
 * Read-only model of a decrypted payment result: the outer object holds a DecryptResult, which
 * holds a GestPayCryptDecrypt whose fields give amount, transaction identifiers, result, error,
 * alert, VbV, masked card and token data. No field has a setter or is assigned in a constructor,
 * so values arrive only through reflective population such as Gson's. Callers walk
 * getDecryptResult(), then getGestPayCryptDecrypt(), then a getter.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

import parkey.sma.com.parkey.datamodel.Buyer;

public class PaymentResponse {
    /**
     * The field name doubles as the key a reflective mapper binds by default, so it must keep
     * exactly this spelling.
     */
    private PaymentResponse.DecryptResult DecryptResult;

    public PaymentResponse.DecryptResult getDecryptResult() {
        return this.DecryptResult;
    }

    @Override
    public String toString() {
        // Joins the nested error code and description with no separator, e.g. code 1120 and
        // description Wrong digit print as DecryptResult=1120Wrong digit; both nested levels must
        // be present.
        return "PaymentResponse{" +
                "DecryptResult=" + DecryptResult.getGestPayCryptDecrypt().getErrorCode()+DecryptResult.getGestPayCryptDecrypt().getErrorDescription() +
                '}';
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing PaymentResponse and cannot
     * be created directly without one.
     */
    public class DecryptResult {
        private GestPayCryptDecrypt GestPayCryptDecrypt;

        public GestPayCryptDecrypt getGestPayCryptDecrypt() {
            return this.GestPayCryptDecrypt;
        }

        @Override
        public String toString() {
            return "DecryptResult{" +
                    "GestPayCryptDecrypt=" + GestPayCryptDecrypt +
                    '}';
        }
    }

    /**
     * Flat record of the decrypted values; all are strings except Buyer, so a numeric value such
     * as Amount or ErrorCode must be parsed by the caller, for example ErrorCode through
     * PaymentError.fromString.
     */
    public class GestPayCryptDecrypt {
        private String VbVRisp;
        private String MaskedPAN;
        private String AlertCode;
        private String AlertDescription;
        private String TokenExpiryMonth;
        private String ShopTransactionID;
        private String VbVBuyer;
        private String TransactionResult;
        private String Currency;
        private String VbVFlag;
        private String TDLevel;
        private String TransactionType;
        private Buyer Buyer;
        private String TokenExpiryYear;
        private String ErrorCode;
        private String ErrorDescription;
        private String Amount;
        private String CustomInfo;
        private String Country;
        private String BankTransactionID;
        private String AuthorizationCode;
        private String TransactionKey;
        private String TOKEN;

        public String getTransactionType() {
            return TransactionType;
        }

        public String getTransactionResult() {
            return TransactionResult;
        }

        public String getShopTransactionID() {
            return ShopTransactionID;
        }

        public String getBankTransactionID() {
            return BankTransactionID;
        }

        public String getAuthorizationCode() {
            return AuthorizationCode;
        }

        public String getCurrency() {
            return Currency;
        }

        public String getAmount() {
            return Amount;
        }

        public String getCountry() {
            return Country;
        }

        public String getCustomInfo() {
            return CustomInfo;
        }

        public Buyer getBuyer() {
            return Buyer;
        }

        public String getTDLevel() {
            return TDLevel;
        }

        public String getErrorCode() {
            return ErrorCode;
        }

        public String getErrorDescription() {
            return ErrorDescription;
        }

        public String getAlertCode() {
            return AlertCode;
        }

        public String getAlertDescription() {
            return AlertDescription;
        }

        public String getVbVRisp() {
            return VbVRisp;
        }

        public String getVbVBuyer() {
            return VbVBuyer;
        }

        public String getVbVFlag() {
            return VbVFlag;
        }

        public String getTransactionKey() {
            return TransactionKey;
        }

        public String getMaskedPAN() {
            return MaskedPAN;
        }

        public String getTOKEN() {
            return TOKEN;
        }

        public String getTokenExpiryMonth() {
            return TokenExpiryMonth;
        }

        public String getTokenExpiryYear() {
            return TokenExpiryYear;
        }
    }
}
