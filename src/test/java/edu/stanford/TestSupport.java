package edu.stanford;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.security.KeyStore;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Shared by the tests: files, a local document server, events and child JVM runs.
 */
public final class TestSupport {

  /** log4j settings for a harvester properties file, logging to the console. */
  public static final String LOG4J = "log4j.rootLogger=INFO, out\n"
      + "log4j.appender.out=org.apache.log4j.ConsoleAppender\n"
      + "log4j.appender.out.layout=org.apache.log4j.PatternLayout\n"
      + "log4j.appender.out.layout.ConversionPattern=%-5p %c{1} - %m%n\n";

  /** Paths asked of the last started document server, in order. */
  public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

  public static Path write(Path file, String text) throws IOException {
    // toAbsolutePath comes first because a bare file name has no parent, and getParent would
    // return null.
    Files.createDirectories(file.toAbsolutePath().getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  public static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /** Serves each document at http://localhost:port/docs/id, as the map holds it at the time; other ids get 404. */
  public static HttpServer serve(Map<String, String> docs) throws IOException {
    // Port 0 lets the system pick a free port, and baseUrl reads the chosen one back. Backlog 0
    // takes the system default.
    return serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), docs);
  }

  /** Serves the documents from the given server, which it starts. */
  public static HttpServer serve(HttpServer server, Map<String, String> docs) {
    // REQUESTS is static and shared, so starting a server forgets the requests of the previous
    // one; a test should use one server at a time.
    REQUESTS.clear();
    // Handlers run on pool threads, which is why REQUESTS is a synchronized list.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/docs/", exchange -> {
      String id = exchange.getRequestURI().getPath().substring("/docs/".length());
      REQUESTS.add(id);
      // The map is read on each request, so documents put after start are served. An empty id is
      // the base URL itself.
      String doc = id.isEmpty() ? "<index/>" : docs.get(id);
      byte[] body = doc == null ? new byte[0] : doc.getBytes(StandardCharsets.UTF_8);
      // Length -1 means no body, while 0 would announce a chunked body, so an empty body must use
      // -1.
      exchange.sendResponseHeaders(doc == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static String baseUrl(HttpServer server) {
    return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/docs/";
  }

  /** Makes a PKCS12 key store with a self-signed key for localhost, password "changeit". */
  public static Path keystore(Path file) throws IOException, InterruptedException {
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit")
        .inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed");
    }
    return file;
  }

  /** An HTTPS server on localhost whose key is the key store's and which trusts only it. */
  public static HttpsServer https(Path keystore, boolean needClientAuth) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The store is also the only trust anchor, so a client that must authenticate has to present
    // this same key.
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters params) {
        // Called for each connection; client authentication is demanded only when needClientAuth
        // is true.
        SSLParameters sslParams = ssl.getDefaultSSLParameters();
        sslParams.setNeedClientAuth(needClientAuth);
        params.setSSLParameters(sslParams);
      }
    });
    // Not started yet; serve(server, docs) starts it.
    return server;
  }

  /** The ids asked of the document server, without the connection test of the base URL. */
  public static List<String> fetched() {
    List<String> ids = new ArrayList<String>(REQUESTS);
    // removeAll drops every empty id, not just the first.
    ids.removeAll(List.of(""));
    return ids;
  }

  /** Writes one event file in the file-backed event service's form, in queue "events" or "exceptions". */
  public static void event(Path eventDir, String queue, String name, String refId, String domain, String topic)
      throws IOException {
    // parm1 repeats the domain. For example, event(q, "events", "01", "ada", "d1", "t1") writes
    // the file q/events/01.
    write(eventDir.resolve(queue).resolve(name), "referenceId=" + refId + "\ndomain=" + domain
        + "\ntopic=" + topic + "\nparm1=" + domain + "\n");
  }

  /** Creates the stand-in Oracle database (H2) under dir with the shipped schema; returns its URL. */
  public static String h2(Path dir) throws SQLException {
    // A file database under dir, so a child JVM and later queries see the same data; MODE=Oracle
    // accepts Oracle SQL such as NVL.
    String url = "jdbc:h2:" + dir.toAbsolutePath().resolve("db") + ";MODE=Oracle";
    try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
      stmt.execute("RUNSCRIPT FROM 'classpath:/oracle-stand-in.sql'");
    }
    return url;
  }

  /** Each row of the query, its columns joined by '|'. */
  public static List<String> rows(String url, String sql) throws SQLException {
    List<String> rows = new ArrayList<String>();
    try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      int columns = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        // A null prints as "null"; a row of ada and admin reads "ada|admin".
        StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
        for (int i = 2; i <= columns; i++) {
          row.append('|').append(rs.getObject(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /** A privileges document of one person with the given domain elements. */
  public static String privileges(String sunetid, String univid, String name, String domains) {
    // Values are inserted as given, with no XML escaping.
    return "<privileges><principal sunetid=\"" + sunetid + "\" univid=\"" + univid + "\">" + name
        + "</principal>" + domains + "</privileges>";
  }

  /** Runs a main class in a child JVM with the test class path; returns exit status and output. */
  public static Run java(List<String> jvmOptions, String mainClass, String... args)
      throws IOException, InterruptedException {
    List<String> command = new ArrayList<String>();
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    // JVM options must come before the main class; anything after it reaches main as arguments.
    command.addAll(jvmOptions);
    command.add(mainClass);
    Collections.addAll(command, args);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Output is read to its end before waitFor, so the child never stalls on a full pipe. stderr
    // is merged into it.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Run(process.waitFor(), output);
  }

  public static Run java(String mainClass, String... args) throws IOException, InterruptedException {
    return java(List.of(), mainClass, args);
  }

  public static final class Run {
    public final int status;
    public final String output;

    Run(int status, String output) {
      this.status = status;
      this.output = output;
    }
  }
}
