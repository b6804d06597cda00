/*
 * Carries ICC traffic with one peer over a loopback TCP socket: the server end listens on a
 * system-chosen port and accepts one peer, and the client end connects to that port. Each end is a
 * Link thread. The client sends its certificate first; the server reads it, has the manager check
 * it, then answers with its own certificate, which the client checks in turn. Every frame is a
 * 4-byte length followed by its bytes; a message frame is followed by an attachment count, and
 * each attachment by its name, its size and its data blocks. IccManager prepares and judges
 * certificates and receives messages, attachment data and errors.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The ICC link with one peer application: a loopback socket, opened by the client to the port the server sent in
 * its connection response. Each side first sends its session certificate, which the other side checks; then
 * messages travel as frames, each followed by its attachments' data. A connection may hold both ends of a link
 * (an application talking to itself): requests then go out through the client end, replies through the server end.
 */
final class IccConnection {
    private static final String TAG = IccConnection.class.getSimpleName();
    /**
     * Room handed to the listener for each outgoing attachment block.
     */
    private static final int BLOCK = 8192;
    /** The most a peer may send before its certificate is verified. */
    private static final int CERTIFICATE_LIMIT = 65536;

    private final String name;
    private final IccManager manager;
    private final boolean isClient;
    byte[] clientCertificate;
    byte[] serverCertificate;
    /**
     * Passed along with every attachment and listener callback that this connection makes.
     */
    String requestId;
    private String service;
    private String app;
    private String targetPackage;
    private String peerApplication;
    private boolean enterpriseUserMatch;
    /**
     * Time in milliseconds of the last connection attempt; canAttemptConnection and
     * prepareStreamPush set it.
     */
    private long lastAttempt;
    private ServerSocket serverSocket;
    private Link clientLink;
    private Link serverLink;
    /**
     * Set by close so the reader threads treat the socket errors it causes as a normal end and do
     * not report them.
     */
    private volatile boolean closing;
    /**
     * Paths of the latest received message's attachments, or null when it had none.
     */
    private String[] attachments;

    /** One end of the socket: its streams and the thread reading it. */
    private final class Link extends Thread {
        final Socket socket;
        final boolean clientSide;
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * Set from the manager's verdict on the peer certificate; other threads read it through
         * isConnected and isConnecting, hence volatile.
         */
        volatile boolean verified;

        Link(Socket socket, boolean clientSide) throws IOException {
            this.socket = socket;
            this.clientSide = clientSide;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * Synchronized on the Link, the same lock that send holds, so a certificate never
         * interleaves with a message.
         */
        final synchronized void sendCertificate() throws IOException {
            ByteArrayBuffer certificate = new ByteArrayBuffer();
            manager.prepareSession(IccConnection.this, certificate, new ByteArrayBuffer(), clientSide);
            writeBytes(out, certificate.toByteArray());
            out.flush();
        }

        @Override
        public final void run() {
            try {
                // Reads at most CERTIFICATE_LIMIT bytes, so a peer that is not yet verified cannot
                // make this side allocate a large array before the check.
                verified = clientSide ? manager.onClientConnected(IccConnection.this, readBytes(in, CERTIFICATE_LIMIT))
                        : manager.onServerConnected(IccConnection.this, readBytes(in, CERTIFICATE_LIMIT));
                if (!verified) {
                    // close shuts every socket of this connection, not only this end.
                    close();
                    return;
                }
                // Only the server answers with a certificate, and only after accepting the
                // client's; the client sent its own in connect.
                if (!clientSide) {
                    sendCertificate();
                }
                while (true) {
                    // After verification a frame may be as long as Integer.MAX_VALUE bytes.
                    String message = new String(readBytes(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
                    int count = in.readInt();
                    String[] received = new String[count];
                    for (int i = 0; i < count; i++) {
                        received[i] = receiveAttachment(this);
                    }
                    // Written before onReceiveMessage so the manager can read the paths through
                    // getAttachments.
                    attachments = count == 0 ? null : received;
                    manager.onReceiveMessage(IccConnection.this, message);
                }
            } catch (EOFException e) {
                // A peer closing its end shows up as EOFException; the manager closes the
                // connection unless this side started the close.
                if (!closing) {
                    IccManager.closeConnection(IccConnection.this);
                }
            } catch (IOException e) {
                // Other I/O errors, including a rejected frame length, become connection errors
                // unless close caused them.
                if (!closing) {
                    manager.onConnectionError(IccConnection.this, clientSide, e.getMessage());
                }
            }
        }
    }

    IccConnection(String name, IccManager manager, boolean isClient) {
        this.name = name;
        this.manager = manager;
        this.isClient = isClient;
    }

    /**
     * Reads one attachment: the name frame, an 8-byte size, then data frames until their total
     * reaches the size. The file is stored under Inbox/<peer>/<time>/ plus the last path segment
     * of the sender's name; for example, the name docs/a.pdf from peer P becomes
     * Inbox/P/<time>/a.pdf. finalBlock is true on the block that brings the total to the size.
     */
    private String receiveAttachment(Link link) throws IOException {
        String file = new String(readBytes(link.in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
        long size = link.in.readLong();
        manager.sendAttachmentMetadata(this, file, size, link.clientSide, requestId);
        String path = "Inbox/" + getPeerApplication() + "/" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date())
                + "/" + file.substring(file.lastIndexOf('/') + 1);
        long received = 0;
        // At least one block is read even for size 0, which matches sendAttachment, since it
        // always writes at least one block.
        do {
            byte[] block = readBytes(link.in, Integer.MAX_VALUE);
            received += block.length;
            manager.onReceiveAttachmentData(block, path, received >= size, block.length, link.clientSide, requestId);
        } while (received < size);
        return path;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Negative or over-limit lengths raise IOException before any allocation.
     */
    private static byte[] readBytes(DataInputStream in, int limit) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > limit) {
            throw new IOException("frame length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Sends a message and its attachments, whose data the listener reads.
     *
     * @return 0 when sent, 503 when no end of the link is open, 500 on failure
     */
    final int send(String message, String[] files) {
        // With both ends open, requests (JSON with a service-id key) leave through the client end
        // and everything else leaves through the server end; with one end open, that end is used.
        Link link = clientLink != null && serverLink != null ? (isRequest(message) ? clientLink : serverLink)
                : clientLink != null ? clientLink : serverLink;
        if (link == null) {
            return 503;
        }
        try {
            // Holding the Link's lock keeps a message and all of its attachments contiguous on the
            // stream.
            synchronized (link) {
                writeBytes(link.out, message.getBytes(StandardCharsets.UTF_8));
                // The count goes before the attachments so the reader knows how many to expect.
                link.out.writeInt(files == null ? 0 : files.length);
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!sendAttachment(link, files[i])) {
                        // the peer awaits data that will not come: close the link rather than leave it out of step
                        IccManager.closeConnection(this);
                        return 500;
                    }
                }
                link.out.flush();
            }
        } catch (IOException e) {
            GTLog.log(12, TAG, "send() " + e.getMessage());
            return 500;
        }
        // The listener is told only after the message and its data were flushed.
        manager.notifyListener(link.clientSide, getPeerApplication(), files, requestId);
        return 0;
    }

    /**
     * Asks the listener for up to BLOCK bytes at a time; length goes in as the room and comes back
     * as the bytes read, and size comes back as the file's size. The name and size are written
     * once, before the first block, because the size is known only after the first callback. The
     * loop stops when sent reaches the size or a callback yields 0 bytes; for example, a
     * 20000-byte file leaves as blocks of 8192, 8192 and 3616.
     */
    private boolean sendAttachment(Link link, String file) throws IOException {
        byte[] block = new byte[BLOCK];
        UserNumberHolder length = new UserNumberHolder(BLOCK);
        UserNumberHolder size = new UserNumberHolder(0);
        long sent = 0;
        do {
            // Reset each pass because the listener overwrote it with the count it read.
            length.setValue(BLOCK);
            if (!manager.onReadyToSendAttachmentData(block, length, file, size, link.clientSide, false, requestId)) {
                return false;
            }
            if (sent == 0) {
                writeBytes(link.out, file.getBytes(StandardCharsets.UTF_8));
                link.out.writeLong(size.getValue());
            }
            link.out.writeInt(length.getValue());
            link.out.write(block, 0, length.getValue());
            sent += length.getValue();
        } while (sent < size.getValue() && length.getValue() > 0);
        return true;
    }

    /**
     * Text that does not parse as JSON counts as a reply.
     */
    private static boolean isRequest(String message) {
        try {
            return new JSONObject(message).has("service-id");
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the server end on a loopback port and accepts the peer's connection. */
    final synchronized boolean createServer() {
        try {
            // Port 0 lets the system choose a free port, which getPort reads back; the socket
            // binds to loopback with a backlog of one.
            serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            GTLog.log(12, TAG, "createServer() " + e.getMessage());
            return false;
        }
        final ServerSocket listening = serverSocket;
        new Thread("ICC server " + name) {
            @Override
            public void run() {
                try {
                    // Accepts a single peer; the new link then waits for the client's certificate.
                    serverLink = new Link(listening.accept(), false);
                    serverLink.start();
                } catch (IOException e) {
                    // An accept that fails because close shut the socket is logged at level 16
                    // instead of 12.
                    GTLog.log(closing ? 16 : 12, TAG, "accept() " + e.getMessage());
                }
            }
        }.start();
        return true;
    }

    /** Connects the client end to the server's port and sends this side's certificate. */
    final synchronized boolean connect(int port) {
        try {
            clientLink = new Link(new Socket(InetAddress.getLoopbackAddress(), port), true);
            // The certificate goes out before the reader starts, because the server speaks only
            // after it has verified this certificate.
            clientLink.sendCertificate();
            clientLink.start();
            return true;
        } catch (IOException e) {
            GTLog.log(12, TAG, "connect() " + e.getMessage());
            // Cleared so that isConnecting and send do not see a link that never connected.
            clientLink = null;
            return false;
        }
    }

    final void close() {
        // Set before the sockets close so the reader threads see it when their reads throw.
        closing = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (clientLink != null) {
                clientLink.socket.close();
            }
            if (serverLink != null) {
                serverLink.socket.close();
            }
        } catch (IOException e) {
            // closed
        }
    }

    final boolean isConnected() {
        return (clientLink != null && clientLink.verified) || (serverLink != null && serverLink.verified);
    }

    final boolean isConnecting() {
        // True between connect and the client's verification of the server certificate.
        return clientLink != null && !clientLink.verified;
    }

    /** @return false while the last connection attempt is under three seconds old */
    final synchronized boolean canAttemptConnection() {
        long now = System.currentTimeMillis();
        // Records the time only when it allows the attempt; for example, attempts at 0 ms and 2500
        // ms: the second is refused, and one at 3000 ms is allowed.
        if (now - lastAttempt < 3000) {
            return false;
        }
        lastAttempt = now;
        return true;
    }

    final void prepareStreamPush() {
        // Counts as an attempt, so canAttemptConnection refuses for the next three seconds.
        lastAttempt = System.currentTimeMillis();
    }

    final boolean hasServer() {
        return serverSocket != null;
    }

    final int getPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    final boolean isClient() {
        return isClient;
    }

    final boolean isEnterpriseUserMatch() {
        return enterpriseUserMatch;
    }

    final void setEnterpriseUserMatch(boolean match) {
        enterpriseUserMatch = match;
    }

    final String getRequestId() {
        return requestId;
    }

    final String getName() {
        return name;
    }

    /** @return the peer's address */
    final String getService() {
        return service;
    }

    /** @return the peer's package */
    final String getApp() {
        return app;
    }

    /** @return the peer's receiving component */
    final String getTargetPackage() {
        return targetPackage;
    }

    final String getPeerApplication() {
        // Falls back to the peer's address when no application name was set.
        return peerApplication != null ? peerApplication : service;
    }

    final String[] getAttachments() {
        return attachments;
    }

    final void setTarget(String service, String app, String targetPackage) {
        this.service = service;
        this.app = app;
        this.targetPackage = targetPackage;
    }

    final void setApplication(String service, String app, String peerApplication) {
        this.service = service;
        this.app = app;
        this.peerApplication = peerApplication;
    }
}
