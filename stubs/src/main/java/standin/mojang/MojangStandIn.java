/*
 * Stand-in for Mojang's servers piston-meta.mojang.com (version manifest and version files),
 * piston-data.mojang.com (client jars) and textures.minecraft.net (skins): one HTTPS server on this
 * machine's port 443 (stubs/hosts points the names here) with a certificate made at start, which
 * this JVM is told to trust on top of the JDK's own trust. Console word: mojang up|down|hold.
 */
package standin.mojang;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import standin.Console;
import standin.ConsoleHandler;
import standin.Log;

public final class MojangStandIn implements ConsoleHandler {
    private static final String[] HOSTS = {"piston-meta.mojang.com", "piston-data.mojang.com", "textures.minecraft.net"};
    /** The versions listed in the manifest, newest first. */
    private static final String[] VERSIONS = {"1.21.4", "1.21.3"};
    /** Response bodies by request path; skins are made per request. */
    private static final Map<String, byte[]> files = new HashMap<>();
    private static HttpsServer server;
    /** "up" serves; "down" answers HTTP 503; "hold" sends client jars up to half until the mode changes. */
    private static String mode = "up";

    /** Builds the files, starts the server and trusts its certificate; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        // The hosts file gives no address to a lookup whose thread is interrupted (a plug-in that
        // stops during a download); keeping no failed lookups lets the next one find it again.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        try {
            SSLContext tls = tls();
            StringBuilder versions = new StringBuilder();
            for (String id : VERSIONS) {
                byte[] jar = MojangAssets.clientJar(id);
                String jarPath = "/v1/objects/" + sha1(jar) + "/client.jar";
                files.put(jarPath, jar);
                byte[] json = ("{\"id\":\"%s\",\"type\":\"release\",\"downloads\":{\"client\":{\"sha1\":\"%s\",\"size\":%d,"
                        + "\"url\":\"https://%s%s\"}}}").formatted(id, sha1(jar), jar.length, HOSTS[1], jarPath)
                        .getBytes(StandardCharsets.UTF_8);
                String jsonPath = "/v1/packages/" + sha1(json) + "/" + id + ".json";
                files.put(jsonPath, json);
                versions.append(versions.isEmpty() ? "" : ",").append("{\"id\":\"%s\",\"type\":\"release\",\"url\":\"https://%s%s\",\"sha1\":\"%s\"}"
                        .formatted(id, HOSTS[0], jsonPath, sha1(json)));
            }
            files.put("/mc/game/version_manifest_v2.json", ("{\"latest\":{\"release\":\"%s\",\"snapshot\":\"%s\"},\"versions\":[%s]}")
                    .formatted(VERSIONS[0], VERSIONS[0], versions).getBytes(StandardCharsets.UTF_8));
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("piston-meta.mojang.com"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", MojangStandIn::answer);
            // Virtual threads, so a held jar does not stop other answers.
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            // The dispatcher thread takes the daemon flag of the thread that starts it, so the
            // server never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("Mojang stand-in not started: " + e, e);
        }
        Console.add(new MojangStandIn());
    }

    /** A self-signed certificate for HOSTS, used by the server and trusted by this JVM's clients. */
    private static SSLContext tls() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Mojang stand-in");
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)), name, keys.getPublic());
        GeneralName[] names = new GeneralName[HOSTS.length];
        for (int i = 0; i < names.length; i++) names[i] = new GeneralName(GeneralName.dNSName, HOSTS[i]);
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        char[] password = "standin".toCharArray();
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("mojang", keys.getPrivate(), password, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(own, password);
        // The JDK's default trust (its cacerts) plus this certificate.
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        trusted.setCertificateEntry("mojang-stand-in", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String now = mode();
        byte[] body = now.equals("down") ? null : path.matches("/texture/[0-9a-fA-F]{32,128}")
                ? MojangAssets.skin(path.substring(9)) : files.get(path);
        int code = now.equals("down") ? 503 : body == null ? 404 : 200;
        int part = body == null ? 0 : now.equals("hold") && path.endsWith(".jar") ? body.length / 2 : body.length;
        Log.line("[mojang] " + exchange.getRequestMethod() + " https://" + exchange.getRequestHeaders().getFirst("Host")
                + path + " " + code + (body != null && part < body.length ? " (held at half)" : ""));
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body == null) return;
            out.write(body, 0, part);
            out.flush();
            if (part == body.length) return;
            synchronized (MojangStandIn.class) {
                while (mode.equals("hold")) MojangStandIn.class.wait();
            }
            // Down while held: the connection breaks off mid-download.
            if (mode().equals("down")) throw new IOException("the stand-in went down during the download");
            out.write(body, part, body.length - part);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private static synchronized String mode() {
        return mode;
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    @Override
    public boolean handle(String[] words, String line) {
        if (!words[0].equals("mojang")) return false;
        if (words.length == 2 && List.of("up", "down", "hold").contains(words[1])) {
            synchronized (MojangStandIn.class) {
                mode = words[1];
                MojangStandIn.class.notifyAll();
            }
            Log.line("[mojang] " + words[1] + (words[1].equals("up") ? ": serving" : words[1].equals("down")
                    ? ": every request answers HTTP 503" : ": client jars stop at half until mojang up or down"));
        } else {
            Log.line("[mojang] usage: mojang up|down|hold");
        }
        return true;
    }
}
