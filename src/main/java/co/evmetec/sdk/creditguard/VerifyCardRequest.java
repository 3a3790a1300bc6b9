/*
 * Runs a card verification round trip. The nested Builder copies card and account settings into a
 * new request. verify serializes them into an ashrait XML document, sends that XML as the int_in
 * string of a CreditGuardService transaction, and parses the returned XML into a VerifyResponse.
 * buildRequest must run before sending because requestXml is set only there. Errors while sending
 * or parsing are printed and turned into a VerifyResponse with a generic message, while
 * IOException from building the XML propagates.
 */
package co.evmetec.sdk.creditguard;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class VerifyCardRequest {
    /**
     * Serialized request document; it stays null until buildRequest runs.
     */
    private String requestXml;
    private String apiUser;
    private String apiPassword;
    private String terminalNumber;
    private boolean magnetic;
    private String cardNo;
    private String cvv;
    private String cardExpiration;
    private String endpointUrl;
    private String language;
    private String userName;
    private String dealerNumber;
    /**
     * Random 64-bit id taken from a fresh UUID's low bits and fixed per instance, so one request
     * sends the same requestId on every verify call. It can be negative and is written as signed
     * decimal.
     */
    private long requestId = UUID.randomUUID().getLeastSignificantBits();


    /**
     * Flat scan. Each text node is assigned by the most recent start tag, unless an end tag has
     * followed it, regardless of nesting, so the last matching element wins.
     */
    public VerifyResponse parseResponse(String xml)
            throws IOException, XmlPullParserException {
        Log.w("VerifyCardRequest", "CreditGuard response received");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        int event = parser.getEventType();
        // Empty until the first start tag, so text before any element matches no field.
        String tag = "";
        VerifyResponse resp = new VerifyResponse();
        String tobeCorrectedCardBrand = null;
        String tobeCorrectedCardAcquire = null;


        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    // Integer.valueOf turns "000" into 0. It throws NumberFormatException on
                    // non-numeric text, including digits with surrounding whitespace, and verify
                    // catches that and reports a server error.
                    if ("result".equals(tag) && text != null) {
                        resp.resultCode = Integer.valueOf(text);
                    } else if ("cardId".equals(tag)) {
                        resp.cardId = text;
                    } else if ("cardMask".equals(tag)) {
                        resp.cardMask = text;
                    } else if("cardBrand".equals(tag)) {
                        // Brand and acquirer are held aside because the final cardBrand depends on
                        // both.
                        tobeCorrectedCardBrand = text;
                    } else if("cardAcquirer".equals(tag)) {
                        tobeCorrectedCardAcquire = text;
                    } else if ("userMessage".equals(tag)) {
                        resp.userMessage = text;
                    }


                    break;

                case XmlPullParser.END_TAG:
                    // Clearing the tag keeps whitespace between a closing tag and the next element
                    // from overwriting a field.
                    tag = "";
                    break;
            }

            // This is recomputed after every event. cardBrand takes the cardBrand text only when
            // it equals one of the three listed names, and otherwise takes the cardAcquirer text,
            // which may be null. Example: an unlisted brand with acquirer text A gives cardBrand
            // A.
            if ("Isracard".equals(tobeCorrectedCardBrand) || "Mastercard".equals(tobeCorrectedCardBrand) || "Visa".equals(tobeCorrectedCardBrand)) {
                resp.cardBrand = tobeCorrectedCardBrand;
            } else {
                resp.cardBrand = tobeCorrectedCardAcquire;
            }

            event = parser.next();
        }
        return resp;
    }

    /**
     * Overwrites requestXml on each call, and the element order is fixed: header fields first,
     * then the doDeal block. cvv, dealerNumber and user are the only elements left out when their
     * values are absent; all others are always written.
     */
    public void buildRequest()
            throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag("","ashrait");

        serializer.startTag("", "request");


        serializer.startTag("", "command");
        serializer.text("doDeal");
        serializer.endTag("", "command");

        serializer.startTag("", "requestId");
        serializer.text(String.valueOf(requestId));
        serializer.endTag("", "requestId");

        serializer.startTag("", "version");
        serializer.text("1001");
        serializer.endTag("", "version");

        serializer.startTag("", "language");
        serializer.text(language);
        serializer.endTag("", "language");

        serializer.startTag("", "mayBeDuplicate");
        serializer.text("0");
        serializer.endTag("", "mayBeDuplicate");

        serializer.startTag("", "doDeal");

        serializer.startTag("", "terminalNumber");
        serializer.text(terminalNumber);
        serializer.endTag("", "terminalNumber");

        serializer.startTag("", "transactionCode");
        // magnetic true sends Magnetic, and false sends Phone.
        serializer.text(magnetic ? "Magnetic" : "Phone");
        serializer.endTag("", "transactionCode");

        serializer.startTag("", "transactionType");
        serializer.text("Debit");
        serializer.endTag("", "transactionType");

        serializer.startTag("", "total");
        serializer.text("125");
        serializer.endTag("", "total");

        serializer.startTag("", "creditType");
        serializer.text("RegularCredit");
        serializer.endTag("", "creditType");

        serializer.startTag("", "cardNo");
        serializer.text(cardNo);
        serializer.endTag("", "cardNo");

        // Only a null cvv omits the element; an empty string is still written as an empty cvv.
        if (cvv != null) {
            serializer.startTag("", "cvv");
            serializer.text(cvv);
            serializer.endTag("", "cvv");
        }

        if(dealerNumber != null) {
            serializer.startTag("", "dealerNumber");
            serializer.text(dealerNumber);
            serializer.endTag("", "dealerNumber");
        }

        serializer.startTag("", "cardExpiration");
        serializer.text(cardExpiration);
        serializer.endTag("", "cardExpiration");

        serializer.startTag("", "validation");
        serializer.text("Verify");
        serializer.endTag("", "validation");

        serializer.startTag("", "currency");
        serializer.text("ILS");
        serializer.endTag("", "currency");

        // Optional field
        if (userName != null && userName.length() > 0) {
            serializer.startTag("", "user");
            // Cut to at most 19 characters: a 25-character name sends its first 19, and a
            // 7-character name is sent whole.
            serializer.text(userName.substring(0, Math.min(19, userName.length())));
            serializer.endTag("", "user");
        }


        serializer.endTag("", "doDeal");

        serializer.endTag("", "request");

        serializer.endTag("", "ashrait");


        // endDocument closes open tags and flushes output, so the writer must be read only after
        // it.
        serializer.endDocument();

        requestXml = writer.toString();
    }

    /**
     * Rebuilds the XML on every call, then sends and parses it. Any exception inside the try is
     * printed and leaves resp null, which becomes a response with resultCode -1 and userMessage
     * Server Error. A failed card check is returned rather than thrown, so callers must inspect
     * resultCode.
     */
    public VerifyResponse verify()
            throws IOException {
        buildRequest();

        VerifyResponse resp = null;
        try {
            // A new service is made per call, with no CallContext.
            CreditGuardService service = new CreditGuardService(null, endpointUrl);

            // A null result here makes the StringReader in parseResponse throw, and the catch
            // turns that into the server-error response.
            String xmlRespose = service.performTransaction(apiUser, apiPassword, requestXml);
            Log.i("VerifyCardRequest", "creditGuardService response received");


            resp = parseResponse(xmlRespose);
        } catch (Exception  e) {
            e.printStackTrace();
        }

        if (resp == null) {
            Log.e("VerifyCardRequest", "No response from credit guard");
            resp = new VerifyResponse();
            resp.userMessage = "Server Error";
        } else if (resp.resultCode != 0) {
            Log.e("VerifyCardRequest", "Bad Card!");
        } else {
            String.format("%s card %s ok. verification id: %s",
                    resp.cardBrand, resp.cardMask, resp.cardId);
        }

        return resp;
    }


    /**
     * Collects settings through chained setters. build copies every field into a new
     * VerifyCardRequest, so setter calls made later do not change requests already built. Each
     * built request gets its own random requestId; unset strings stay null, and magnetic defaults
     * to false.
     */
    public static class Builder {
        private String apiUser;
        private String apiPassword;
        private String terminalNumber;
        private boolean magnetic;
        private String cardNo;
        private String cvv;
        private String cardExpiration;
        private String endpointUrl;
        private String language;
        private String userName;
        private String dealerNumber;
        public Builder setApiUser(String apiUser) {
            this.apiUser = apiUser;
            return this;
        }

        /**
         * Stored as apiPassword and sent as the SOAP password parameter.
         */
        public Builder setPassword(String password) {
            apiPassword = password;
            return this;
        }

        public Builder setTerminalNumber(String terminalNumber) {
            this.terminalNumber = terminalNumber;
            return this;
        }

        public Builder setMagnetic(boolean value) {
            magnetic = value;
            return this;
        }


        public Builder setCardNo(String cardNo) {
            this.cardNo = cardNo;
            return this;
        }

        public Builder setCvv(String cvv) {
            this.cvv = cvv;
            return this;
        }

        public Builder setDealerNumber(String dealerNumber) {
            this.dealerNumber = dealerNumber;
            return this;
        }

        public Builder setCardExpiration(String cardExpiration) {
            this.cardExpiration = cardExpiration;
            return this;
        }

        public Builder setEndpointUrl(String value) {
            endpointUrl = value;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public VerifyCardRequest build() {
            VerifyCardRequest built = new VerifyCardRequest();
            built.apiUser = apiUser;
            built.apiPassword = apiPassword;
            built.terminalNumber = terminalNumber;
            built.magnetic = magnetic;
            built.cardNo = cardNo;
            built.cvv = cvv;
            built.cardExpiration = cardExpiration;
            built.endpointUrl = endpointUrl;
            built.language = language;
            built.userName = userName;
            built.dealerNumber = dealerNumber;

            return built;
        }
    }
}
