/*
 * Holds one stored login row as plain mutable fields, each with a getter and setter; no method
 * checks or converts the values.
 */
package parkey.sma.com.parkey.database.datamodels;

/**
 * The row of user_offline: the last user logged in, and whether offline parking is allowed.
 */
public class UserOfflineDataModel {
    private int user_id;
    /**
     * A boxed Boolean, so it can be null when no value was set; unboxing that null to boolean
     * throws NullPointerException.
     */
    private Boolean allowed;
    private String username;
    private String password;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public Boolean getAllowed() {
        return allowed;
    }

    public void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
