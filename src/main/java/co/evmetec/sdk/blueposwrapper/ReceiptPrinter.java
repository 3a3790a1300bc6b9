/*
 * Turns receipts and label-value pairs into bitmaps through ReceiptRenderer and sends them to an
 * AidlPrinter. Multi-step prints are chained: each later step starts inside the onPrintFinish of
 * the step before it, so the barcode is requested only after the text bitmap is done, and its
 * caption only after the barcode is done. A null printer makes every public method return without
 * rendering. Only the first step logs its errors; the nested onError callbacks are empty, and a
 * RemoteException is only printed.
 */
package co.evmetec.sdk.blueposwrapper;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import co.evmetec.sdk.Receipt;

import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;

import java.util.List;

public class ReceiptPrinter {

    /**
     * May be null, in which case every public method returns early.
     */
    private AidlPrinter printer;

    ReceiptPrinter(AidlPrinter printer) {
        this.printer = printer;
    }

    /**
     * The order of additions is the print order. Each field prints only when non-null, except the
     * rav-kav pair. Title and website are centred, and the other lines align by their first letter.
     */
    private Bitmap renderReceipt(Receipt receipt) {
        ReceiptRenderer renderer = new ReceiptRenderer();

        if (receipt.getTitle() != null) {
            renderer.addLine(new ReceiptRenderer.Line(
                receipt.getTitle()
                    ,
                    Paint.Align.CENTER
                ));
        }

        if (receipt.posName != null) {
            renderer.addPair(receipt.getPosNameTitle(), receipt.posName);
        }

        if (receipt.date != null) {
            renderer.addPair(receipt.getDateTitle(), receipt.date);
        }

        if (receipt.operator != null) {
            renderer.addPair(receipt.getOperatorTitle(), receipt.operator);
        }

        if (receipt.creditCardNumber != null) {
            renderer.addPair(receipt.getCreditTitle(), receipt.creditCardNumber);
        }

        if (receipt.creditCard != null) {
            renderer.addText(receipt.creditCard);
        }

        if (receipt.contactName != null) {
            renderer.addText(receipt.contactName);
        }

        // The cash title is added as a plain text line, with no value beside it.
        if (receipt.isPaid()) {
            renderer.addText(receipt.getCashTitle());
        }

        // Always added. A null rav-kav number is concatenated as the text "null".
        renderer.addPair(receipt.getRavKavTitle(), receipt.ravKavNumber);

        if (receipt.tag != null) {
            renderer.addText(receipt.tag);
        }

        // The first item prints as the start date and the second as the end date; the end date is
        // skipped when it is missing or null.
        String items[] = receipt.items;
        if (items != null && items[0] != null) {
            renderer.addPair(receipt.getStartDateTitle(), items[0]);

            if ((items.length > 1) && (items[1] != null)) {
                renderer.addPair(receipt.getEndDateTitle(), items[1]);
            }
        }

        if (receipt.contractName != null) {
            renderer.addText(receipt.contractName);
        }

        if (receipt.profile != null) {
            renderer.addPair(receipt.getProfileTitle(), receipt.profile);
        }

        if (receipt.price != null) {
            renderer.addPair(receipt.getTotal(), receipt.price);
        }

        if (receipt.couponCharge != null) {
            renderer.addPair(receipt.getCouponChargeLabel(), receipt.couponCharge);
        }

        if (receipt.cashCharge != null) {
            renderer.addPair(receipt.getCashChargeLabel(), receipt.cashCharge);
        }

        if (receipt.getPaymentCount() != null) {
            // The payment count is converted to text with String.valueOf before it is paired with
            // its title.
            renderer.addPair(receipt.getPaymentsTitle(), String.valueOf(receipt.getPaymentCount()));
        }

        if (receipt.creditCharge != null) {
            renderer.addPair(receipt.getCreditChargeLabel(), receipt.creditCharge);
        }

        if (receipt.getWebsite() != null) {
            renderer.addLine(new ReceiptRenderer.Line(receipt.getWebsite(),
                    Paint.Align.CENTER
            ));
        }

        return renderer.render();
    }

    /**
     * Prints a fixed text line, then a fixed barcode, then a centred caption, each step started
     * from the previous step's finish callback.
     */
    public void printTest() {
        if (printer == null) return;
        ReceiptRenderer renderer = new ReceiptRenderer();
        renderer.addText("Printer is working properly");

        Bitmap bitmap = renderer.render();

        try {
            // The width and height come from the rendered bitmap, so the printout is 400 px wide
            // and as tall as its wrapped lines.
            printer.printBmp(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int i) {
                    Log.i("BluePOSWrapper", "printTest:onError:num:" + i);
                }

                @Override
                public void onPrintFinish() {
                    // The printer is checked again here because this runs later, when the first
                    // bitmap finishes.
                    if (printer == null) return;
                    try {
                        printer.printBarCode(-1, 162, 18, 67, "5012345678900", new AidlPrinterListener.Stub() {
                            @Override
                            public void onError(int i) {
                            }

                            @Override
                            public void onPrintFinish() throws RemoteException {
                                // The caption uses its own renderer, so it gets its own top margin
                                // and trailing delimiter line.
                                ReceiptRenderer renderer = new ReceiptRenderer();
                                renderer.addLine(new ReceiptRenderer.Line(
                                        "5 012345678900", Paint.Align.CENTER));
                                final Bitmap bitmap = renderer.render();
                                printer.printBmp(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {
                                    @Override
                                    public void onError(int i) {
                                    }

                                    @Override
                                    public void onPrintFinish() {
                                    }
                                });
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the rendered receipt; only when the receipt's cardNumber is non-null does it then
     * print that number as a barcode and as a centred caption.
     */
    public void printReceipt(final Receipt receipt) {
        if (printer == null) return;

        Bitmap bitmap = renderReceipt(receipt);
        try {
            printer.printBmp(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int i) {
                    // Uses the same message text as printTest, so the log alone does not show
                    // which print failed.
                    Log.i("BluePOSWrapper", "printTest:onError:num:" + i);
                }

                @Override
                public void onPrintFinish() {
                    // The card number is read when the receipt bitmap finishes printing, not when
                    // printReceipt is called.
                    String cardNumber = receipt.cardNumber;
                    if (cardNumber != null && printer != null) {
                        try {
                            printer.printBarCode(-1, 162, 18, 67, cardNumber, new AidlPrinterListener.Stub() {
                                @Override
                                public void onError(int i) {
                                }

                                @Override
                                public void onPrintFinish() throws RemoteException {
                                    ReceiptRenderer renderer = new ReceiptRenderer();
                                    renderer.addLine(new ReceiptRenderer.Line(
                                            cardNumber, Paint.Align.CENTER));
                                    final Bitmap bitmap = renderer.render();
                                    printer.printBmp(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {
                                        @Override
                                        public void onError(int i) {
                                        }

                                        @Override
                                        public void onPrintFinish() {
                                        }
                                    });
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pair becomes one line of the form "first second", and a null element appears as "null".
     * An empty list still prints a bitmap with only margins and the delimiter line.
     */
    public void printPairs(List<Pair<String, String>> pairs) {
        if (printer == null) return;
        ReceiptRenderer renderer = new ReceiptRenderer();

        for (Pair<String, String> it : pairs) {
            renderer.addPair(it.first, it.second);
        }

        Bitmap bitmap = renderer.render();

        try {
            printer.printBmp(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int i) {
                    Log.i("BluePOSWrapper", "printTest:onError:num:" + i);
                }

                @Override
                public void onPrintFinish() {
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
