/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package prinovan.util;

public interface TransferProcessFactory {

}
