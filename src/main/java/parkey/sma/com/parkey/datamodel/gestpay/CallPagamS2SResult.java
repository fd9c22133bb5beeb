/*
 * Top-level wrapper whose single field holds the nested S2S payment result object.
 */
package parkey.sma.com.parkey.datamodel.gestpay;

public class CallPagamS2SResult {
    public CallPagamS2SResultObj callPagamS2SResult;
}
