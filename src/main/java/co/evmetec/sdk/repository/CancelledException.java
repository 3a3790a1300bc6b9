/*
 * Checked exception with no message or cause, signalling only by its type.
 */
package co.evmetec.sdk.repository;

public class CancelledException extends Exception {}
