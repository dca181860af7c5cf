package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the decoding server (which in real use holds the security module that decrypts the
 * card), on the loopback address and a free port. Each frame is 6 hex digits of byte count, then a
 * message: preamble, 2-byte length, payload, XOR checksum. On the SDK's select (A, 20 02) it sends
 * the card SELECT in a B message and answers A 00 00 9f; on read (A, 30 01) it reads the card's whole
 * record with READ BINARY, a chunk a B message, and answers A with status 00 00 90, the text and
 * photo lengths and the record, or with 00 00 41 when the card answers with an error.
 */
public class DecodeServer implements Closeable {

    private static final byte[] PREFIX_A = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69};
    private static final byte[] PREFIX_B = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x5a, (byte) 0xa5};
    private static final int TEXT_LEN = 256;
    private static final int CHUNK = 128;

    private final ServerSocket serverSocket;

    public DecodeServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    public String host() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] payload = readPayload(in, PREFIX_A);
                if (payload[0] == 0x20) {
                    transceive(in, out, new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x02});
                    send(out, PREFIX_A, new byte[]{0x00, 0x00, (byte) 0x9f});
                } else if (payload[0] == 0x30) {
                    send(out, PREFIX_A, readRecord(in, out));
                }
            }
        } catch (IOException e) {
            // the SDK closed the connection
        }
    }

    private byte[] readRecord(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (int offset = 0; ; offset += CHUNK) {
            byte[] answer = transceive(in, out, new byte[]{0x00, (byte) 0xb0, (byte) (offset >> 8), (byte) offset, (byte) CHUNK});
            int n = answer.length - 2;
            if (n < 0 || answer[n] != (byte) 0x90 || answer[n + 1] != 0x00) {
                return new byte[]{0x00, 0x00, 0x41};
            }
            record.write(answer, 0, n);
            if (n < CHUNK) {
                break;
            }
        }
        byte[] data = record.toByteArray();
        int textLen = Math.min(TEXT_LEN, data.length);
        int picLen = data.length - textLen;
        byte[] head = {0x00, 0x00, (byte) 0x90, (byte) (textLen >> 8), (byte) textLen, (byte) (picLen >> 8), (byte) picLen};
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(head);
        result.write(data);
        return result.toByteArray();
    }

    /** Sends the card a command through the SDK and returns the card's answer. */
    private byte[] transceive(DataInputStream in, OutputStream out, byte[] command) throws IOException {
        send(out, PREFIX_B, command);
        return readPayload(in, PREFIX_B);
    }

    /** Reads frames until one with the given preamble comes, and returns its payload. */
    private static byte[] readPayload(DataInputStream in, byte[] preamble) throws IOException {
        while (true) {
            byte[] length = new byte[6];
            in.readFully(length);
            byte[] message = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
            in.readFully(message);
            if (message.length >= 8 && Arrays.equals(Arrays.copyOf(message, 5), preamble)) {
                return Arrays.copyOfRange(message, 7, message.length - 1);
            }
        }
    }

    private static void send(OutputStream out, byte[] preamble, byte[] payload) throws IOException {
        int len = payload.length + 1;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(preamble);
        message.write(len >> 8);
        message.write(len);
        message.write(payload);
        byte crc = 0;
        byte[] body = message.toByteArray();
        for (int i = preamble.length; i < body.length; i++) {
            crc ^= body[i];
        }
        message.write(crc);
        out.write(String.format("%06x", message.size()).getBytes(StandardCharsets.US_ASCII));
        out.write(message.toByteArray());
        out.flush();
    }
}
