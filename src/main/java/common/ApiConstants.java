package common;

/**
 * Names of the server's services requests are addressed to.
 */
public class ApiConstants {

    /** The push-channel service. */
    public static final String PEX_SERVICE = "pex";
}
