/*
 * Holds three strings, vBvFlag, vBvBuyer and vBvRisp, each returned by its getter; nothing here
 * sets or interprets them.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class VbV implements Serializable {
    private String vBvFlag;
    private String vBvBuyer;
    private String vBvRisp;

    public String getvBvFlag() {
        return vBvFlag;
    }

    public String getvBvBuyer() {
        return vBvBuyer;
    }

    public String getvBvRisp() {
        return vBvRisp;
    }
}
