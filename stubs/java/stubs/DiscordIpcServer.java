/*
 * Stand-in for a local Discord client, for runs and tests only: listens on the Unix socket
 * discord-ipc-0 (under XDG_RUNTIME_DIR, else TMPDIR, else /tmp, or the path given) and speaks the
 * frame format DiscordIpc uses (opcode u32-le, length u32-le, UTF-8 JSON). A handshake is answered
 * with a READY dispatch; each command frame is printed, kept in commands(), and answered with its
 * own cmd and nonce. Nothing is shown anywhere.
 */
package stubs;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DiscordIpcServer {
    private final Path socket;
    private final ServerSocketChannel server;
    private final List<JsonObject> commands = new CopyOnWriteArrayList<>();

    public DiscordIpcServer(Path socket) throws IOException {
        this.socket = socket;
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread accept = new Thread(this::acceptLoop, "discord-stub");
        accept.setDaemon(true);
        accept.start();
    }

    public static Path defaultSocket() {
        for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR"}) {
            String value = System.getenv(env);
            if (value != null && !value.isBlank()) return Path.of(value, "discord-ipc-0");
        }
        return Path.of("/tmp", "discord-ipc-0");
    }

    /** Every command frame received so far, in order. */
    public List<JsonObject> commands() {
        return commands;
    }

    public void stop() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel client = server.accept();
                Thread t = new Thread(() -> serve(client), "discord-stub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer header = readFully(client, 8).order(ByteOrder.LITTLE_ENDIAN);
                int opcode = header.getInt();
                int length = header.getInt();
                JsonObject body = JsonParser.parseString(
                        StandardCharsets.UTF_8.decode(readFully(client, length)).toString()).getAsJsonObject();
                JsonObject reply = new JsonObject();
                if (opcode == 0) {
                    reply.addProperty("cmd", "DISPATCH");
                    reply.addProperty("evt", "READY");
                    JsonObject data = new JsonObject();
                    data.addProperty("v", body.has("v") ? body.get("v").getAsInt() : 1);
                    reply.add("data", data);
                } else if (opcode == 1) {
                    commands.add(body);
                    System.out.println("discord " + body);
                    reply.add("cmd", body.get("cmd"));
                    reply.add("nonce", body.get("nonce"));
                    reply.add("evt", null);
                    reply.add("data", body.getAsJsonObject("args").get("activity"));
                } else {
                    return;
                }
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(8 + out.length).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(1).putInt(out.length).put(out).flip();
                while (frame.hasRemaining()) client.write(frame);
            }
        } catch (IOException | RuntimeException e) {
            // The client went away
        }
    }

    private static ByteBuffer readFully(SocketChannel client, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n);
        while (buf.hasRemaining()) {
            if (client.read(buf) < 0) throw new IOException("closed");
        }
        return buf.flip();
    }

    public static void main(String[] args) throws Exception {
        Path socket = args.length > 0 ? Path.of(args[0]) : defaultSocket();
        new DiscordIpcServer(socket);
        System.out.println("Discord stand-in listening on " + socket);
        Thread.currentThread().join();
    }
}
