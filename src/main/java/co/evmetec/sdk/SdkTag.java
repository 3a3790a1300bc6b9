/*
 * Empty interface: implementing it gives a class this type but no methods.
 */
package co.evmetec.sdk;

public interface SdkTag {
}
