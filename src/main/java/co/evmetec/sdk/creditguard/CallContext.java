/*
 * Declares no methods; the CreditGuardService constructor takes an instance as its first
 * parameter.
 */
package co.evmetec.sdk.creditguard;

public interface CallContext {


}
