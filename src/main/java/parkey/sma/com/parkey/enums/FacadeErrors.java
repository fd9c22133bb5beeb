/*
 * Enumerates four facade error kinds; none carries extra data, so callers compare constants by
 * identity.
 */
package parkey.sma.com.parkey.enums;

public enum FacadeErrors {
    GenericError,
    LoginPasswordFailedError,
    UsernameVarNotSetted,
    PasswordVarNotSetted;
}
