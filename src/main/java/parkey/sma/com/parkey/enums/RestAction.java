package parkey.sma.com.parkey.enums;

/**
 * Type of the Rest Call
 */
public enum RestAction {
    CREATE,
    RETRIEVE,
    UPDATE,
    DELETE
}
