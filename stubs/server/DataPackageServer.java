/*
 * Replacement for the data-package host (a server that cannot be had here): a small HTTP file
 * server on loopback that serves one file, answers a Range request with 206 and the rest of the
 * file, and can be told to fail requests, to ignore ranges, or to hold a response after some bytes.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataPackageServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer http;
    private final java.io.File file;
    /** The Range header of every request, "" when it had none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile int failing;
    private volatile boolean ignoreRanges;
    private volatile long holdAfter = -1;
    private volatile CountDownLatch hold = new CountDownLatch(0);

    public DataPackageServer(int port, java.io.File file) throws IOException {
        this.file = file;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        hold.countDown();
        http.stop(0);
    }

    /** The next {@code count} requests are answered 503. */
    public void failNext(int count) {
        failing = count;
    }

    /** Answers every request with the whole file and 200, whatever Range it asks for. */
    public void ignoreRanges(boolean ignore) {
        ignoreRanges = ignore;
    }

    /** The next response stops after {@code bytes} bytes until {@link #release()} is called. */
    public void holdAfter(long bytes) {
        hold = new CountDownLatch(1);
        holdAfter = bytes;
    }

    public void release() {
        hold.countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        if (failing > 0) {
            failing--;
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        Matcher matcher = range == null || ignoreRanges ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - from);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        long pauseAt = holdAfter;
        holdAfter = -1;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            long sent = 0;
            int read;
            while ((read = in.read(buffer, 0, (int) Math.min(buffer.length, pauseAt > sent ? pauseAt - sent : buffer.length))) > 0) {
                out.write(buffer, 0, read);
                sent += read;
                if (sent == pauseAt) {
                    out.flush();
                    hold.await(30, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away, as a paused download does.
        } finally {
            exchange.close();
        }
    }
}
