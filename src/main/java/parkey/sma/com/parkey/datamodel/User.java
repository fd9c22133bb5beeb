/*
 * Serializable holder for one user account: every field has a getter, and only id, username and
 * password have setters, so the other values stay as they were when the object was filled.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

/**
 * The "User" object of the login answer.
 */
public class User implements Serializable {
    private String id;
    private String name;
    private String surname;
    private String username;
    private String password;
    private String email;
    private String phone_number;
    private boolean newsletter;
    private float extra_wallet;
    private boolean active;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSurName() {
        return surname;
    }

    public String getUserName() {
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

    public String getEmail() {
        return email;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public float getExtra_wallet() {
        return extra_wallet;
    }

    public boolean getActive() {
        return active;
    }

    @Override
    public String toString() {
        // Only id, username and active go into the text; the password, email, phone number and the
        // other fields never appear in logs built from toString.
        return "User{id='" + id + "', username='" + username + "', active=" + active + '}';
    }
}
