/*
 * Unlike a real https proxy, this tunnel never connects to the host named in the CONNECT line:
 * every tunnel ends at the local server's http port. The certificate it shows is self-signed by
 * keytool and valid for 30 days, not one issued by a public authority.
 */
package localserver;

import common.http.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the https side of the outside servers the app calls (the third parties' web APIs can't be had): the
 * local server's https proxy. The JVM's https.proxyHost/https.proxyPort setting ({@link LocalServer#useAsProxy()})
 * sends every https:// request here as a CONNECT; the tunnel is answered with TLS under a key and certificate that
 * the JDK's keytool makes once per run (nothing is committed) for the https hosts that HttpManager.URL names and the
 * analytics library's feedback host, and the requests inside are passed on, as plain http, to the local server, which
 * answers by path. The setting javax.net.ssl.trustStore points the JVM's trust at that certificate.
 */
public class HttpsTunnel {
    private static final String PASSWORD = "localserver";
    private static File keyStore;
    private static SSLContext server;
    private final ServerSocket socket;
    private final int target;

    HttpsTunnel(int target) throws IOException {
        this.target = target;
        init();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    /** The JVM trusts this tunnel's certificate (javax.net.ssl.trustStore). */
    static void trust() {
        // Pointing javax.net.ssl.trustStore at this one file replaces the JDK's default cacerts.
        // While the setting holds, the JVM's default TLS checks trust only this certificate and no
        // public authority.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Makes the key and certificate once per run, and the TLS server side that uses them. */
    private static synchronized void init() throws IOException {
        if (keyStore != null) {
            return;
        }
        Set<String> hosts = new LinkedHashSet<>();
        for (HttpManager.URL url : HttpManager.URL.values()) {
            URI uri = URI.create(url.getUrl());
            if ("https".equals(uri.getScheme())) {
                hosts.add("dns:" + uri.getHost());
            }
        }
        hosts.add("dns:m.analytics.example"); // the analytics library's feedback form (FeedbackSender)
        File file = File.createTempFile("localserver", ".p12");
        file.delete();
        file.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "localserver", "-dname", "CN=localserver",
                    "-ext", "SAN=" + String.join(",", hosts), "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            server = SSLContext.getInstance("TLS");
            server.init(keys.getKeyManagers(), null, null);
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        keyStore = file;
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), target)) {
            // the proxy request ("CONNECT host:443 HTTP/1.1" and its headers) ends with a blank line
            InputStream in = c.getInputStream();
            for (int matched = 0, b; matched < 4 && (b = in.read()) >= 0; ) {
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(c, null, c.getPort(), false);
            tls.setUseClientMode(false);
            daemon(() -> copy(tls, plain));
            copy(plain, tls);
        } catch (IOException e) {
            // the client went away, or the handshake failed: the tunnel closes
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.close();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void daemon(Runnable run) {
        Thread t = new Thread(run, "local-https");
        t.setDaemon(true);
        t.start();
    }
}
