/*
 * Static helpers that turn network responses and stored entities into app objects. The
 * isSuccessful overloads and hasError read a response's status errorCode behind null checks, so
 * they return false instead of throwing. The operator converters copy agency fields one to one,
 * and toReceipt fills a receipt builder from a stored sync state, choosing the payment details by
 * its tag.
 */
package co.evmetec.sdk.repository;

import android.content.Context;
import android.support.annotation.NonNull;

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.database.entities.Operator;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.responses.StatusEnvelope;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class Converter {

    /**
     * Success means errorCode is exactly 0. A null response or null status counts as failure
     * rather than throwing.
     */
    public static boolean isSuccessful(StatusEnvelope response) {
        return response != null && response.status != null && response.status.errorCode == 0;
    }

    /**
     * Same rule as the StatusEnvelope overload: a null response, a null status or any non-zero
     * code gives false.
     */
    public static boolean isSuccessful(ApiResponse response) {
        return response != null && response.status != null && response.status.errorCode == 0;
    }

    /**
     * An errorCode of 1 is the server's "not authorised".
     */
    public static boolean hasError(ApiResponse response) {
        // A null response or null status also returns false, so false does not imply success.
        return response != null && response.status != null && response.status.errorCode == 1;
    }

    /**
     * Copies id and name directly and takes flags from the agency's getColor() rather than from a
     * field.
     */
    public static Operator toOperator(@NonNull Agency data) {
        Operator result = new Operator();
        result.id = data.agencyId;
        result.name = data.agencyName;
        result.flags = data.getColor();
        return result;
    }

    /**
     * Converts in input order, one operator per agency; an empty list yields an empty list.
     */
    public static List<Operator> toOperators(@NonNull ArrayList<Agency> operators) {
        List<Operator> result = new ArrayList<>();
        for (Agency item : operators) {
            result.add(toOperator(item));
        }
        return result;
    }

    public static Receipt toReceipt(Context context, SyncState item, String tag) {
        // Fills every common field before the switch: the tag argument becomes the POS name, label
        // the tag, source the contract name, version its decimal text, ratio an ILS currency
        // string, and validUntil a short localized date.
        Receipt.ReceiptBuilder builder = new Receipt.ReceiptBuilder(context)
                    .setPosName(tag)
                    .setTag(item.label)
                    .setContractName(item.source)
                    .setRavKavNumber(String.valueOf(item.version))
                    .setPrice(CurrencyFormatter.formatCurrency(new BigDecimal(item.ratio), "ILS"))
                    .setDate(item.validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        // A CASH tag marks the receipt paid, and POS_CREDIT adds the hash as the card number; any
        // other tag leaves both unset. A switch on a String throws NullPointerException when
        // item.tag is null.
        switch (item.tag) {
            case "CASH": {
                builder.setPaid(true);
                break;
            }
            case "POS_CREDIT": {
                builder.setCreditCardNumber(item.hash);
                break;
            }
        }
        return builder.build();
    }
}
