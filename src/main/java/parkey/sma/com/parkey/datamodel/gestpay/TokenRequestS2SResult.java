/*
 * Outermost wrapper for a token request reply; toString nests the wrapped result's own string
 * form, giving two levels of braces.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

public class TokenRequestS2SResult {

    public CallRequestTokenS2SResult CallRequestTokenS2SResult;

    @Override
    public String toString() {
        return "TokenRequestS2SResult{" +
                "CallRequestTokenS2SResult=" + CallRequestTokenS2SResult +
                '}';
    }
}
