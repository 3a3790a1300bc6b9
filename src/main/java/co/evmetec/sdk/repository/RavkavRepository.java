package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import co.evmetec.sdk.network.v1.models.Coupon;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Card-charging and coupon operations. Results come back as LiveData, so callers observe them
 * rather than read a value directly.
 */
public interface RavkavRepository {
    LiveData<StatusInfo> observeAccount(CardDetails cardDetails);


    BigDecimal calculateFare(int ContractZone, long duration);

    void saveContractBundle(ContractBundle bundle);

    LiveData<ArrayList<Coupon>> getCoupons(long cardSn);

    LiveData<Boolean> checkCode(@NonNull String institution);

    LiveData<Boolean> validateCode(@NonNull String institution);

    LiveData<ResultData> buyRavkavWithCreditCard(CardExpiry expiryDetails);

    LiveData<ResultData> buyRavkavWithCash(ContractSummary summary);

    LiveData<ContractList> getPendingCharge();
}
