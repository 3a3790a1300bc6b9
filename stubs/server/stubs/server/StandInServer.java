/*
 * Stand-in backend (stubs/server; the real services cannot be had here): one loopback HTTP server,
 * on the JDK's com.sun.net.httpserver, for everything the SDK calls.
 *  - EvmeTec REST under /v0.15/1/isr/ (EvmeTecRoutes), state held in memory, catalogue from
 *    catalogue.json beside this file;
 *  - Dash login (users, tokens, usersExternal, agencies; EvmeTecRoutes too), a plain sign-in stand-in,
 *    served at the root and under the REST base alike;
 *  - CreditGuard relay .../services/Relay (CreditGuardRelay), a billing stand-in that declines;
 *  - remote SAM .../RemoteSam.asmx (RemoteSam), a plain stand-in with a short APDU script;
 *  - PUT /uploads/..., the pre-signed upload links that topupProfileUploadLinks hands out.
 * Start: StandInServer.main(port) from a shell, StandInServer.start(0) from tests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static HttpServer server;
    /** Bytes received by the upload links, by path. */
    public static final Map<String, Integer> uploads = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 3322);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + EvmeTecRoutes.BASE);
    }

    /** Starts the one server of this class loader on the port (0: any free one); returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** For tests: the last code sent to that phone, as the user would read it in the SMS. */
    public static String smsCode(String phone) {
        synchronized (StandInServer.class) {
            return EvmeTecRoutes.codes.get(phone);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String type = "text/xml; charset=utf-8";
        String reply;
        synchronized (StandInServer.class) {
            try {
                if (path.endsWith("/RemoteSam.asmx")) {
                    reply = RemoteSam.answer(body);
                } else if (path.endsWith("/services/Relay")) {
                    reply = CreditGuardRelay.answer(body);
                } else if (path.startsWith("/uploads/") && "PUT".equals(exchange.getRequestMethod())) {
                    uploads.put(path, body.length());
                    reply = "";
                } else {
                    type = "application/json; charset=utf-8";
                    reply = EvmeTecRoutes.answer(exchange.getRequestMethod(), exchange.getRequestURI(), body,
                            exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestHeaders().getFirst("Host"));
                    if (reply == null) {
                        status = 404;
                        reply = "{}";
                    }
                }
            } catch (Exception e) {
                // SOAP callers read a Fault; the REST ones only see the status.
                status = 500;
                reply = Soap.envelope("<s:Fault><faultcode>s:Server</faultcode><faultstring>"
                        + Soap.escape(String.valueOf(e)) + "</faultstring></s:Fault>");
            }
        }
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
