/*
 * Serializable type with no fields and only an empty no-argument constructor.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class UserProfile  implements Serializable {

    public UserProfile() {

    }
}
