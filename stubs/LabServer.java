/*
 * STAND-IN for the laboratories' servers (not the real ones, which can't be had here).
 * A small working replacement, run as a single-file Java program: java stubs/LabServer.java [stubs dir]
 *
 * - HTTPS on port 443 (the app's URLs carry no port), with a self-signed certificate made at start by keytool
 *   for the host names of stubs/hosts. The app checks certificates and host names, so the certificate is also
 *   written to stubs/lab-server-trust.p12, the trust store of the test JVM (-Djavax.net.ssl.trustStore).
 *   POST /PatientLabDetails4 and /PatientFisioDetails4 with usuario=...&pin=... answer the patient's report page,
 *   built from stubs/patients.tsv (re-read on every request), in the form the app parses, encoded in ISO-8859-1.
 *   An expired pin gives the "pin vencido" page; no matching row (host, service, usuario, pin) gives 404.
 * - Plain HTTP on port 8088 serves the attachment files of stubs/adjuntos as application/octet-stream.
 * The app's host names reach it through the JVM setting -Djdk.net.hosts.file=stubs/hosts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LabServer {

    static final int HTTPS_PORT = Integer.getInteger("lab.httpsPort", 443);
    static final int HTTP_PORT = Integer.getInteger("lab.httpPort", 8088);
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "stubs");
        // The trust store is written before the port opens, as start-lab-server.sh waits for the port.
        HttpsConfigurator configurator = new HttpsConfigurator(sslContext());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
        https.setHttpsConfigurator(configurator);
        https.createContext("/PatientLabDetails4", exchange -> report(exchange, "lab"));
        https.createContext("/PatientFisioDetails4", exchange -> report(exchange, "fisio"));
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        http.createContext("/adjuntos/", LabServer::adjunto);
        http.start();
        System.out.println("lab server stand-in: https " + HTTPS_PORT + ", attachments http " + HTTP_PORT);
    }

    static SSLContext sslContext() throws Exception {
        File keyStore = File.createTempFile("lab-server", ".p12");
        keyStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String names = "SAN=" + Files.readAllLines(new File(dir, "hosts").toPath()).stream()
                .map(line -> "dns:" + line.trim().split("\\s+")[1]).collect(Collectors.joining(","));
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "lab", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=lab-server-stand-in",
                "-ext", names,
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        keyStore.delete();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("lab", store.getCertificate("lab"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "lab-server-trust.p12"))) {
            trust.store(out, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The form's fields, usuario=...&pin=... */
    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) fields.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    static void report(HttpExchange exchange, String service) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        List<String> lines = Files.readAllLines(new File(dir, "patients.tsv").toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t");
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columns.length && i < values.length; i++) row.put(columns[i], values[i]);
            if (host.equals(row.get("host")) && service.equals(row.get("service"))
                    && row.get("usuario").equals(fields.get("usuario")) && row.get("pin").equals(fields.get("pin"))) {
                String page = "si".equals(row.get("vencido"))
                        ? "<html><body>\n<h1 style='color:red'>El pin est&aacute; vencido.</h1>\n</body></html>\n"
                        : page(row, host);
                send(exchange, 200, "text/html; charset=ISO-8859-1", page.getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
        }
        send(exchange, 404, "text/plain", "no report".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Each meta tag alone on its line from column 0; the attachment tags back to back, in the order the app reads them. */
    static String page(Map<String, String> row, String host) {
        String[] adjuntos = row.get("adjuntos").equals("-") ? new String[0] : row.get("adjuntos").split(";");
        StringBuilder page = new StringBuilder("<html>\n<head>\n");
        for (String name : new String[]{"nombre", "fecha", "exams", "no_lab_prescription"}) {
            page.append(meta(name, row.get(name)));
        }
        page.append(meta("adjuntos", String.valueOf(adjuntos.length)));
        for (int j = 1; j <= adjuntos.length; j++) {
            String[] fileComment = adjuntos[j - 1].split(":", 2);
            String file = fileComment[0];
            page.append(meta("adjuntosGet" + j, "http://" + host + ":" + HTTP_PORT + "/adjuntos/" + file));
            page.append(meta("adjuntosTipo" + j, file.substring(file.lastIndexOf('.') + 1)));
            page.append(meta("adjuntosComment" + j, fileComment.length > 1 ? fileComment[1] : ""));
            page.append(meta("adjuntosNombre" + j, file));
            page.append(meta("adjuntosSize" + j, String.valueOf(new File(dir, "adjuntos/" + file).length())));
        }
        page.append("</head>\n<body>\n<h1>").append(row.get("nombre")).append("</h1>\n<ul>\n");
        for (String exam : row.get("exams").split(",")) {
            page.append("<li>").append(exam.trim()).append("</li>\n");
        }
        return page.append("</ul>\n</body>\n</html>\n").toString();
    }

    static String meta(String name, String content) {
        return "<meta name=\"" + name + "\" content=\"" + content + "\">\n";
    }

    static void adjunto(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/adjuntos/".length());
        File file = new File(dir, "adjuntos/" + name);
        if (!new File(name).getName().equals(name) || !file.isFile()) {
            send(exchange, 404, "text/plain", "no file".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
