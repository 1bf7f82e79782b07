package welrenex;

/**
 * Checked exception that WebUtil throws when a server answers HTTP 401.
 */
public class UnauthorizedException extends Exception {

}
