/*
 * STAND-IN for the app's media server (the web host of the song files and the SHOUTcast radio
 * server of the live stream), which is not part of this project. It runs on this machine only:
 *   GET /media/<name>  a file of stubs/media, with its length and an audio MIME type
 *   GET /page.html     a text/html page (what a server that is not serving audio answers)
 *   GET /stream        the live stream: stubs/media/stream.wav sent in a loop at its own byte rate
 *   GET /7.html        the SHOUTcast status line, computed from the stream's listeners:
 *                      current,status,peak,max,unique,bitrate,title
 * The track URLs in res/values/arrays.xml point at http://localhost:8612/.
 */
package com.obrevik.laguindiapopuler.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
	public static final int PORT = 8612;
	/** Listener slots the stream offers. */
	public static final int MAX_LISTENERS = 32;
	public static final String STREAM_TITLE = "Tones, live, all day";

	/** Milliseconds to wait after each 4 KiB of a /media file, so a transfer can be caught midway. */
	public volatile int delayPerChunkMs;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** Connected stream clients by address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int current;
	private int peak;

	public MediaServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setExecutor(executor);
		server.createContext("/media/", this::serveFile);
		server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html><body>Not audio</body></html>"));
		server.createContext("/stream", this::serveStream);
		server.createContext("/7.html", exchange -> send(exchange, "text/html", "<html><body>" + status() + "</body></html>"));
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The status line: current listeners, 1 (online), peak, max, unique addresses, kbit/s, title. */
	public synchronized String status() {
		// The second field is always 1 here. A SHOUTcast server reports 0 there while no source
		// feeds its stream.
		return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate() + "," + STREAM_TITLE;
	}

	private int bitrate() {
		// Bytes 28..31 of a WAV header hold its byte rate.
		byte[] header = new byte[32];
		try (java.io.InputStream in = new java.io.FileInputStream(new File(folder, "stream.wav"))) {
			in.read(header);
		} catch (IOException e) {
			return 0;
		}
		int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
		return byteRate * 8 / 1000;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		answer(exchange, file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream", data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; offset < data.length; offset += 4096) {
				out.write(data, offset, Math.min(4096, data.length - offset));
				out.flush();
				if (delayPerChunkMs > 0) {
					Thread.sleep(delayPerChunkMs);
				}
			}
		} catch (IOException | InterruptedException e) {
			// The client went away.
		}
		exchange.close();
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			// Every request is served and counted, even past MAX_LISTENERS. A SHOUTcast server
			// turns listeners away once all its slots are taken.
			listeners.merge(address, 1, Integer::sum);
			peak = Math.max(peak, ++current);
		}
		byte[] data = Files.readAllBytes(new File(folder, "stream.wav").toPath());
		int bytesPerTenth = bitrate() * 1000 / 8 / 10;
		answer(exchange, "audio/wav", 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; ; offset = (offset + bytesPerTenth) % data.length) {
				out.write(data, offset, Math.min(bytesPerTenth, data.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			synchronized (this) {
				current--;
				if (listeners.merge(address, -1, Integer::sum) == 0) {
					listeners.remove(address);
				}
			}
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		answer(exchange, type, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	/**
	 * Sends the headers of a 200 answer of that type and length (0: until closed). No connection is
	 * kept open after its answer, so none outlives stop().
	 */
	private static void answer(HttpExchange exchange, String type, long length) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, length);
	}
}
