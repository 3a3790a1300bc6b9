/*
 * Pairs a long stamp with a list of coupons; the constructor stores the given list reference
 * without copying it.
 */
package co.evmetec.sdk.repository;

import co.evmetec.sdk.network.v1.models.Coupon;

import java.util.ArrayList;

public class ContractBundle {
    public long stamp;
    public ArrayList<Coupon> entries;

    public ContractBundle(long stamp, ArrayList<Coupon> entries) {
        this.stamp = stamp;
        this.entries = entries;
    }
}
