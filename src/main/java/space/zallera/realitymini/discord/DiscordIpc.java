/*
 * Connects to the local Discord client over a Windows named pipe or a Unix domain socket and
 * exchanges length-prefixed JSON frames with it. connect() walks endpoint indexes 0 to 9 and, for
 * each index, every path from candidates(), opening each and running the handshake until one
 * succeeds. After that, send() writes one command frame and blocks for one reply frame, turning a
 * close opcode or an ERROR event into an IOException. Framing lives in encode() and read(), and
 * close() releases the underlying pipe or socket.
 */
package space.zallera.realitymini.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The wire under Discord Rich Presence: local IPC to the Discord client.
 *
 * <p>Framing is {@code opcode:u32-le length:u32-le utf8-json}, one frame a
 * message.
 */
public final class DiscordIpc implements Closeable {
	static final int OP_HANDSHAKE = 0;
	static final int OP_FRAME = 1;
	static final int OP_CLOSE = 2;

	/** Largest frame accepted from Discord. */
	private static final int MAX_FRAME = 1 << 20;

	private final InputStream in;
	private final OutputStream out;
	/**
	 * The pipe file or socket channel behind both streams. close() closes this to end the
	 * connection.
	 */
	private final Closeable channel;

	DiscordIpc(InputStream in, OutputStream out, Closeable channel) {
		this.in = in;
		this.out = out;
		this.channel = channel;
	}

	/** Connects to Discord and performs the handshake as {@code clientId}. */
	public static DiscordIpc connect(String clientId) throws IOException {
		// Starts as a generic error, so a machine with no endpoints still throws something. After
		// that it holds the most recent failure.
		IOException last = new IOException("Discord is not running");
		for (int i = 0; i < 10; i++) {
			for (String candidate : candidates(i)) {
				try {
					DiscordIpc ipc = open(candidate);
					try {
						ipc.handshake(clientId);
						return ipc;
					} catch (IOException e) {
						// A half-open socket lingers if we never close it.
						ipc.close();
						// The rethrown handshake error is caught by the outer catch, which records
						// it and moves on to the next candidate.
						throw e;
					}
				} catch (IOException e) {
					last = e;
				}
			}
		}
		// Only the last failure is reported, for example the missing-socket error for the final
		// path tried.
		throw last;
	}

	private static boolean windows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * Every place the IPC endpoint with this index might live: the named pipe on
	 * Windows, otherwise the plain, Flatpak and Snap locations under each temp root.
	 */
	static List<String> candidates(int index) {
		String name = "discord-ipc-" + index;
		List<String> paths = new ArrayList<>();
		if (windows()) {
			paths.add("\\\\.\\pipe\\" + name);
			return paths;
		}

		// Each set, non-blank variable adds a root, and /tmp is always appended. With only TMPDIR
		// set there are two roots and six paths, tried in that order.
		List<String> roots = new ArrayList<>();
		for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
			String value = System.getenv(env);
			if (value != null && !value.isBlank()) {
				roots.add(value);
			}
		}
		roots.add("/tmp");
		for (String root : roots) {
			paths.add(Path.of(root, name).toString());
			paths.add(Path.of(root, "app", "com.discordapp.Discord", name).toString());
			paths.add(Path.of(root, "snap.discord", name).toString());
		}
		return paths;
	}

	/**
	 * Opens the named pipe on Windows, otherwise a Unix socket. A missing socket
	 * is refused before connecting.
	 */
	private static DiscordIpc open(String location) throws IOException {
		if (windows()) {
			// The pipe is opened as a read-write file, and both streams share its one channel.
			RandomAccessFile pipe = new RandomAccessFile(location, "rw");
			return new DiscordIpc(Channels.newInputStream(pipe.getChannel()),
					Channels.newOutputStream(pipe.getChannel()), pipe);
		}
		Path path = Path.of(location);
		// A path that doesn't exist fails here with its own message, before any socket is opened.
		if (!Files.exists(path)) {
			throw new IOException("No socket at " + path);
		}
		SocketChannel socket = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			socket.connect(UnixDomainSocketAddress.of(path));
		} catch (IOException e) {
			// The channel is closed on a failed connect so no descriptor is left open.
			socket.close();
			throw e;
		}
		return new DiscordIpc(Channels.newInputStream(socket), Channels.newOutputStream(socket), socket);
	}

	void handshake(String clientId) throws IOException {
		JsonObject hello = new JsonObject();
		hello.addProperty("v", 1);
		hello.addProperty("client_id", clientId);
		write(OP_HANDSHAKE, hello);

		// Any reply other than a close frame counts as success. The reply body is not inspected.
		Frame reply = read();
		if (reply.opcode() == OP_CLOSE) {
			throw new IOException("Discord refused the connection: " + reply.json());
		}
	}

	/**
	 * Sends one command and returns Discord's reply. Throws when Discord closes
	 * the connection or answers with an error event.
	 */
	public JsonObject send(JsonObject command) throws IOException {
		write(OP_FRAME, command);
		Frame reply = read();
		if (reply.opcode() == OP_CLOSE) {
			throw new IOException("Discord closed the connection");
		}
		// A reply body that isn't a JSON object makes getAsJsonObject throw an unchecked exception
		// rather than an IOException.
		JsonObject body = JsonParser.parseString(reply.json()).getAsJsonObject();
		// Replies usually carry "evt": null, which is not an error.
		if (body.has("evt") && body.get("evt").isJsonPrimitive()
				&& "ERROR".equals(body.get("evt").getAsString())) {
			throw new IOException("Discord rejected the command: " + body.get("data"));
		}
		return body;
	}

	/**
	 * Synchronized so frames written from two threads are each written whole. Reads are not
	 * synchronized.
	 */
	synchronized void write(int opcode, JsonObject payload) throws IOException {
		out.write(encode(opcode, payload.toString()));
		out.flush();
	}

	static byte[] encode(int opcode, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		// The 8-byte header comes first, then the body. For opcode 1 and the body "{}", the frame
		// is 10 bytes: 01 00 00 00, then 02 00 00 00, then the two body bytes.
		ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(opcode).putInt(body.length).put(body);
		return frame.array();
	}

	Frame read() throws IOException {
		ByteBuffer header = ByteBuffer.wrap(readFully(8)).order(ByteOrder.LITTLE_ENDIAN);
		int opcode = header.getInt();
		int length = header.getInt();
		// The length is read as a signed int, so a value with the top bit set shows as negative
		// and is rejected, as is anything above 1,048,576 bytes. The check runs before the body
		// buffer is allocated.
		if (length < 0 || length > MAX_FRAME) {
			throw new IOException("Bad frame length " + length);
		}
		return new Frame(opcode, new String(readFully(length), StandardCharsets.UTF_8));
	}

	private byte[] readFully(int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		while (off < n) {
			// read may return fewer bytes than asked, so the loop continues until n bytes have
			// arrived. A return of -1 means the other side closed.
			int r = in.read(buf, off, n - off);
			if (r < 0) {
				throw new EOFException("Discord closed the pipe");
			}
			off += r;
		}
		return buf;
	}

	@Override
	public void close() {
		try {
			// Close errors are swallowed, so close() never throws.
			channel.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * json is the raw frame body, not yet parsed. handshake() looks only at the opcode.
	 */
	record Frame(int opcode, String json) {
	}
}
