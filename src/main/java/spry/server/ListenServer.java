/*
 * Receives files over TCP into a folder. It keeps at most one ServerSocket per process through the
 * singleton. run opens the socket and starts a daemon thread that accepts connections one at a
 * time and hands each to receive. receive reads a newline-ended name, then copies the rest of the
 * stream into that folder. stop closes the socket, which makes the blocked accept throw and the
 * loop end. run and stop are synchronized on the instance, so they cannot interleave.
 */
package spry.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Receives files over TCP: each connection sends a file name line, then the file's bytes, which are saved
 * into the folder given to run.
 */
public class ListenServer {
    private static final ListenServer instance = new ListenServer();
    private final Logger logger = Logger.getLogger("spry.server");
    private ServerSocket serverSocket;

    public static ListenServer getInstance() {
        return instance;
    }

    /**
     * Starts listening on the port in the background; does nothing if already listening.
     */
    public synchronized void run(File dir, int port) {
        if (serverSocket != null) {
            return;
        }
        try {
            ServerSocket ss = new ServerSocket(port);
            // The accept thread is given ss itself, so stop can null the field while the thread
            // still ends by seeing ss closed.
            serverSocket = ss;
            Thread t = new Thread(() -> accept(ss, dir), "ListenServer");
            // A daemon thread does not keep the JVM running after the other threads end.
            t.setDaemon(true);
            t.start();
            logger.info("Listening for files on port " + port);
        } catch (IOException e) {
            logger.warning("Cannot listen on port " + port + ": " + e);
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                logger.warning(e.toString());
            }
            serverSocket = null;
        }
    }

    private void accept(ServerSocket ss, File dir) {
        while (!ss.isClosed()) {
            // Connections are served one after another on this thread, so a second sender waits
            // until the current file is fully saved.
            try (Socket s = ss.accept(); InputStream in = new BufferedInputStream(s.getInputStream())) {
                receive(in, dir);
            } catch (IOException | InvalidPathException e) {
                // After stop, accept throws because the socket is closed; this check keeps that
                // expected exception out of the log.
                if (!ss.isClosed()) {
                    logger.warning(e.toString());
                }
            }
        }
    }

    private void receive(InputStream in, File dir) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads single bytes from the buffered stream, so bytes after the newline stay in its
        // buffer for Files.copy.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed before the file name");
            }
            line.write(b);
        }
        // getName keeps only the last path element, so "a/b/x.stdf" is saved as "x.stdf" in dir;
        // trim also drops the "\r" of a CRLF line end.
        String name = new File(line.toString(StandardCharsets.UTF_8).trim()).getName();
        if (name.isEmpty()) {
            throw new IOException("No file name sent");
        }
        // The data goes first to name.part and is moved to its final name only after the copy
        // completes, so a transfer that breaks leaves only the .part file.
        File part = new File(dir, name + ".part");
        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info("Received " + name);
    }
}
