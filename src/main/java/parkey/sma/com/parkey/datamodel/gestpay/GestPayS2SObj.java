/*
 * Plain data holder for a S2S payment outcome: amount, transaction identifiers, result, alert and
 * error codes, all kept as strings, plus nested VbV and Buyer objects. Because the class is
 * Serializable, any non-null VbV and Buyer values must be serializable too, or Java serialization
 * of this object fails.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

import java.io.Serializable;

import parkey.sma.com.parkey.datamodel.Buyer;
import parkey.sma.com.parkey.datamodel.VbV;

public class GestPayS2SObj implements Serializable {
    public String Amount;
    public String ShopTransactionID;
    public String BankTransactionID;
    public String AuthorizationCode;
    public String Currency;
    public String Country;
    public String TransactionType;
    public String AlertCode;
    public String TransactionResult;
    public String ErrorCode;
    public String ErrorDescription;
    public String CustomInfo;
    public VbV vBv;
    public Buyer buyer;
    public String TDLevel;
    public String TransactionKey;
}
