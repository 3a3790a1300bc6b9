package co.evmetec.sdk.repository;

/**
 * The top-up token of the last purchase, kept by the repository until the card is written. type is
 * the open-transaction kind of the purchase, paymentMethod 1 cash, 2 credit card, 13 coupon.
 */
public class TransactionRecord {
    public static final int TYPE_STUDENT = 10;
    public static final int TYPE_REGULAR = 5;
    public static final int PERSONALIZED = 13;
    public static final int ANONYMOUS = 5;
    public static final int TYPE_RAVKAV_CHARGE = 5;

    public String token;
    public int type;
    public int contractId;
    public int paymentMethod;

    public TransactionRecord(String token, int type, int contractId) {
        this.token = token;
        this.type = type;
        this.contractId = contractId;
    }

    public TransactionRecord(String token, int type, int contractId, int paymentMethod) {
        this(token, type, contractId);
        this.paymentMethod = paymentMethod;
    }
}
