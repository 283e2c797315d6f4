// Stand-in for a TV on the home network (a DLNA media renderer), which no machine here has. On
// 127.0.0.1 it answers SSDP M-SEARCH for AVTransport on a UDP port with the LOCATION of its device
// description, serves that description and takes SOAP calls to its AVTransport (SetAVTransportURI,
// Play, Pause, Stop, Seek, GetTransportInfo, GetPositionInfo) and RenderingControl (GetVolume,
// SetVolume). It "plays" by fetching the URI it was given while its position clock runs; stop()
// makes it stop answering, as a TV that was switched off.
package com.velsatia.tube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer {
  static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1", RC = "urn:schemas-upnp-org:service:RenderingControl:1";

  final String name;
  final HttpServer http;
  final DatagramSocket ssdp;
  /** What the controller set and the transport's state, as a renderer keeps them. */
  public volatile String uri, state = "NO_MEDIA_PRESENT";
  public volatile int volume = 20;
  /** Bytes fetched from the URI being played. */
  public volatile long fetched;
  private long posMs, clockAt;
  private Thread fetch;

  private DlnaRenderer(String name) throws Exception {
    this.name = name;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
    ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::answerSearches, "dlna-ssdp");
    t.setDaemon(true);
    t.start();
  }

  /** Starts a renderer with that friendly name on free ports of 127.0.0.1. */
  public static DlnaRenderer start(String name) throws Exception { return new DlnaRenderer(name); }

  /** The UDP port where it answers SSDP searches (the "ssdpPort" setting). */
  public int ssdpPort() { return ssdp.getLocalPort(); }

  public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  /** The TV goes away: no more answers to searches or SOAP calls. */
  public void stop() {
    ssdp.close();
    http.stop(0);
    synchronized (this) { if (fetch != null) fetch.interrupt(); }
  }

  /** Where the clock stands now, in ms. */
  public synchronized long pos() {
    return posMs + ("PLAYING".equals(state) ? System.currentTimeMillis() - clockAt : 0);
  }

  void answerSearches() {
    byte[] buf = new byte[2048];
    while (!ssdp.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        ssdp.receive(p);
        String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(req);
        // Only searches whose ST is the AVTransport service or ssdp:all get an answer, sent
        // unicast to the searcher. A UPnP renderer also answers searches for its device type,
        // upnp:rootdevice and its uuid, and announces itself with multicast NOTIFY messages, which
        // this never sends.
        if (!req.startsWith("M-SEARCH") || !st.find() || !(st.group(1).equals(AVT) || st.group(1).equals("ssdp:all"))) continue;
        byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + base() + "/description.xml\r\n"
            + "SERVER: Linux/1.0 UPnP/1.0 DlnaRenderer/1.0\r\nST: " + AVT + "\r\nUSN: uuid:tube-renderer::" + AVT + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8);
        ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
      } catch (Exception ignored) {}
    }
  }

  void handle(HttpExchange x) throws java.io.IOException {
    try {
      String p = x.getRequestURI().getPath();
      if (p.equals("/description.xml")) {
        // Each service lists only its controlURL. A UPnP device description also gives each
        // service's SCPDURL and eventSubURL, and this serves neither a service description nor
        // event subscriptions.
        send(x, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name + "</friendlyName>"
            + "<UDN>uuid:tube-renderer</UDN><serviceList>"
            + "<service><serviceType>" + AVT + "</serviceType><controlURL>/AVTransport/control</controlURL></service>"
            + "<service><serviceType>" + RC + "</serviceType><controlURL>/RenderingControl/control</controlURL></service>"
            + "</serviceList></device></root>");
        return;
      }
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher a = Pattern.compile("#(\\w+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("SOAPACTION")));
      if (!"POST".equals(x.getRequestMethod()) || !a.find()) { send(x, 404, ""); return; }
      String action = a.group(1), service = p.startsWith("/AVTransport") ? AVT : RC;
      String out = service == AVT ? transport(action, body) : rendering(action, body);
      if (out == null) { fault(x, 401, "Invalid Action"); return; }
      send(x, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
          + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + service
          + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    } catch (UpnpError e) {
      fault(x, e.code, e.getMessage());
    } catch (Exception e) {
      fault(x, 501, String.valueOf(e));
    }
  }

  /** AVTransport's actions; null for one it doesn't have. */
  synchronized String transport(String action, String body) throws Exception {
    switch (action) {
      case "SetAVTransportURI": {
        String u = arg(body, "CurrentURI");
        if (u == null || !u.startsWith("http")) throw new UpnpError(716, "Resource not found");
        halt(); uri = u; state = "STOPPED"; posMs = 0;
        return "";
      }
      case "Play":
        if (uri == null) throw new UpnpError(701, "Transition not available");
        if (state.equals("PAUSED_PLAYBACK")) { state = "PLAYING"; clockAt = System.currentTimeMillis(); }
        else if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) play(uri);
        return "";
      case "Pause":
        if (!state.equals("PLAYING")) throw new UpnpError(701, "Transition not available");
        posMs = pos(); state = "PAUSED_PLAYBACK";
        return "";
      case "Stop":
        halt(); if (uri != null) state = "STOPPED"; posMs = 0;
        return "";
      case "Seek": {
        // The InstanceID and Unit arguments are ignored, and Target is always read as h:mm:ss. A
        // renderer honours Unit, which can also name units such as ABS_TIME or TRACK_NR.
        long to = hmsMs(arg(body, "Target"));
        if (uri == null || to < 0) throw new UpnpError(711, "Illegal seek target");
        posMs = to; clockAt = System.currentTimeMillis();
        return "";
      }
      case "GetTransportInfo":
        return "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
      case "GetPositionInfo":
        // TrackDuration is always 0:00:00 here, where a renderer reports the length of the media
        // it plays.
        return "<Track>" + (uri == null ? 0 : 1) + "</Track><TrackDuration>0:00:00</TrackDuration><TrackMetaData></TrackMetaData>"
            + "<TrackURI>" + xmlEscape(uri) + "</TrackURI><RelTime>" + hms(pos()) + "</RelTime><AbsTime>" + hms(pos()) + "</AbsTime>"
            + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
    }
    return null;
  }

  /** RenderingControl's actions; null for one it doesn't have. */
  synchronized String rendering(String action, String body) throws Exception {
    switch (action) {
      case "GetVolume": return "<CurrentVolume>" + volume + "</CurrentVolume>";
      case "SetVolume":
        int v = Integer.parseInt(arg(body, "DesiredVolume"));
        if (v < 0 || v > 100) throw new UpnpError(402, "Invalid Args");
        volume = v;
        return "";
    }
    return null;
  }

  /** Fetches the media as a TV does: buffering until the first bytes come, then the clock runs. */
  private void play(String u) {
    state = "TRANSITIONING";
    fetched = 0;
    fetch = new Thread(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(15000);
        if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
          byte[] b = new byte[65536];
          for (int n; (n = in.read(b)) > 0 && !Thread.currentThread().isInterrupted(); ) {
            synchronized (this) {
              if (fetch != Thread.currentThread()) return;
              fetched += n;
              if (state.equals("TRANSITIONING")) { state = "PLAYING"; clockAt = System.currentTimeMillis(); }
            }
          }
        }
      } catch (Exception e) {
        synchronized (this) { if (fetch == Thread.currentThread() && fetched == 0) state = "STOPPED"; }
      }
    }, "dlna-fetch");
    fetch.setDaemon(true);
    fetch.start();
  }

  private void halt() { if (fetch != null) fetch.interrupt(); fetch = null; }

  static final class UpnpError extends Exception {
    final int code;
    UpnpError(int code, String desc) { super(desc); this.code = code; }
  }

  static String arg(String body, String tag) {
    Matcher m = Pattern.compile("(?s)<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">").matcher(body);
    return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim() : null;
  }

  static String xmlEscape(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  static String hms(long ms) { long s = ms / 1000; return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

  static long hmsMs(String s) {
    try {
      String[] p = s.split(":");
      return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + (long) Double.parseDouble(p[2])) * 1000;
    } catch (Exception e) { return -1; }
  }

  static void fault(HttpExchange x, int code, String desc) throws java.io.IOException {
    send(x, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
        + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
        + "<errorCode>" + code + "</errorCode><errorDescription>" + xmlEscape(desc) + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
  }

  static void send(HttpExchange x, int code, String body) throws java.io.IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    x.close();
  }
}
