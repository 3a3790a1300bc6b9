package co.evmetec.sdk.repository;

import co.evmetec.sdk.hravkav.ContractInfo;

public class ContractPurchase {

    public ContractInfo kind;
    public int zone;
    public boolean valid;
    public boolean active;
    public long timestamp;
    public int stop;
    private long contractId;

    public long getContractId() {
        return contractId;
    }

    public void setContractId(long contractId) {
        this.contractId = contractId;
    }

    /**
     * Decimal text of the id, so 42 gives "42" and an unset id gives "0".
     */
    public String getContractIdText() {
        return String.valueOf(contractId);
    }
}
