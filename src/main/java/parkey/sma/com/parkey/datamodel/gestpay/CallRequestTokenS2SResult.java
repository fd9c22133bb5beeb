/*
 * Wraps one token result under field GestPayS2S; toString embeds that object's string form, or
 * null when the field is unset.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

public class CallRequestTokenS2SResult {

    public GestPayS2SToken GestPayS2S;

    @Override
    public String toString() {
        return "CallRequestTokenS2SResult{" +
                "GestPayS2S=" + GestPayS2S +
                '}';
    }
}
