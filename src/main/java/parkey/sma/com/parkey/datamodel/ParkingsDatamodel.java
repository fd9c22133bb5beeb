/*
 * Response wrapper that adds a list of parkings to the inherited status code. setParkings stores
 * the list, and getParkings returns only part of it.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Models a list of parkings
 *
 */
public class ParkingsDatamodel extends ResponseDatamodel implements Serializable {
    private List<ParkingDatamodel> Parkings;

    public ParkingsDatamodel() {
    }

    @Override
    public String toString(){
        return "Parkings{"+
                "Parkings=" + Parkings +
                ", Status='" + getResponseCode() + '\'' +
                '}';
    }

    /**
     * Builds a new list on each call, so changes to it do not reach the stored list. The stored
     * list must be non-null, and each entry must carry a nested Parking; for example, entries
     * whose active flags are true, false and true give two.
     */
    public List<ParkingDatamodel> getParkings() {

        List<ParkingDatamodel> filteredParkingsList = new ArrayList<ParkingDatamodel>();

        // Only active parkings are returned
        for (ParkingDatamodel p : Parkings)
            if (p.getParking().getActive())
                filteredParkingsList.add(p);


        return filteredParkingsList;
    }

    public void setParkings(List<ParkingDatamodel> parkings) {
        this.Parkings = parkings;
    }
}
