/*
 * Declares credit card and coupon operations: adding, listing, deleting and defaulting cards,
 * fetching coupons for a card serial number, saving contract bundles, purchases and fare
 * calculation.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import co.evmetec.sdk.network.v1.models.Coupon;

import java.math.BigDecimal;
import java.util.ArrayList;

public interface RavkavRepository {
    LiveData<StatusInfo> addCreditCard(CardDetails cardDetails);


    /**
     * Answers directly with a BigDecimal rather than through LiveData.
     */
    BigDecimal calculateFare(int ContractZone, long duration);

    void saveContractBundle(ContractBundle bundle);

    LiveData<ArrayList<Coupon>> fetchCoupons(long cardSn);

    LiveData<Boolean> deleteCard(@NonNull String institution);

    LiveData<Boolean> setDefaultCard(@NonNull String institution);

    LiveData<ResultData> postCardPurchase(CardExpiry expiryDetails);

    LiveData<ResultData> purchaseContract(ContractSummary summary);

    LiveData<ContractList> getCreditCards();
}
