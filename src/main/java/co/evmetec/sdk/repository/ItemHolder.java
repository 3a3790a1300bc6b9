/*
 * Generic mutable box holding one value of type T, null until assigned.
 */
package co.evmetec.sdk.repository;


public class ItemHolder<T> {
    public T item;
}
