/*
 * Stand-in for the CreditGuard relay (ashraitTransaction), a billing service that is not rebuilt
 * (stubs/server, part of StandInServer). It answers every doDeal as declined, unless a test's own
 * call to approveCards(true) sets it to approve; an approved card gets a card token, which the
 * REST stand-in then accepts for saving the card and paying with it.
 */
package stubs.server;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public final class CreditGuardRelay {
    private static volatile boolean approve;
    /** Card tokens (cardId) handed out on approval. */
    static final Set<String> cardTokens = new HashSet<>();

    /** For tests only: whether the relay approves the cards it is given. */
    public static void approveCards(boolean value) {
        approve = value;
    }

    static String answer(String envelope) throws Exception {
        Element operation = Soap.operation(envelope);
        if (!"ashraitTransaction".equals(operation.getLocalName())) {
            throw new IllegalArgumentException("unknown operation " + operation.getLocalName());
        }
        Element request = Soap.parse(Soap.arg(operation, "int_in"));
        String cardNo = Soap.arg(request, "cardNo");
        String inner;
        // No whitespace between elements: the SDK's reader takes any text after a tag as its value.
        if (approve && cardNo != null && cardNo.matches("\\d{12,19}")) {
            String cardId = "10" + Integer.toHexString(cardNo.hashCode()) + cardNo.substring(cardNo.length() - 4);
            cardTokens.add(cardId);
            String brand = cardNo.startsWith("4") ? "Visa" : cardNo.startsWith("5") ? "Mastercard" : "Isracard";
            inner = "<ashrait><response><result>000</result><doDeal><cardId>" + cardId + "</cardId><cardMask>"
                    + cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4) + "</cardMask><cardBrand>"
                    + brand + "</cardBrand><cardAcquirer>" + brand + "</cardAcquirer></doDeal>"
                    + "<userMessage>Approved</userMessage></response></ashrait>";
        } else {
            inner = "<ashrait><response><result>006</result><doDeal></doDeal>"
                    + "<userMessage>Declined</userMessage></response></ashrait>";
        }
        return Soap.envelope("<ns:ashraitTransactionResponse xmlns:ns=\"http://xpo.xor.com\">"
                + "<ashraitTransactionReturn>" + Soap.escape(inner) + "</ashraitTransactionReturn>"
                + "</ns:ashraitTransactionResponse>");
    }
}
