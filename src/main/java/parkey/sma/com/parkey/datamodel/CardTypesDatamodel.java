/*
 * Response wrapper that adds a list of card types to the status code it inherits from
 * ResponseDatamodel. toString prints both, showing the list as List.toString renders it, or "null"
 * if the list is unset.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.List;

public class CardTypesDatamodel extends ResponseDatamodel implements Serializable {

    private List<CardType> CardTypes;

    public CardTypesDatamodel() {

    }

    @Override
    public String toString(){
        return "CardTypes{"+
                "CardType=" + CardTypes +
                ", Status='" + getResponseCode() + '\'' +
                '}';

    }

    public List<CardType> getCardTypes() {
        return CardTypes;
    }
}
