package prinovan.util;

/**
 * A byte source for binary uploads. It declares no members and serves only as a type.
 */
public interface ReadHandler {

}
