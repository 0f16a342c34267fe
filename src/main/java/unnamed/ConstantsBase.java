package unnamed;

/**
 * Base of the application constants.
 */
public class ConstantsBase {
}
