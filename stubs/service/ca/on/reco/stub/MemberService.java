/*
 * Stand-in for the council's member service, which can't be had here. It answers the XML-RPC calls
 * Login makes (RecoMobileTest, DeleteFile) against the members in stubs/members.csv, makes each
 * member's certificate image and serves it by GET, over HTTPS on port 443 of this machine.
 */
package ca.on.reco.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

public class MemberService implements XmlRpcHandler {

    static final String HOST = "https://www.council.example";
    static final String CERTIFICATES = "/MobileService/Certificates/";

    private final Path members;
    private final Path certificates;
    private final HttpsServer server;

    public MemberService(Path members, Path keyStore, char[] password) throws Exception {
        this.members = members;
        this.certificates = Files.createTempDirectory("certificates");
        certificates.toFile().deleteOnExit();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        XmlRpcServer xmlRpc = new XmlRpcServer();
        xmlRpc.addHandler("$default", this);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/MobileService/Mobile.rem",
                exchange -> reply(exchange, 200, xmlRpc.execute(exchange.getRequestBody())));
        server.createContext(CERTIFICATES, exchange -> {
            Path file = certificate(exchange.getRequestURI().getPath().substring(CERTIFICATES.length()));
            if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public Object execute(String method, Vector params) throws Exception {
        switch (method) {
            case "RecoMobileTest":
                return logIn((String) params.get(0), (String) params.get(1));
            case "DeleteFile":
                return deleteFile((String) params.get(0));
            default:
                throw new NoSuchMethodException(method);
        }
    }

    /** Answers the member's certificate URL, or a message without "Certificates" for anyone else. */
    String logIn(String email, String password) throws IOException {
        for (String line : Files.readAllLines(members)) {
            String[] member = line.split(",", 3);
            if (member.length == 3 && member[0].equalsIgnoreCase(email) && member[1].equals(password)) {
                String name = UUID.randomUUID() + ".png";
                ImageIO.write(draw(member[2]), "png", certificate(name).toFile());
                return HOST + CERTIFICATES + name;
            }
        }
        return "The email or password you entered is incorrect.";
    }

    /** Deletes a certificate; the service answers whether a file was there. */
    public boolean deleteFile(String name) throws IOException {
        return Files.deleteIfExists(certificate(name));
    }

    private Path certificate(String name) {
        return certificates.resolve(Paths.get(name).getFileName().toString());
    }

    private static BufferedImage draw(String name) {
        BufferedImage image = new BufferedImage(1652, 2338, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1F4E79));
        g.setStroke(new BasicStroke(24));
        g.drawRect(60, 60, image.getWidth() - 120, image.getHeight() - 120);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 96));
        centre(g, "Certificate of Registration", 600);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 120));
        centre(g, name, 1100);
        g.dispose();
        return image;
    }

    private static void centre(Graphics2D g, String text, int y) {
        g.drawString(text, (1652 - g.getFontMetrics().stringWidth(text)) / 2, y);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the stand-in on its own: arguments are the key store (PKCS12) and its password. */
    public static void main(String[] args) throws Exception {
        new MemberService(Paths.get("stubs/members.csv"), Paths.get(args[0]), args[1].toCharArray()).start();
        System.out.println("Member service stand-in: " + HOST + "/MobileService/Mobile.rem on 127.0.0.1:443");
    }
}
