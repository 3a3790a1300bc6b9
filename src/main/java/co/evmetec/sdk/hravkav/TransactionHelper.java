/*
 * Opens card write transactions through RavKavWriter, retrying a bounded number of times and
 * throwing TransactionException when no attempt succeeds. retryOpenTransaction takes its attempt
 * limit from the status argument. openTransactionFor takes it from cardInfo.getStatus() and picks
 * one of three open calls from the card's state on every attempt. Each call builds its own
 * RavKavWriter.
 */
package co.evmetec.sdk.hravkav;

import android.support.annotation.NonNull;
import android.util.Log;

import co.evmetec.sdk.RavKavLoader;

import com.zenvovel.calypso.RavKavWriter;

public class TransactionHelper {


    public static class TransactionException extends Exception {
        public TransactionException() {
        }

        public TransactionException(String message) {
            super(message);
        }
    }

    /**
     * Attempts are counted from 1 up to status, stopping at the first success. Status 3 allows at
     * most three openTransaction calls, and a status of zero or less makes none and always throws.
     */
    public static void retryOpenTransaction(final int AppTransactionType,
                                            @NonNull String applicationSerialNumber,
                                            @NonNull String applicationSoftwareCapability,
                                            final int status) throws TransactionException {
        boolean success = false;
        int count = 1;

        RavKavWriter mRavKavWriter = new RavKavWriter();
        while (!success && count <= status) {
            success = mRavKavWriter.openTransaction(
                    applicationSerialNumber,
                    applicationSoftwareCapability,
                    AppTransactionType);
            count += 1;
        }

        if (!success) {
            throw new TransactionException("OpenTransactionException");
        }
    }

    public static void openTransactionFor(CardInfo cardInfo) throws TransactionException {
        // When receipts are enabled in RavKavLoader, the method returns without opening anything
        // or throwing.
        if (RavKavLoader.getInstance().isReceiptEnabled())
            return;

        boolean success = false;
        int count = 1;

        RavKavWriter mRavKavWriter = new RavKavWriter();
        while(!success && count <= cardInfo.getStatus()) {

            // isValid is tested before isExpired, so a card reporting both uses the
            // personalization call. The exception thrown after the loop carries no message.
            if (cardInfo.isValid()) {
                Log.d("OpenTransaction", "write to card with student extention");
                success = mRavKavWriter.openTransactionPersonalization(
                        cardInfo.getReference(),
                        cardInfo.getCardNumber());
            } else if (cardInfo.isExpired()) {
                success = mRavKavWriter.openTransactionContractCancellation(
                        cardInfo.getReference(),
                        cardInfo.getCardNumber());
            }
            else {
                //Write to card
                Log.d("OpenTransaction", "write to card");
                success = mRavKavWriter.openTransaction(
                        cardInfo.getReference(),
                        cardInfo.getCardNumber());
            }
            count += 1;
        }

        if (!success)
            throw new TransactionException();
    }
}
