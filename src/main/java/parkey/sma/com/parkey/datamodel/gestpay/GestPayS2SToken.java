/*
 * Plain data holder for the result of a token request: card checks with their descriptions, issuer
 * and product data, the token and its expiry month and year, and transaction result and error
 * fields, all as strings. If Gson fills it with its default naming, each public field binds to the
 * key of exactly the same spelling and case, so renaming a field changes which key fills it.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

public class GestPayS2SToken {
    public String AuthorizationErrorCode;
    public String CardBIN;
    public String CardCountryCode;
    public String CheckCVV;
    public String CheckCVVDescription;
    public String CheckDate;
    public String CheckDateDescription;
    public String CheckDigit;
    public String CheckDigitDescription;
    public String Commercial;
    public String CompanyDescription;
    public String EnrolledCode;
    public String EnrolledDescription;
    public String IssuerCountry;
    public String IssuerCountryCode;
    public String Prepaid;
    public String ProductDescription;
    public String ProductType;
    public String Token;
    public String TokenExpiryMonth;
    public String TokenExpiryYear;
    public String TransactionErrorCode;
    public String TransactionErrorDescription;
    public String TransactionResult;
    public String TransactionType;
}
