// A stand-in for the SHOUTcast-style stream server the app plays from, for this machine only (localhost).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves one audio file three ways on the loopback address: /track.wav (the file), /live (the
 * file sent over and over in real time, a live stream that lasts until the listener disconnects)
 * and /7.html (the SHOUTcast status line "current,status,peak,max,unique,bitrate,title" of /live).
 * Run it with: java stubs/StreamServer.java port [audio-file]
 */
public final class StreamServer {
    private static final String DEFAULT_AUDIO = "src/main/assets/Audio447711/tone_a.wav";
    private static final int LISTENER_LIMIT = 32;
    private static final int SLICES_PER_SECOND = 10;

    private final byte[] audio;
    private final int byteRate;
    private final String title;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private StreamServer(Path file) throws IOException {
        audio = Files.readAllBytes(file);
        byteRate = byteRate(audio);
        title = file.getFileName().toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StreamServer.java port [audio-file]");
            System.exit(2);
        }
        Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_AUDIO);
        HttpServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("Streaming " + file + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts a server for the audio file on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port, Path file) throws IOException {
        StreamServer stream = new StreamServer(file);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stream::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/track.wav":
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, audio.length);
                    exchange.getResponseBody().write(audio);
                    break;
                case "/live":
                    live(exchange);
                    break;
                case "/7.html":
                    byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the audio over and over at its byte rate; the listener counts while connected. */
    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            int slice = Math.max(byteRate / SLICES_PER_SECOND, 1);
            while (true) {
                for (int offset = 0; offset < audio.length; offset += slice) {
                    body.write(audio, offset, Math.min(slice, audio.length - offset));
                    body.flush();
                    Thread.sleep(1000L / SLICES_PER_SECOND);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private synchronized String status() {
        return listeners + ",1," + peakListeners + "," + LISTENER_LIMIT + "," + uniqueListeners.size() + ","
                + byteRate * 8 / 1000 + "," + title;
    }

    /** The byte rate of a WAV file's "fmt " chunk. */
    private static int byteRate(byte[] wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int chunk = 12; chunk + 8 <= wav.length; chunk += 8 + ((data.getInt(chunk + 4) + 1) & ~1)) {
            if (new String(wav, chunk, 4, StandardCharsets.US_ASCII).equals("fmt ")) {
                return data.getInt(chunk + 16);
            }
        }
        throw new IOException("not a WAV file: no fmt chunk");
    }
}
