/*
 * Stand-in for a reception desk on the LAN, a server that can't be had here. It answers each
 * "easyreg-discover-v1" datagram that reaches UDP 127.0.0.1:37021 with the desk's JSON reply, and
 * serves HTTPS on its port (GET /api/lan/health answers 200) with desk-key.pem and desk-cert.pem
 * beside this file, a certificate for 127.0.0.1 and localhost signed by the CA in
 * src/main/res/raw/easyreg_lan_ca.pem. From the project's folder:
 *
 *     java stubs/test/desk/LanDesk.java WORKSPACE_NAME ID HTTPS_PORT
 */
package desk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LanDesk implements Closeable {
    private static final Path FILES = Path.of("stubs/test/desk");
    private final HttpsServer https;
    private final DatagramSocket discovery;

    public LanDesk(String workspaceName, String id, int httpsPort) throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/api/lan/health", exchange -> {
            byte[] body = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();

        byte[] reply = String.format(
                "{\"protocol\":\"easyreg-desk-v1\",\"ready\":true,\"sync_mode\":\"local\","
                        + "\"id\":%s,\"port\":%d,\"workspace_name\":%s}",
                quote(id), httpsPort, quote(workspaceName)).getBytes(StandardCharsets.UTF_8);
        discovery = new DatagramSocket(new InetSocketAddress("127.0.0.1", 37021));
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(request);
                    String text = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8);
                    if (text.equals("easyreg-discover-v1")) {
                        discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (IOException closedOrUnsent) {
                    // Closed: the loop ends. A reply that could not be sent is the asker's loss.
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    public static void main(String[] args) throws Exception {
        new LanDesk(args[0], args[1], Integer.parseInt(args[2]));
        System.out.println("Desk \"" + args[0] + "\" answers discovery on 127.0.0.1:37021 and serves https://127.0.0.1:" + args[2]);
    }

    @Override
    public void close() {
        discovery.close();
        https.stop(0);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static SSLContext tls() throws Exception {
        String pem = Files.readString(FILES.resolve("desk-key.pem")).replaceAll("-----[A-Z ]+-----", "");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        try (InputStream cert = Files.newInputStream(FILES.resolve("desk-cert.pem"))) {
            keys.setKeyEntry("desk",
                    KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))),
                    new char[0],
                    new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(cert)});
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }
}
