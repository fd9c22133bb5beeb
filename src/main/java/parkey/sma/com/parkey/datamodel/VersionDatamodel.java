/*
 * Holds a response code and message plus two int upgrade flags that read as 0 when unset. It does
 * not extend ResponseDatamodel but repeats that class's code and message fields and setter, and
 * its toString reuses the ResponseDatamodel label while adding the two flags.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class VersionDatamodel implements Serializable {
    private String responseCode;
    private String responseMessage;
    private int forceUpgrade;
    private int recommendUpgrade;

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getForceUpgrade() {
        return forceUpgrade;
    }

    public int getRecommendUpgrade() {
        return recommendUpgrade;
    }

    @Override
    public String toString() {
        return "ResponseDatamodel{" +
                "responseCode='" + responseCode + '\'' +
                ", responseMessage='" + responseMessage + '\'' +
                ", forcedUpgrade='" + forceUpgrade + '\'' +
                ", recommendedUpgrade='" + recommendUpgrade + '\'' +
                '}';
    }
}
