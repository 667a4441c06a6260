// Stand-in for the mail server that receives the app's report emails (SendEmail speaks SMTP):
// a small SMTP server on 127.0.0.1 that accepts every message and keeps it (raw text) in memory.
package com.zalrotia.standin.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInSmtpServer {
    private final ServerSocket serverSocket;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private StandInSmtpServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "stand-in-smtp");
        thread.setDaemon(true);
        thread.start();
    }

    public static StandInSmtpServer start(int port) throws IOException {
        return new StandInSmtpServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /**
     * Every message received so far, as sent after DATA (headers and MIME body).
     */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                // closed, or a client went away
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        reply(out, "220 127.0.0.1 stand-in SMTP ready");
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
            // Only the first four letters of a command are matched, and the order of commands is
            // never checked, so DATA is taken even with no MAIL or RCPT before it; an RFC 5321
            // server answers 503 to a bad sequence.
            switch (command) {
                case "EHLO":
                case "HELO":
                    reply(out, "250 127.0.0.1");
                    break;
                case "DATA":
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                    }
                    messages.add(data.toString());
                    reply(out, "250 OK");
                    break;
                case "QUIT":
                    reply(out, "221 Bye");
                    return;
                // Unknown commands also get 250 OK here, where a real server answers 500.
                default:
                    // MAIL FROM, RCPT TO, RSET, NOOP
                    reply(out, "250 OK");
                    break;
            }
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
