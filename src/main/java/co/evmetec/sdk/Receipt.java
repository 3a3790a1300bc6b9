/*
 * Holds the text of a sale receipt: field titles and labels loaded from string resources, plus the
 * sale's values as strings. ReceiptBuilder collects the values through chained setters. build
 * creates a Receipt with the builder's Context, whose constructor loads the titles, then copies
 * every collected value across and picks the title and total label by the cancelled flag.
 * createSample shows a filled-in receipt with fixed example values and the current date.
 */
package co.evmetec.sdk;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class Receipt {
    public Integer getPaymentCount() {
        return paymentCount;
    }

    /**
     * Boxed, so it stays null when the builder's setPaymentCount is never called.
     */
    private Integer paymentCount;
    public String getTitle() {
        return title;
    }

    /**
     * The constructor first sets this to the regular title, and build then replaces it according
     * to the cancelled flag.
     */
    private String title;

    public String getEndDateTitle() {
        return endDateTitle;
    }

    public String getStartDateTitle() {
        return startDateTitle;
    }

    /**
     * Holds a resource string that build picks by the cancelled flag. It stays null for a receipt
     * made directly with the constructor.
     */
    private String total;
    public String getTotal() {
        return total;
    }

    /**
     * Every setter returns the builder so calls can be chained. build can be called more than
     * once, and each call makes a new Receipt from the values set so far.
     */
    public static class ReceiptBuilder {
        private String operator;

        public ReceiptBuilder setPaymentCount(int paymentCount) {
            this.paymentCount = paymentCount;
            return this;
        }

        /**
         * An Integer rather than an int, so a count that was never set reaches the receipt as null
         * instead of zero.
         */
        private Integer paymentCount;

        public ReceiptBuilder setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        private String cardNumber;
        private boolean cancelled;

        public ReceiptBuilder setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

        public ReceiptBuilder setItems(String[] items) {
            // Only the array reference is stored, so every receipt built from this builder shares
            // the same array with the caller.
            this.items = items;
            return this;
        }

        private String[] items;

        public Receipt build() {
            // The Receipt constructor loads its titles from this context, so context must not be
            // null.
            Receipt receipt = new Receipt(context);
            receipt.posName = posName;
            // Each value is copied as it is. Strings that were never set arrive as null, and
            // booleans that were never set arrive as false.
            receipt.date = date;
            receipt.creditCard = creditCard;
            receipt.ravKavNumber = ravKavNumber;
            receipt.contractName = contractName;
            receipt.profile = profile;
            receipt.price = price;
            receipt.creditCharge = creditCharge;
            receipt.cashCharge = cashCharge;
            receipt.couponCharge = couponCharge;
            receipt.creditCardNumber = creditCardNumber;
            receipt.tag = tag;
            receipt.contactName = contactName;
            receipt.items = items;
            receipt.paid = paid;
            receipt.cardNumber = cardNumber;
            receipt.cancelled = cancelled;
            // A cancelled receipt takes the cancel title and the cancel total label; otherwise the
            // regular pair is used.
            if (cancelled) {
                receipt.title = context.getString(R.string.rk_pos_receipt_cancel_title);
                receipt.total = context.getString(R.string.rk_pos_receipt_cancel_title_price);
            } else {
                receipt.title = context.getString(R.string.rk_pos_receipt_title);
                receipt.total = context.getString(R.string.rk_pos_receipt_title_price);
            }
            receipt.paymentCount = paymentCount;
            receipt.operator = operator;
            return receipt;
        }

        public ReceiptBuilder setCreditCard(String creditCard) {
            this.creditCard = creditCard;
            return this;
        }

        public ReceiptBuilder setPaid(boolean paid) {
            this.paid = paid;
            return this;
        }

        public ReceiptBuilder setContractName(String contractName) {
            this.contractName = contractName;
            return this;
        }

        public ReceiptBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ReceiptBuilder setContactName(String contactName) {
            this.contactName = contactName;
            return this;
        }

        public ReceiptBuilder setDate(String date) {
            this.date = date;
            return this;
        }

        public ReceiptBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public ReceiptBuilder setCashCharge(String cashCharge) {
            this.cashCharge = cashCharge;
            return this;
        }

        public ReceiptBuilder setCouponCharge(String couponCharge) {
            this.couponCharge = couponCharge;
            return this;
        }

        public ReceiptBuilder setCreditCharge(String creditCharge) {
            this.creditCharge = creditCharge;
            return this;
        }

        public ReceiptBuilder setCreditCardNumber(String creditCardNumber) {
            this.creditCardNumber = creditCardNumber;
            return this;
        }

        public ReceiptBuilder setOperator(String operator) {
            this.operator = operator;
            return this;
        }

        public ReceiptBuilder setPosName(String posName) {
            this.posName = posName;
            return this;
        }

        public ReceiptBuilder setProfile(String profile) {
            this.profile = profile;
            return this;
        }

        private String profile;

        public ReceiptBuilder setRavKavNumber(String ravKavNumber) {
            this.ravKavNumber = ravKavNumber;
            return this;
        }

        private String posName;
        private String date;
        private String creditCard;
        private String ravKavNumber;
        private String contractName;
        private String price;
        private String cashCharge;
        private String couponCharge;
        private String creditCharge;
        private String creditCardNumber;
        private String tag;
        private String contactName;
        private boolean paid;

        /**
         * The context is kept for build, which passes it to the Receipt and reads the title
         * strings from it.
         */
        public ReceiptBuilder(Context context) {
            this.context = context;
        }

        private Context context;
    }

    public String getCashChargeLabel() {
        return cashChargeLabel;
    }

    /**
     * This label and the other two charge labels are not final, but only the constructor assigns
     * them.
     */
    private String cashChargeLabel;

    public String getCouponChargeLabel() {
        return couponChargeLabel;
    }

    private String couponChargeLabel;

    public String getCreditChargeLabel() {
        return creditChargeLabel;
    }

    private String creditChargeLabel;

    public String getWebsite() {
        // Returns a constant that does not depend on any receipt data.
        return "www.receipt-site.example";
    }

    public String getProfileTitle() {
        return profileTitle;
    }

    /**
     * Each of these is filled once in the constructor from string resources and never changes
     * afterwards.
     */
    private final String ravKavTitle;
    private final String creditTitle;
    private final String dateTitle;
    private final String startDateTitle;
    private final String endDateTitle;
    private final String profileTitle;
    private final String cashTitle;
    private final String paymentsTitle;
    private final String operatorTitle;

    public String getRavKavTitle() {
        return ravKavTitle;
    }

    public String getCreditTitle() {
        return creditTitle;
    }

    public String getDateTitle() {
        return dateTitle;
    }

    public String getCashTitle() {
        return cashTitle;
    }

    public String getOperatorTitle() {
        return operatorTitle;
    }

    public String getPaymentsTitle() {
        return paymentsTitle;
    }

    /**
     * The sale values are public, so they can be set directly as well as through the builder.
     */
    public String posName;

    public String date;

    public String creditCard;

    public String ravKavNumber;

    public String contractName;

    public String profile;

    public String price;

    public String creditCharge;

    public String cashCharge;

    public String couponCharge;

    public String creditCardNumber;

    public String tag;

    public String contactName;

    public String[] items;

    private boolean paid;

    private boolean cancelled;

    private final String posNameTitle;

    public String operator;

    /**
     * paid and cancelled can be set only through the builder. paid can be read here; cancelled
     * shows only through the title and total it selects.
     */
    public boolean isPaid() {
        return paid;
    }

    public String cardNumber;

    public String getPosNameTitle() {
        return posNameTitle;
    }

    /**
     * Loads each title and label in the context's current language. A receipt made directly with
     * this constructor has these texts, but its sale values are null and it keeps the regular
     * title.
     */
    public Receipt(Context context) {
        posNameTitle = context.getString(R.string.rk_pos_receipt_title_posname);
        ravKavTitle = context.getString(R.string.rk_pos_receipt_title_ravkav_number);
        creditTitle = context.getString(R.string.rk_pos_receipt_title_credit_card);
        dateTitle = context.getString(R.string.rk_pos_receipt_title_date);

        startDateTitle = context.getString(R.string.pos_receipt_title_start_date);
        endDateTitle = context.getString(R.string.pos_receipt_title_end_date);
        profileTitle = context.getString(R.string.pos_receipt_title_profile);

        cashTitle = context.getString(R.string.rk_pos_receipt_cash);
        cashChargeLabel = context.getString(R.string.rk_pos_receipt_charge_cash);
        creditChargeLabel = context.getString(R.string.rk_pos_receipt_charge_credit);
        couponChargeLabel = context.getString(R.string.rk_pos_receipt_charge_coupon);
        paymentsTitle = context.getString(R.string.rk_pos_receipt_number_of_payments);
        operatorTitle = context.getString(R.string.rk_pos_receipt_operator_name);
        title = context.getString(R.string.rk_pos_receipt_title);  // initial value until the builder sets it
    }

    /**
     * Fills a receipt with fixed example values. The date is the current time formatted in the
     * short localized style.
     */
    public static Receipt createSample(Context context) {
        return new ReceiptBuilder(context).setPosName(context.getString(R.string.rk_pos_receipt_posname))
                .setDate(ZonedDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)))
                .setCreditCard("John Doe")
                .setRavKavNumber("2031305085")
                .setContractName(context.getString(R.string.rk_pos_receipt_contract_type))
                .setProfile(context.getString(R.string.rk_pos_receipt_profile_name))
                .setPrice(formatShekels(5900))
                .setCreditCardNumber("....-4346")
                .setTag(context.getString(R.string.rk_pos_receipt_contract_type))
                .build();
    }

    /**
     * sum is in hundredths, so 5900 becomes 59. It is shown in the currency of the Hebrew-Israel
     * locale, while the device's default locale decides the symbol and the separators.
     */
    private static String formatShekels(long sum) {
        Currency currency = Currency.getInstance(new Locale("iw", "IL"));
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        return format.format(sum / 100f);
    }

}
