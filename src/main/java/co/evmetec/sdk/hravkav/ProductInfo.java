/*
 * Exposes a product's integer id and its name.
 */
package co.evmetec.sdk.hravkav;

public interface ProductInfo {

    int getId();

    String getName();

    }
