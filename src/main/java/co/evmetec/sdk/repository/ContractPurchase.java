/*
 * Carries one contract purchase's inputs to DataRepository.purchase. That method reads them into
 * the buy request, then copies them into the CardExpiry it records for the receipt.
 */
package co.evmetec.sdk.repository;

import co.evmetec.sdk.hravkav.ContractInfo;

public class ContractPurchase {

    public ContractInfo contract;
    public int paymentCount;
    public boolean usesCoupon;
    public boolean monthlyFlexible;
    public long startTime;
    public int couponInstituteCode;
    private long cardNumber;

    public long getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(long cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Decimal text of the id, so 42 gives "42" and an unset id gives "0".
     */
    public String getCardNumberText() {
        return String.valueOf(cardNumber);
    }
}
