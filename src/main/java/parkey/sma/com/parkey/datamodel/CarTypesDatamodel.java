/*
 * Response wrapper that adds a list of car types to the status code it inherits from
 * ResponseDatamodel. toString prints both, showing the list as List.toString renders it, or "null"
 * if the list is unset.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.List;

public class CarTypesDatamodel extends ResponseDatamodel implements Serializable {
    private List<CarType> CarTypes;

    public CarTypesDatamodel() {

    }

    @Override
    public String toString(){
        return "CarTypes{"+
                "CarType=" + CarTypes +
                ", Status='" + getResponseCode() + '\'' +
                '}';

    }

    public List<CarType> getCarTypes() {
        return CarTypes;
    }
}
