package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * A CardType as the server sends it: its id and name.
 */
public class CardType implements Serializable {
    private String id;
    private String name;

    @Override
    public String toString() {
        return name;
    }
}
