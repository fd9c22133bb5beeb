package parkey.sma.com.parkey.datamodel;

/**
 * Answer of the blacklist check: whether this app's user is barred.
 */
public class BlacklistResponseDatamodel extends ResponseDatamodel {
    private boolean blacklisted;

    public boolean isBlacklisted() {
        return blacklisted;
    }
}
