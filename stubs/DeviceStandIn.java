/*
 * A plain stand-in for the karaoke sound processor that the app controls, and for the server that
 * NetTransportWorker links to: both are at the address of the system property device.ip, port
 * 25000. It is no copy of the real device: it does the device's part as the app's code shows it.
 * It keeps a parameter block laid out at the offsets that the app reads for its device type,
 * stores the levels that it is sent, saves and recalls them as modes, and prints each frame it
 * gets by name, and any text.
 *
 * Run: java stubs/DeviceStandIn.java [type 0-3] [six-digit password]
 * Each line typed on its standard input goes to every connected client as a line of text.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {
	public static final int PORT = 25000;
	/** Where each type keeps its lock (+5), key (+2..+4) and music, mic, effect (+7..+9). */
	static final int[] BASE = {572, 712, 682, 708};
	static final String[] LEVELS = {"music", "mic", "effect"};
	static final byte[] INFO = {(byte) 0xFC, (byte) 0xFD, (byte) 0xCC, (byte) 0xDD, 0, 0, (byte) 0xFE, (byte) 0xFF};

	public final int base, delay, repeat, echoVolume, reverb, reverbVolume, max, standby;
	/** The parameter block's data, as the app holds it after the 8-byte header. */
	public final byte[] data = new byte[1016];
	final byte[][] modes = new byte[4][];
	/** The name of each frame heard, and each line of text, in order. */
	public final List<String> heard = new CopyOnWriteArrayList<String>();
	public final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	final ServerSocket server;
	final Thread acceptor = new Thread(this::accept);

	public DeviceStandIn(int type, String password) throws IOException {
		boolean c6 = type == 0;
		base = BASE[type];
		delay = c6 ? 116 : 208;
		repeat = c6 ? 120 : 204;
		echoVolume = c6 ? 98 : 199;
		reverb = c6 ? 151 : 246;
		reverbVolume = c6 ? 144 : 239;
		max = c6 ? 566 : 671;
		standby = c6 ? 563 : 668;
		byte[] levels = {90, 80, 70, 30, 20, 10, 50, 40, 35};
		for (int i = 0; i < 3; i++) {
			data[max + i] = levels[i];
			data[standby + i] = levels[3 + i];
			data[base + 7 + i] = levels[6 + i];
		}
		data[delay] = (byte) 200;
		data[repeat] = 45;
		data[echoVolume] = 60;
		data[reverb] = 4;
		data[reverbVolume] = 55;
		if (password != null) {
			data[base + 5] = 1;
			for (int i = 0; i < 3; i++)
				data[base + 2 + i] = (byte) ((password.charAt(2 * i) - '0') | (password.charAt(2 * i + 1) - '0') << 4);
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(PORT));
		acceptor.start();
	}

	void accept() {
		try {
			while (true) {
				Socket client = server.accept();
				clients.add(client);
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Frames start with FC FD and are 8 bytes long; anything else is read as a line of text. */
	void serve(Socket client) {
		try (Socket closed = client) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			OutputStream out = client.getOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0xFC) {
					byte[] frame = new byte[8];
					frame[0] = (byte) b;
					in.readFully(frame, 1, 7);
					frame(frame, out);
				} else {
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					for (; b >= 0 && b != '\n'; b = in.read())
						line.write(b);
					heard.add("text: " + line.toString("UTF-8"));
					System.out.println("text: " + line.toString("UTF-8"));
				}
			}
		} catch (IOException e) {
			// the client went away
		}
		clients.remove(client);
	}

	synchronized void frame(byte[] f, OutputStream out) throws IOException {
		int op = f[3] & 0xff, v = f[5];
		String name;
		if (f[2] == 6 && op == 0xBB) {
			name = "device info";
			out.write(INFO);
		} else if (f[2] == 5 && op == 0xBB) {
			name = "parameters";
			byte[] block = new byte[8 + data.length];
			System.arraycopy(f, 0, block, 0, 8);
			System.arraycopy(data, 0, block, 8, data.length);
			out.write(block);
		} else if (f[2] == 2 && op == 0xCC) {
			name = "disconnect";
		} else if (f[2] == 8 && op >= 0xCD && op <= 0xD5) {
			int group = (op - 0xCD) / 3, i = (op - 0xCD) % 3;
			data[(group == 0 ? standby : group == 1 ? max : base + 7) + i] = (byte) v;
			name = (group == 0 ? "standby " : group == 1 ? "max " : "") + LEVELS[i] + " " + v;
		} else if (f[2] == 8 && op == 0xDC) {
			modes[v] = data.clone();
			name = "save mode " + (v + 1);
		} else if (f[2] == 8 && op == 0xE9) {
			name = "save mode " + (v + 1) + ", second frame";
		} else if (f[2] == 8 && op == 0xDD) {
			if (modes[v] != null)
				System.arraycopy(modes[v], 0, data, 0, data.length);
			name = "recall mode " + (v + 1);
		} else if (f[2] == 7 && op == 0xB3) {
			data[delay] = f[5];
			data[delay + 1] = f[4];
			name = "delay " + ((f[4] & 0xff) << 8 | (f[5] & 0xff));
		} else if (f[2] == 7 && op == 0xB4) {
			name = "delay, second frame";
		} else if (f[2] == 7 && op == 0xB1) {
			data[repeat] = (byte) v;
			name = "repeat " + v;
		} else if (f[2] == 7 && op == 0xB2) {
			name = "repeat, second frame";
		} else if (f[2] == 7 && op == 0xAD) {
			data[echoVolume] = (byte) v;
			name = "echo volume " + v;
		} else if (f[2] == 7 && op == 0xBE) {
			data[reverb] = (byte) v;
			name = "reverb " + v;
		} else if (f[2] == 7 && op == 0xB7) {
			data[reverbVolume] = (byte) v;
			name = "reverb volume " + v;
		} else {
			name = "unknown";
		}
		heard.add(name);
		StringBuilder hex = new StringBuilder();
		for (byte x : f)
			hex.append(String.format("%02X ", x));
		System.out.println(hex + " " + name);
	}

	/** Sends a line of text to every connected client. */
	public void send(String line) throws IOException {
		for (Socket client : clients)
			client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Returns once the port is free: a blocked accept lets the socket go only when it returns. */
	public void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
		for (Socket client : clients) {
			client.setSoLinger(true, 0); // gone at once, as when the device is switched off
			client.close();
		}
	}

	public static void main(String[] args) throws IOException {
		DeviceStandIn device = new DeviceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
		System.out.println("device stand-in listening on port " + PORT);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null; )
			device.send(line);
	}
}
