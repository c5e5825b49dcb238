package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.conscrypt.Conscrypt;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

/**
 * Stand-in for the internet: every https host the app calls (the DoH resolvers and app.example). It is an HTTP proxy that answers CONNECT with 200,
 * terminates TLS itself with one certificate valid for all the hosts, and then serves HTTP/1.1 in
 * the tunnel: POST /dns-query (DoH, answered from the zone file the run gives) and GET of files
 * under the web folder the run gives.
 * JDK + dnsjava + Conscrypt only, so it does not care which OkHttp the app uses.
 */
public final class StandIn implements Closeable {
  /** What arrived, e.g. "CONNECT 1.1.1.1:443 HTTP/1.1", "POST dns.google/dns-query". */
  public static final List<String> LOG = new CopyOnWriteArrayList<>();
  /** Hosts that answer 503, to drive the app's provider fallback. */
  public static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
  /**
   * HTTPS records by name, read from the zone file: one "name data" line each; data "SERVFAIL" makes
   * a name fail; names not there are NXDOMAIN.
   */
  public static final Map<String, String> ZONE = new ConcurrentHashMap<>();

  private final ServerSocket listener;
  private final SSLSocketFactory tls;
  private final Path webRoot;

  public StandIn(int port, Path zoneFile, Path webRoot, Path keyStore, String password) throws Exception {
    ZONE.clear();
    for (String line : Files.readAllLines(zoneFile)) {
      String[] nameAndData = line.trim().split("\\s+", 2);
      if (nameAndData.length == 2 && !line.startsWith("#")) ZONE.put(nameAndData[0].toLowerCase(Locale.ROOT), nameAndData[1]);
    }
    char[] pw = password.toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(keyStore.toFile(), pw), pw);
    // Conscrypt, not the JDK's TLS: in Robolectric's default Conscrypt mode the JDK's TLS fails to
    // initialise once Conscrypt is the first provider ("unhandled field class ECFieldF2m").
    SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    context.init(kmf.getKeyManagers(), null, null);
    this.tls = context.getSocketFactory();
    this.webRoot = webRoot.toAbsolutePath().normalize();
    this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (!listener.isClosed()) {
        try {
          Socket s = listener.accept();
          daemon(() -> serve(s));
        } catch (IOException closed) {
          return;
        }
      }
    });
  }

  /** The zone and web folder that the run names (surefire's standin.zone and standin.web). */
  public static StandIn fromSystemProperties() throws Exception {
    return new StandIn(18443, Path.of(System.getProperty("standin.zone")), Path.of(System.getProperty("standin.web")),
        Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit");
  }

  @Override public void close() throws IOException { listener.close(); }

  private static void log(String line) {
    LOG.add(line);
    System.out.println("STANDIN " + line);
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r, "stand-in");
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket raw) {
    try (raw) {
      raw.setSoTimeout(15_000);
      InputStream in = raw.getInputStream(); // unbuffered, so nothing past the CONNECT head is read
      String connect = readLine(in);
      while (!readLine(in).isEmpty()) {} // the CONNECT's own headers
      if (!connect.startsWith("CONNECT ")) return;
      log(connect);
      raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
      String target = connect.split(" ")[1];
      SSLSocket s = (SSLSocket) tls.createSocket(raw, target.substring(0, target.lastIndexOf(':')), 443, true);
      s.setUseClientMode(false);
      http(s);
    } catch (IOException | RuntimeException e) {
      // the client went away or sent something this stand-in does not speak; drop the connection
    }
  }

  private void http(SSLSocket s) {
    try (s) {
      InputStream tin = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      for (String line; !(line = readLine(tin)).isEmpty(); ) { // one request per turn (keep-alive)
        String[] request = line.split(" ");
        Map<String, String> h = new HashMap<>();
        for (String l; !(l = readLine(tin)).isEmpty(); ) {
          h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(':') + 1).trim());
        }
        byte[] body = tin.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
        String host = h.getOrDefault("host", "").replaceFirst(":443$", "");
        Reply r = handle(request[0], host, request[1].replaceFirst("\\?.*", ""), body);
        out.write(("HTTP/1.1 " + r.code + " \r\nContent-Type: " + r.type + "\r\nContent-Length: "
            + r.body.length + "\r\n\r\n").getBytes(ISO_8859_1));
        out.write(r.body);
        out.flush();
      }
    } catch (IOException | RuntimeException e) {
      // the client went away or sent something this stand-in does not speak; drop the connection
    }
  }

  private record Reply(int code, String type, byte[] body) {}

  private Reply handle(String method, String host, String path, byte[] body) throws IOException {
    log(method + " " + host + path);
    if (DOWN.contains(host)) return new Reply(503, "text/plain", new byte[0]);
    if (method.equals("POST") && path.equals("/dns-query")) return new Reply(200, "application/dns-message", dns(body));
    Path file = webRoot.resolve(path.substring(1)).normalize();
    if (!method.equals("GET") || !file.startsWith(webRoot) || !Files.isRegularFile(file)) {
      return new Reply(404, "text/plain", new byte[0]);
    }
    String type = URLConnection.guessContentTypeFromName(file.toString());
    return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
  }

  /** Answers one DNS query: HTTPS records from ZONE, signed (AD + RRSIG); SERVFAIL; or NXDOMAIN. */
  static byte[] dns(byte[] wire) throws IOException {
    Message query = new Message(wire), reply = new Message(query.getHeader().getID());
    Record q = query.getQuestion();
    reply.getHeader().setFlag(Flags.QR);
    reply.getHeader().setFlag(Flags.RD);
    reply.getHeader().setFlag(Flags.RA);
    reply.addRecord(q, Section.QUESTION);
    reply.addRecord(new OPTRecord(4096, 0, 0, ExtendedFlags.DO), Section.ADDITIONAL);
    String data = ZONE.get(q.getName().toString().toLowerCase(Locale.ROOT));
    if (data == null) {
      reply.getHeader().setRcode(Rcode.NXDOMAIN);
    } else if (data.equals("SERVFAIL")) {
      reply.getHeader().setRcode(Rcode.SERVFAIL);
    } else if (q.getType() == Type.HTTPS) { // other types of a known name: NOERROR, no data
      reply.addRecord(Record.fromString(q.getName(), Type.HTTPS, DClass.IN, 300, data, Name.root), Section.ANSWER);
      reply.addRecord(new RRSIGRecord(q.getName(), DClass.IN, 300, Type.HTTPS, DNSSEC.Algorithm.ECDSAP256SHA256,
          300, Instant.now().plusSeconds(86400), Instant.now().minusSeconds(86400), 4711,
          Name.fromConstantString("test."), new byte[64]), Section.ANSWER);
      reply.getHeader().setFlag(Flags.AD);
    }
    return reply.toWire();
  }

  private static String readLine(InputStream in) throws IOException { // "" at end of stream
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') line.append((char) c);
    return line.toString();
  }

}
