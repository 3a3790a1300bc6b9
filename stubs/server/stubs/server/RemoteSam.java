/*
 * Stand-in for the remote SAM web service (RemoteSam.asmx), a server that commands the card and
 * is not rebuilt (stubs/server, part of StandInServer). OpenTransactionEvmetec opens a session for
 * a top-up token that the REST stand-in issued and that is not loaded yet (any other gets inApduPtr "0001", incompatible
 * token); RunTransaction then hands the card a short script: open secure session, close session,
 * and a last row with ChannelID -1 whose inApduPtr is the card's final status word.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

final class RemoteSam {
    /** Open sessions by card number: the top-up token and the step reached. */
    private static final Map<String, String[]> sessions = new HashMap<>();

    static String answer(String envelope) throws Exception {
        Element operation = Soap.operation(envelope);
        String card = Soap.arg(operation, "smartCardNumber");
        String rows;
        if ("OpenTransactionEvmetec".equals(operation.getLocalName())) {
            String token = Soap.arg(operation, "token");
            JsonObject topup = EvmeTecRoutes.topups.get(token);
            if (topup == null || "1".equals(String.valueOf(topup.get("topup_status")))) {
                rows = row(-1, "0001");
            } else {
                sessions.put(card, new String[]{token, "open"});
                // Open Secure Session with a SAM challenge; ChannelID 0 keeps the writer's code at 9000.
                rows = row(0, String.format(Locale.ROOT, "948a8b3804%08x00", token.hashCode()));
            }
        } else if ("RunTransaction".equals(operation.getLocalName())) {
            String[] session = sessions.get(card);
            byte[] response = Base64.getDecoder().decode(Soap.arg(operation, "inApduPtr"));
            String sw = response.length < 2 ? "6f00"
                    : String.format(Locale.ROOT, "%02x%02x", response[response.length - 2], response[response.length - 1]);
            if (session != null && "open".equals(session[1]) && "9000".equals(sw)) {
                session[1] = "closing";
                rows = row(0, String.format(Locale.ROOT, "948e000004%08x", session[0].hashCode()));
            } else {
                sessions.remove(card);
                rows = row(-1, session == null ? "-1" : sw);
            }
        } else {
            throw new IllegalArgumentException("unknown operation " + operation.getLocalName());
        }
        String name = operation.getLocalName();
        return Soap.envelope("<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>"
                + Soap.escape("<ROWS>" + rows + "</ROWS>") + "</" + name + "Result></" + name + "Response>");
    }

    private static String row(int channel, String apdu) {
        int length = apdu.matches("([0-9a-f]{2})+") ? apdu.length() / 2 : 0;
        return "<ROW ChannelID=\"" + channel + "\" FDate=\"" + System.currentTimeMillis()
                + "\" inApduLength=\"" + length + "\" inApduPtr=\"" + apdu + "\"/>";
    }
}
