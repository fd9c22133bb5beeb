/*
 * Wraps one GestPayS2SObj under a field named exactly GestPayS2S.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

public class CallPagamS2SResultObj {

    public GestPayS2SObj GestPayS2S;
}
