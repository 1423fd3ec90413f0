/*
 * Runs a sequenced session over a J2ME datagram connection, with a handshake, per-packet sequence
 * numbers, acknowledgements, negative acknowledgements and timed resends. sendMessage cuts
 * outgoing messages into a ring of send slots. It stamps each slot with a sequence number, may
 * encrypt it, and either sends it at once or leaves it for the background resend loop. readChunk,
 * driven by the caller, receives one datagram per call, unmasks its header, checks the session
 * bytes and routes the packet to the handshake, control, ordered or unordered path. getState
 * advances the shared tick counter clock, and run, on its own thread, uses that counter and
 * pollCountdown to send acks, NACKs and expired packets, or to reconnect or give up when the peer
 * stays silent. connect must be called first, since it sets the listener, resets all state and
 * starts the thread; reset stops it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramSession extends PacketEncoder implements Runnable {
    private final int keyStart = 103;
    private final int keyLimit = 201;
    private final int versionMajor = 4;
    private final int versionMinor = 2;
    private final int typeData = 1;
    private final int bufferSizeMax = 128;
    private final int halfBlock = 64;
    private final int quarterBlock = 32;
    private final int nibbleSize = 16;
    private final int byteBits = 8;
    private final int shortSize = 4;
    private final int fieldCount = 3;
    private final int retryLimit = 50;
    private final int minWindow = 4;
    private final int maxWindow = 6;
    private final int windowStep = 8;
    private final int windowTail = 10;
    private final int chunkMax = 64;
    private byte baseFlags;
    private byte streamFlags;
    private byte sessionLo;
    private byte sessionHi;
    /**
     * Shared header buffer for every control datagram: 8 header bytes plus room for NACK entries
     * written from offset 8, two bytes each.
     */
    private byte[] sendHeader;
    private byte headerFlags;
    private byte outFlags;
    /**
     * Every datagram lands here; readChunk reads the header from offsets 0 to 7, ordered payload
     * from offset 8 and unordered payload from offset 10.
     */
    private byte[] receiveBuffer;
    /**
     * Sequence that fillHeader writes into bytes 4 and 5; set to 1 after the handshake and to one
     * past the sequence of peer control packets that carry the data bit.
     */
    private int remoteSeq;
    /**
     * Tick by which a reply to the last sendAck is expected (clock plus 10); Integer.MAX_VALUE
     * once handleControl has measured the reply.
     */
    private int ackDue;
    private int sendSeq;
    /**
     * Sequence of the last ordered packet handed to the caller; -1 after resetState, so the first
     * ordered packet delivered is sequence 0.
     */
    private int readSeq;
    private boolean dataReady;
    private DatagramConnection connection;
    private Datagram receivePacket;
    private Datagram sendPacket;
    private String address;
    private char[] host;
    private int port;
    private Platform listener;
    private int maxTimeout;
    private int currentTimeout;
    private int rttEstimate;
    private boolean allowPortChange;
    public char[] primaryHost;
    public char[] primaryPort;
    private int bytesQueued;
    private final byte[] encodeTable;
    private final byte[] decodeTable;
    private final int noLimit;
    private final int pendingLimit;
    /**
     * Send ring: buffers, lengths, expiry ticks and sequence numbers share one index, and an
     * expiry of Integer.MAX_VALUE marks a slot that is not awaiting resend.
     */
    private byte[][] sendBuffers;
    private int[] sendExpiry;
    private int[] sendLengths;
    private int[] sendSeqs;
    private int sendIndex;
    /**
     * Cached earliest entry of sendExpiry and its slot, so resendDue needs no scan per tick;
     * flushBuffer, findMinSend and acknowledge keep it current.
     */
    private int nextExpiry;
    private int nextExpiryIndex;
    /**
     * Smallest parked ordered sequence and its slot in recvBuffers; Integer.MAX_VALUE when nothing
     * is parked.
     */
    private int recvMinSeq;
    private int recvMinIndex;
    /**
     * Index of a receive slot known to have length 0, or -1 when reserveRecvSlot found none.
     */
    private int freeRecvSlot;
    private int[] recvSeqs;
    private int[] recvLengths;
    private byte[][] recvBuffers;
    /**
     * Tick counter, advanced only by getState and set to 1 by resetQueues; every expiry, deadline
     * and ackDue is measured in these ticks.
     */
    private volatile int clock;
    private volatile int retryTimeout;
    /**
     * Decremented once per run iteration and refilled with retryTimeout after each send; reaching
     * zero makes run poll, reconnect or give up.
     */
    private volatile int pollCountdown;
    /**
     * Remaining pollCountdown expiries allowed while handshaking or stalled; set from connect's
     * limit and to 30 by backoffTimeout.
     */
    private volatile int stallCount;
    private volatile int nextResend;
    private volatile boolean pendingSend;
    private volatile int ackDeadline;
    private volatile boolean running;
    /**
     * Marks for unordered packets received past a gap: sequence s is stored at index (s - 1)
     * modulo 32, for sequences between windowLow and windowHigh.
     */
    private volatile boolean[] ackWindow;
    /**
     * Last unordered sequence accepted with no gap before it; windowHigh is the highest accepted,
     * and the two are equal when there is no gap.
     */
    private volatile int windowLow;
    private volatile int windowHigh;
    /**
     * windowHigh as last reported by sendNacks or sendHighestAck; run compares it with windowLow
     * to decide whether the high edge needs another report.
     */
    private volatile int lastSentHigh;
    /**
     * Last outgoing sequence confirmed by acknowledge; sendEcho puts it in bytes 4 and 5.
     */
    private volatile int lastAcked;

    /**
     * sendCount and recvCount size the send ring and the receive parking slots; every send slot
     * holds 404 bytes, the same as receiveBuffer.
     */
    public DatagramSession(int sendCount, int recvCount, boolean allowPortChange) {
        int bufferSize = 404;
        this.rttEstimate = 10;
        this.sendHeader = new byte[128 + 8];
        this.receiveBuffer = new byte[bufferSize];
        this.baseFlags = (byte) 16;
        this.baseFlags = (byte) (this.baseFlags & ~7);
        // maxTimeout stays Integer.MAX_VALUE until the peer sends a timeout that handleControl
        // accepts.
        this.maxTimeout = Integer.MAX_VALUE;
        this.currentTimeout = Integer.MAX_VALUE;
        this.ackWindow = new boolean[32];
        this.encodeTable = new byte[]{-41, 34, 114, 27, -60, -112, -63, -100, 48, -70, 65, 106, 32, 25, -49, -6, 4, -11, -22, -34, -12, 24, -103, 57, -95, -123, -79, 15, 3, -18, 6, -87, -81, -67, 97, 118, -24, 80, -93, -75, 81, 50, -31, -108, 41, -114, 104, 109, 59, -59, 84, 87, -82, 52, 17, 38, -104, 72, 33, -116, 88, -7, 107, -126, -35, -102, -28, -76, 30, -107, -106, -26, -17, -91, -4, -65, -110, 113, -71, 102, 70, -117, 9, 76, -2, 105, -39, -25, 82, 64, 31, -36, 115, -111, 12, -109, -118, -78, 1, -8, -37, 117, 7, -42, -98, -127, 55, -3, -56, -83, -121, -92, -1, -58, 22, -84, 14, 58, -13, -61, 42, -89, 127, -44, -72, 20, -40, 51, -88, -97, -105, -120, 39, -73, -27, 79, 98, 13, 62, 49, 29, 116, 21, -125, -99, 37, 103, -33, 56, 99, -48, -96, 85, 78, 46, 63, 71, -52, 60, 11, -15, 54, -46, -30, -94, 89, -51, -90, -16, -68, -29, -85, 28, 122, -43, -74, -55, -86, 90, -32, -50, -45, 95, 83, 120, 119, 112, 67, 77, 94, -47, 43, 126, 100, 53, -19, -113, -14, 121, 8, 96, 108, -9, -54, 93, 5, -80, 19, 18, -5, -57, -10, 44, 124, 47, -115, -101, 86, -128, -77, -38, 40, -69, 61, 35, 111, 68, 74, 73, 23, -124, 2, 10, 125, 110, -23, 26, 36, 16, 101, 92, 45, -53, -20, -21, 91, -62, -119, -64, -66, 0, -122, 66, 123, 75, 69};
        this.decodeTable = new byte[]{-6, 98, -25, 28, 16, -51, 30, 102, -57, 82, -24, -97, 94, -119, 116, 27, -18, 54, -48, -49, 125, -114, 114, -27, 21, 13, -20, 3, -84, -116, 68, 90, 12, 58, 1, -32, -19, -111, 55, -124, -35, 44, 120, -65, -44, -15, -102, -42, 8, -117, 41, 127, 53, -62, -95, 106, -108, 23, 117, 48, -98, -33, -118, -101, 89, 10, -4, -69, -30, -1, 80, -100, 57, -28, -29, -2, 83, -68, -103, -121, 37, 40, 88, -73, 50, -104, -39, 51, 60, -91, -78, -11, -16, -52, -67, -74, -56, 34, -120, -107, -63, -17, 79, -110, 46, 85, 11, 62, -55, 47, -22, -31, -70, 77, 2, 92, -115, 101, 35, -71, -72, -58, -83, -3, -43, -23, -64, 122, -38, 105, 63, -113, -26, 25, -5, 110, -125, -9, 96, 81, 59, -41, 45, -60, 5, 93, 76, 95, 43, 69, 70, -126, 56, 22, 65, -40, 7, -112, 104, -127, -105, 24, -92, 38, 111, 73, -89, 121, -128, 31, -79, -85, 115, 109, 52, 32, -50, 26, 97, -37, 67, 39, -81, -123, 124, 78, 9, -34, -87, 33, -7, 75, -8, 6, -10, 119, 4, 49, 113, -46, 108, -80, -53, -14, -99, -90, -76, 14, -106, -66, -94, -75, 123, -82, 103, 0, 126, 86, -36, 100, 91, 64, 19, -109, -77, 42, -93, -86, 66, -122, 71, 87, 36, -21, 18, -12, -13, -61, 29, 72, -88, -96, -59, 118, 20, 17, -45, -54, 99, 61, 15, -47, 74, 107, 84, 112};
        this.noLimit = Integer.MAX_VALUE;
        this.pendingLimit = 10;
        // clock counts up from 0 or 1, so -1 never matches it and getState cannot start a backoff
        // before updateTimers has run.
        this.nextResend = -1;
        this.allowPortChange = allowPortChange;
        allocateBuffers(bufferSize, sendCount, recvCount);
    }

    /**
     * Opens address, wraps sendHeader and receiveBuffer in datagrams and sends an ack at once; in
     * state 1 sendAck adds two extra bytes. Any exception returns false, and this method does not
     * retry.
     */
    private boolean openConnection() {
        try {
            this.connection = (DatagramConnection) Connector.open(this.address);
            this.sendPacket = this.connection.newDatagram(this.sendHeader, 8);
            this.receivePacket = this.connection.newDatagram(this.receiveBuffer, this.receiveBuffer.length);
            // sendAck goes through sendDatagram, which calls listener.pushInt, so listener must
            // already be set.
            sendAck();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the numeric port and builds the URL from the current host, so host must be assigned
     * first; a non-numeric port makes Integer.parseInt throw NumberFormatException. The open
     * connection is not touched here.
     */
    private void setAddress(char[] port) {
        this.port = Integer.parseInt(new String(port));
        StringBuffer sb = new StringBuffer("datagram://");
        sb.append(this.host);
        sb.append(':');
        sb.append(port);
        this.address = sb.toString();
    }

    /**
     * Falls back to primaryHost and primaryPort, drops the current connection while ignoring close
     * errors, reports the connecting status and reopens; run calls this only when primaryHost is
     * non-null.
     */
    private void reconnect() {
        this.host = this.primaryHost;
        setAddress(this.primaryPort);
        try {
            this.connection.close();
            this.connection = null;
        } catch (Exception e) {
        }
        this.listener.emitString(PacketEncoder.statusConnecting);
        openConnection();
    }

    /**
     * Order matters here. host must be set before setAddress, listener before openConnection
     * because sends report to it, and resetState before openConnection so the first ack goes out
     * in state 1. limit becomes the number of poll expiries tolerated before run reconnects or
     * gives up. The thread starts only on success.
     */
    public boolean connect(Platform platform, int limit, char[] host, char[] port) {
        PacketEncoder.transportMode = 'm';
        this.host = host;
        setAddress(port);
        platform.emitString(PacketEncoder.statusConnecting);
        this.listener = platform;
        this.stallCount = limit;
        resetState();
        if (openConnection()) {
            this.running = true;
            this.finished = false;
            new Thread(this).start();
            return true;
        }
        return false;
    }

    /**
     * Closes the slot being written. The payload count is writePos less the 8-byte header and 2
     * further bytes, and the full length is kept for sending. Example: writePos 50 adds 40 to
     * bytesQueued and stores length 50. The ring index wraps modulo the slot count.
     */
    private void advanceSendSlot() {
        int sentBytes = (super.writePos - 8) - 2;
        this.bytesQueued += sentBytes;
        this.sendLengths[this.sendIndex] = super.writePos;
        super.writePos = 8;
        addPayloadBytes(sentBytes);
        this.sendIndex++;
        this.sendIndex %= this.sendExpiry.length;
    }

    /**
     * Moves writing to the next send slot: finishes the current one if there is one, gives the new
     * slot an expiry 10 ticks ahead and the current sendSeq, lowers the cached earliest expiry if
     * needed, and points writeBuffer at it with writePos at 8.
     */
    public void flushBuffer() {
        if (this.writeBuffer != null) {
            advanceSendSlot();
        } else {
            super.writePos = 8;
        }
        int expiry = this.clock + 10;
        this.sendExpiry[this.sendIndex] = expiry;
        this.sendSeqs[this.sendIndex] = this.sendSeq;
        if (expiry < this.nextExpiry) {
            this.nextExpiry = expiry;
            this.nextExpiryIndex = this.sendIndex;
        }
        this.writeBuffer = this.sendBuffers[this.sendIndex];
    }

    /**
     * Builds one message across one or more consecutive slots, then sends them. The first slot
     * reserves 2 bytes after the header plus 7 more before writeTo fills the payload. After the
     * last slot is closed, writeHeader writes into the first slot from offset 10 using the total
     * bytesQueued, which is only known then.
     */
    public void sendMessage(RequestBuffer message, boolean auto) {
        this.bytesQueued = 0;
        int startIndex = this.sendIndex;
        this.writeBuffer = null;
        flushBuffer();
        super.writePos += 2;
        super.writePos += 7;
        message.writeTo(this);
        // Records the length and payload count of the slot still being written, so bytesQueued is
        // complete before the header is written.
        advanceSendSlot();
        this.writeBuffer = this.sendBuffers[startIndex];
        super.writePos = 8 + 2;
        message.writeHeader(this, this.bytesQueued);
        int i = startIndex;
        while (i != this.sendIndex) {
            byte[] packet = this.sendBuffers[i];
            int packetLen = this.sendLengths[i];
            // The sequence stored here replaces the one flushBuffer set, so acknowledge matches on
            // the number actually placed in the packet.
            this.sendSeqs[i] = this.sendSeq;
            int slot = i;
            i++;
            i %= this.sendExpiry.length;
            // Encryption starts at offset 8 and scrambling only touches bytes 0 to 7, so the
            // masking never alters the ciphertext.
            if (this.orderedCipher != null) {
                this.orderedCipher.encryptInto(packet, 8, packetLen);
            }
            this.headerFlags = this.baseFlags;
            this.outFlags = (byte) (this.streamFlags | 32 | 64);
            // Bytes 4 and 5 must hold the sequence before scramble reads them to derive the masks.
            PacketEncoder.putShort(packet, 4, this.sendSeq);
            if (!auto) {
                // left for the resend loop to send
                scramble(packet);
                // An expiry equal to the current tick makes resendDue send the slot on the next
                // run iteration; resendDue sends the stored bytes as they are, already scrambled.
                this.sendExpiry[slot] = this.clock;
                this.nextExpiry = this.clock;
            } else {
                // sendDatagram scrambles the slot in place, so it keeps the masked bytes for any
                // later resend.
                sendDatagram(packet, packetLen);
            }
            this.sendSeq++;
        }
    }

    /**
     * Restores retryTimeout to maxTimeout. When enabled, state becomes -3, NACKs go out and the
     * timeout is multiplied by four, unless the session has failed (state -5), which leaves the
     * state unchanged. When disabled, state becomes 2. updateTimers then recomputes the deadlines
     * from the new retryTimeout.
     */
    public void setEnabled(boolean enabled) {
        this.retryTimeout = this.maxTimeout;
        if (enabled) {
            if (super.state != -5) {
                super.state = -3;
                sendNacks();
                this.retryTimeout <<= 2;
            }
        } else {
            super.state = 2;
        }
        sendAck();
        updateTimers();
    }

    /**
     * Lets readChunk schedule a backoff when no datagram arrives and the session is at state 2 or
     * above.
     */
    public void prepare() {
        this.dataReady = true;
    }

    /**
     * Sends a close packet unless the session has already failed, then marks state -1 and stops
     * run; run's exit path then sends another close and closes the connection.
     */
    public void reset() {
        if (super.state != -5) {
            sendClose();
        }
        super.state = -1;
        this.running = false;
    }

    /**
     * Returns the session to state 1 with no session bytes or ciphers, zeroed sequence counters,
     * window edges at 0 and empty queues. pollCountdown starts at retryTimeout, which is
     * maxTimeout here.
     */
    private void resetState() {
        this.streamFlags = (byte) 0;
        this.sessionHi = (byte) 0;
        this.sessionLo = (byte) 0;
        this.orderedCipher = null;
        this.unorderedCipher = null;
        this.readSeq = -1;
        this.retryTimeout = this.maxTimeout;
        this.remoteSeq = 0;
        this.sendSeq = 0;
        this.nextResend = -1;
        this.ackDeadline = -1;
        this.pollCountdown = this.retryTimeout;
        resetQueues();
        super.state = 1;
        this.dataReady = false;
        this.lastSentHigh = 0;
        this.windowHigh = 0;
        this.windowLow = 0;
    }

    /**
     * Handles at most one datagram per call and writes any payload to buffer. It returns the
     * payload length, 0 when there is nothing for the caller, and -1 both after reset and when the
     * peer closes. A parked ordered packet whose turn has come is returned before the socket is
     * read.
     */
    public int readChunk(byte[] buffer) {
        if (super.state == -1) {
            return super.state;
        }
        int dataLen = copyFromRecv(this.readSeq, buffer);
        if (0 != dataLen) {
            this.readSeq++;
            return dataLen;
        }
        int packetLen = receivePacket();
        if (packetLen < 0) {
            // With no datagram and data expected, setting nextResend to the next tick makes the
            // next getState call run backoffTimeout.
            if (super.state >= 2 && this.dataReady) {
                this.nextResend = this.clock + 1;
            }
            try {
                Thread.sleep(PacketEncoder.pollInterval);
            } catch (Exception e) {
            }
            return 0;
        }
        // Shorter than a header; receivePacket has already unmasked whatever bytes it got.
        if (packetLen < 8) {
            return 0;
        }
        byte flags0 = this.receiveBuffer[0];
        byte flags1 = this.receiveBuffer[1];
        boolean isControlPacket = (flags0 & 4) == 4;
        boolean isDataPacket = (flags1 & 4) == 4;
        switch (super.state) {
            // Any datagram ends a stall, setting state 3 and a full retryTimeout; the packet then
            // goes through the checks below.
            case -2:
                super.state = 3;
                this.retryTimeout = this.maxTimeout;
                break;
            // Handshake: only a reply with flags0 bits 2 and 4 set is accepted. It fixes the
            // session bytes and stream bits that later packets must match, and bytes 4 and 5 give
            // a port. Every datagram in state 1 returns 0.
            case 1:
                if ((flags0 & 2) == 2 && isControlPacket) {
                    this.streamFlags = (byte) (3 & flags1);
                    this.sessionLo = this.receiveBuffer[2];
                    this.sessionHi = this.receiveBuffer[3];
                    int udpPort = PacketEncoder.getShort(this.receiveBuffer, 4);
                    // With allowPortChange set, the connection is reopened on the port the peer
                    // named, and openConnection sends another ack while still in state 1.
                    if (this.port != udpPort && this.allowPortChange) {
                        setAddress(Integer.toString(udpPort).toCharArray());
                        try {
                            this.connection.close();
                            this.connection = null;
                        } catch (Exception e2) {
                        }
                        openConnection();
                    }
                    this.remoteSeq = 1;
                    super.state = 2;
                    sendAck();
                }
                return 0;
        }
        // Datagrams from another session or stream are dropped silently.
        if (this.sessionLo != this.receiveBuffer[2] || this.sessionHi != this.receiveBuffer[3] || this.streamFlags != (3 & flags1)) {
            return 0;
        }
        // flags1 bit 128 or flags0 bit 1 marks a close and skips to the end; otherwise flags1 bit
        // 32 separates control packets from payload packets.
        if ((flags1 & 128) != 128 && (flags0 & 1) != 1) {
            int seq = PacketEncoder.getShort(this.receiveBuffer, 4);
            if ((flags1 & 32) != 32) {
                // Either flags0 bit 4 or flags1 bit 8 makes handleControl treat the packet as an
                // acknowledgement.
                boolean isAckNotNack = isControlPacket | ((flags1 & 8) == 8);
                handleControl(isAckNotNack, isDataPacket, flags0, seq);
                return 0;
            }
            if (!isDataPacket) {
                // readSeq is raised to the expected sequence for the comparison and lowered again
                // on every path that delivers nothing. Example: readSeq 4 expects 5; seq 5 is
                // delivered and readSeq stays 5, seq 3 is echoed again as a duplicate, and seq 7
                // is parked with readSeq back at 4.
                this.readSeq++;
                if (seq == this.readSeq) {
                    sendEcho();
                    int orderedLen = packetLen - 8;
                    if (this.orderedCipher != null) {
                        this.orderedCipher.decryptInto(buffer, 0, orderedLen);
                    } else {
                        System.arraycopy(this.receiveBuffer, 8, buffer, 0, orderedLen);
                    }
                    return orderedLen;
                }
                if (seq < this.readSeq) {
                    sendEcho();
                    this.readSeq--;
                    return 0;
                }
                // ahead of the expected sequence: park it until its turn
                int futureLen = packetLen - 8;
                // A reserved slot is filled by decrypting into it, and only when an ordered cipher
                // is set; without a cipher or a free slot the packet is not echoed or kept.
                byte[] futureBuffer = null;
                if (this.orderedCipher != null) {
                    futureBuffer = reserveRecvSlot(seq, futureLen);
                }
                if (null != futureBuffer) {
                    sendEcho();
                    this.orderedCipher.decryptInto(futureBuffer, 0, futureLen);
                }
                this.readSeq--;
                return 0;
            }
            // Unordered payload starts at offset 10, so 10 bytes is the minimum.
            if (packetLen < 10) {
                return 0;
            }
            // The next expected sequence, any packet while windowLow is 0, or sequence 0 advances
            // the window through ackUpTo. Older sequences are dropped, and newer ones in range are
            // marked. Example with windowLow 5 and windowHigh 8: seq 6 advances, seq 4 is dropped,
            // seq 9 is marked at index 8, and seq 40 is dropped because 40 - 5 is at least 32.
            int lowExpected = this.windowLow + 1;
            if (seq != lowExpected && this.windowLow != 0 && seq != 0) {
                if (seq < lowExpected) {
                    return 0;
                }
                // The first test keeps seq within half the window above windowHigh, the second
                // within a full window above windowLow.
                if (seq > this.windowHigh + (this.ackWindow.length >> 1) || seq - this.windowLow >= this.ackWindow.length) {
                    return 0;
                }
                int index = ((this.windowLow % this.ackWindow.length) + (seq - lowExpected)) % this.ackWindow.length;
                this.ackWindow[index] = true;
                if (seq > this.windowHigh) {
                    // windowHigh is also read by sendNacks and sendHighestAck, which hold the same
                    // lock.
                    synchronized (this) {
                        this.windowHigh = seq;
                    }
                }
            } else {
                ackUpTo(seq);
            }
            // Unordered payloads are returned as soon as they arrive, even past a gap; only the
            // window bookkeeping tracks the gap.
            int unorderedLen = packetLen - 10;
            if (this.unorderedCipher != null) {
                this.unorderedCipher.decryptInto(buffer, 0, unorderedLen);
            } else {
                System.arraycopy(this.receiveBuffer, 10, buffer, 0, unorderedLen);
            }
            return unorderedLen;
        }
        // Close from the peer: it is echoed and the reason is recorded for the caller.
        sendEcho();
        PacketEncoder.disconnectReason = PacketEncoder.reasonRemoteClosed;
        return -1;
    }

    /**
     * An ack with the data bit confirms remoteSeq, and the first one after sendAck feeds adjustRtt
     * with the ticks left before ackDue. Example: an ack sent at tick 100 sets ackDue to 110, and
     * a reply at tick 103 passes 7. An ack without the data bit names one of our sent sequences in
     * bytes 6 and 7.
     */
    private void handleControl(boolean isAckNotNack, boolean isData, byte flags, int seq) {
        if (isAckNotNack) {
            if (isData) {
                this.remoteSeq = seq + 1;
                if (this.ackDue != Integer.MAX_VALUE) {
                    adjustRtt(this.ackDue - this.clock);
                    this.ackDue = Integer.MAX_VALUE;
                }
            } else {
                int ackSeq = PacketEncoder.getShort(this.receiveBuffer, 6);
                acknowledge(ackSeq);
            }
        } else if ((flags & 2) == 2) {
            int newTimeout = PacketEncoder.getShort(this.receiveBuffer, 6);
            if (newTimeout != 0) {
                // Converts the peer's timeout into ticks: 30 with a baseInterval of 100 gives 300,
                // minus one is 299, which becomes both the current and the maximum retry timeout.
                this.currentTimeout = (newTimeout * 1000) / PacketEncoder.baseInterval;
                this.currentTimeout--;
                this.maxTimeout = this.currentTimeout;
            }
            // Only the next expected unordered sequence or 0 advances the window and is echoed.
            if (seq == this.windowLow + 1 || seq == 0) {
                ackUpTo(seq);
                sendEcho();
            }
        } else if (isData) {
            this.remoteSeq = seq + 1;
        }
    }

    /**
     * Halves the sum of the estimate and the new sample, so average and the stored estimate end up
     * equal. From state 2 upward the state follows that value: 3 or less gives 4, 4 to 6 gives 3,
     * and more gives 2. Example: estimate 10 and sample 1 give 5, so state 3.
     */
    private void adjustRtt(int rtt) {
        int average = this.rttEstimate + rtt >> 1;
        this.rttEstimate += rtt;
        this.rttEstimate >>= 1;
        if (super.state >= 2) {
            if (average <= 3) {
                super.state = 4;
            } else if (average <= 6) {
                super.state = 3;
            } else {
                super.state = 2;
            }
        }
    }

    /**
     * With no gap, both edges simply move to seq. Otherwise windowLow moves to seq plus the run of
     * marked sequences right after it, clearing those marks. Example: windowLow 5 and windowHigh 8
     * with 7 and 8 marked; seq 6 finds a run of 2, so windowLow becomes 8 and equals windowHigh.
     */
    private synchronized void ackUpTo(int seq) {
        if (this.windowLow == this.windowHigh) {
            this.ackWindow[this.windowLow % this.ackWindow.length] = false;
            this.windowLow = seq;
            this.windowHigh = seq;
        } else {
            int endWindow = this.windowHigh + 1;
            int startWindow = this.windowLow + 1;
            int windowBottomIndex = endWindow % this.ackWindow.length;
            int runLength = 0;
            int i = startWindow % this.ackWindow.length;
            // consume the run of already received sequences after the low edge
            while (i != windowBottomIndex) {
                if (this.ackWindow[i]) {
                    runLength++;
                    this.ackWindow[i] = false;
                    i++;
                    i %= this.ackWindow.length;
                } else {
                    i = windowBottomIndex;
                }
            }
            int newLow = seq + runLength;
            if (runLength == this.windowHigh - this.windowLow) {
                this.windowHigh = newLow;
                this.windowLow = newLow;
            } else {
                this.windowLow = newLow;
            }
        }
    }

    /**
     * The ordered cipher is opened on receiveBuffer at offset 8 and the unordered one at offset
     * 10, the payload starts readChunk uses. With a null ordered cipher neither open is called,
     * and readChunk copies payloads as plain bytes.
     */
    public void setStreams(BlowfishCipher ordered, BlowfishCipher unordered, byte[] key) {
        if (ordered != null) {
            ordered.open(this.receiveBuffer, 8);
            unordered.open(this.receiveBuffer, 10);
        }
        this.orderedCipher = ordered;
        this.unorderedCipher = unordered;
    }

    /**
     * Each call is one tick. Reaching ackDeadline counts as a one-tick sample and asks run for an
     * ack, while reaching nextResend starts a backoff. A failed session reports -2 and its clock
     * stops.
     */
    public int getState() {
        if (super.state != -5) {
            this.clock++;
            if (this.ackDeadline == this.clock) {
                adjustRtt(1);
                this.pendingSend = true;
            } else if (this.nextResend == this.clock) {
                backoffTimeout();
            }
            return super.state;
        }
        return -2;
    }

    /**
     * Enters the stall state -2, halves retryTimeout so polls come sooner, and allows run 30 more
     * expiries. Lowering nextResend by one keeps it from matching the next clock value, so the
     * backoff fires once per updateTimers.
     */
    private void backoffTimeout() {
        if (super.state != -5) {
            super.state = -2;
            this.retryTimeout >>= 1;
            this.pollCountdown = this.retryTimeout;
            this.nextResend--;
            this.stallCount = 30;
        }
    }

    /**
     * Each iteration takes about one pollInterval. When pollCountdown runs out, a handshaking or
     * stalled session spends one stallCount and then reconnects or gives up, while an established
     * one asks for a NACK, a high-edge ack or a plain ack. Then every expired send slot is resent,
     * and a pending or overdue ack is sent.
     */
    public void run() {
        while (this.running) {
            int slice = (int) System.currentTimeMillis();
            this.pollCountdown--;
            if (this.pollCountdown <= 0) {
                if (super.state == 1 || super.state == -2) {
                    this.stallCount--;
                    // If the count runs out while stalled, the session ends. While handshaking, it
                    // falls back to the primary address or, with none, to the stall state, so the
                    // next expiry ends it.
                    if (this.stallCount <= 0) {
                        if (super.state != 1) {
                            this.running = false;
                            super.state = -5;
                            this.listener.showErrorMessage("Timed-out trying to reconnect during a stall", false, true);
                            break;
                        }
                        if (this.primaryHost != null) {
                            reconnect();
                        } else {
                            super.state = -2;
                        }
                    }
                    // Every expiry in these states replaces the socket, and openConnection resends
                    // the ack; a successful open restores pollInterval to baseInterval.
                    this.pollCountdown = this.retryTimeout;
                    try {
                        this.connection.close();
                    } catch (Exception e) {
                    }
                    if (openConnection()) {
                        PacketEncoder.pollInterval = PacketEncoder.baseInterval;
                    }
                } else {
                    // A gap gets NACKs, and a windowLow past the last reported high edge gets that
                    // edge acked; all three branches request an ack below.
                    if (this.windowLow < this.windowHigh) {
                        sendNacks();
                        this.pendingSend = true;
                    } else if (this.lastSentHigh < this.windowLow) {
                        sendHighestAck();
                        this.pendingSend = true;
                    } else {
                        this.pendingSend = true;
                    }
                }
            }
            // ackDue has passed when no reply came within 10 ticks of the last sendAck.
            boolean ackNow = this.ackDue <= this.clock;
            boolean didResend = false;
            // resend every packet whose expiry has passed
            do {
            } while (resendDue());
            // An overdue ack counts as a one-tick sample before another ack is sent and ackDue
            // moves 10 ticks ahead.
            if (!didResend && (this.pendingSend || ackNow)) {
                if (ackNow) {
                    adjustRtt(1);
                }
                sendAck();
                this.pendingSend = false;
            }
            // Sleeps for the rest of pollInterval only when more than 50 ms remain: with 200 and
            // 30 ms spent it sleeps 170, and with 60 and 20 spent it loops at once.
            int diff = PacketEncoder.pollInterval - ((int) System.currentTimeMillis() - slice);
            if (diff > 50) {
                try {
                    Thread.sleep(diff);
                } catch (Exception e2) {
                }
            }
        }
        // An exit without reset or failure is reported to the user; after reset, the close packet
        // is sent and the socket closed here.
        if (super.state != -5 && super.state != -1) {
            this.listener.showErrorMessage("Session closed", false, true);
        }
        if (super.state == -1) {
            sendClose();
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception e3) {
            }
        }
        // connect sets finished to false before the thread starts, and only this line sets it to
        // true.
        this.finished = true;
    }

    /**
     * Prepares sendHeader for a control packet: base flags, stream bits plus bit 4 in the second
     * flags byte, and remoteSeq in bytes 4 and 5; scramble writes the flags and session bytes into
     * place.
     */
    private void fillHeader() {
        this.headerFlags = this.baseFlags;
        this.outFlags = this.streamFlags;
        PacketEncoder.putShort(this.sendHeader, 4, this.remoteSeq);
        this.outFlags = (byte) (this.outFlags | 4);
    }

    /**
     * Sets flags0 bit 1, the same bit readChunk treats as a close from the peer.
     */
    private void sendClose() {
        fillHeader();
        this.headerFlags = (byte) (this.headerFlags | 1);
        sendDatagram(this.sendHeader, 8);
    }

    /**
     * Bytes 6 and 7 are set to zero and ackDue moves 10 ticks ahead. In state 1, two extra bytes
     * carry 404, also receiveBuffer's length, making a 10-byte datagram. Returns whether the send
     * worked, and true when the session has failed.
     */
    private boolean sendAck() {
        fillHeader();
        this.headerFlags = (byte) (this.headerFlags | 2);
        PacketEncoder.putShort(this.sendHeader, 6, 0);
        this.ackDue = this.clock + 10;
        if (super.state == 1) {
            PacketEncoder.putShort(this.sendHeader, 8, 128 + 276);
            return sendDatagram(this.sendHeader, 8 + 2);
        }
        return sendDatagram(this.sendHeader, 8);
    }

    /**
     * Reports windowHigh in bytes 6 and 7 with flags1 bit 8 and records it, so run sends this
     * again only after windowLow moves past it.
     */
    private synchronized void sendHighestAck() {
        fillHeader();
        PacketEncoder.putShort(this.sendHeader, 6, this.windowHigh);
        this.outFlags = (byte) (this.outFlags | 8);
        sendDatagram(this.sendHeader, 8);
        this.lastSentHigh = this.windowHigh;
    }

    /**
     * Lists every unmarked sequence between windowLow and windowHigh, two bytes each from offset
     * 8, then sends the header with windowHigh in bytes 6 and 7. Example: windowLow 5 and
     * windowHigh 8, with 7 and 8 marked, lists only 6 and sends 10 bytes.
     */
    private synchronized void sendNacks() {
        int sendOffset = 8;
        int seq = this.windowLow + 1;
        int windowBottomIndex = this.windowHigh % this.ackWindow.length;
        int i = this.windowLow % this.ackWindow.length;
        while (i != windowBottomIndex) {
            if (!this.ackWindow[i]) {
                PacketEncoder.putShort(this.sendHeader, sendOffset, seq);
                sendOffset += 2;
            }
            seq++;
            i++;
            i %= this.ackWindow.length;
        }
        fillHeader();
        PacketEncoder.putShort(this.sendHeader, 6, this.windowHigh);
        this.outFlags = (byte) (this.outFlags | 8);
        sendDatagram(this.sendHeader, sendOffset);
        this.lastSentHigh = this.windowHigh;
    }

    /**
     * Answers the datagram still in receiveBuffer, so it must run before the next receive. It
     * sends that packet's flags with bit 4 set (also written back into receiveBuffer[0]), its
     * sequence in bytes 6 and 7, and lastAcked in bytes 4 and 5.
     */
    private void sendEcho() {
        this.headerFlags = this.receiveBuffer[0] |= 4;
        this.outFlags = this.receiveBuffer[1];
        this.sendHeader[6] = this.receiveBuffer[4];
        this.sendHeader[7] = this.receiveBuffer[5];
        PacketEncoder.putShort(this.sendHeader, 4, this.lastAcked);
        sendDatagram(this.sendHeader, 8);
    }

    /**
     * Scrambles data in place even when the session has failed; the send itself is then skipped
     * and true is returned. A successful send refills pollCountdown and reports the size to the
     * listener, while an exception returns false.
     */
    private boolean sendDatagram(byte[] data, int length) {
        scramble(data);
        if (super.state != -5) {
            try {
                this.sendPacket.setData(data, 0, length);
                this.connection.send(this.sendPacket);
                this.pollCountdown = this.retryTimeout;
                this.listener.pushInt(length + 50);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // Writes the header fields and masks them with values derived from bytes 4 and 5.
    private void scramble(byte[] data) {
        data[0] = this.headerFlags;
        data[1] = this.outFlags;
        data[2] = this.sessionLo;
        data[3] = this.sessionHi;
        // Example: bytes 4 and 5 of 0 and 5 give low 103 and high 204, so oddMask is 198 and
        // evenMask 199, and bytes 4 and 5 become encodeTable entries 198 and 199. Each mask takes
        // one nibble from low and one from high, which receivePacket puts back together.
        int low = (data[4] ^ 103) & 255;
        int high = (data[5] ^ 201) & 255;
        int oddMask = (high << 4 | low >>> 4) & 255;
        int evenMask = (high & 240 | low & 15) & 255;
        data[0] = (byte) (data[0] ^ evenMask);
        data[1] = (byte) (data[1] ^ oddMask);
        data[2] = (byte) (data[2] ^ evenMask);
        data[3] = (byte) (data[3] ^ oddMask);
        data[6] = (byte) (data[6] ^ evenMask);
        data[7] = (byte) (data[7] ^ oddMask);
        // Bytes 4 and 5 are replaced after they are read, so scrambling the same buffer again
        // without refilling them would derive different masks.
        data[4] = this.encodeTable[oddMask];
        data[5] = this.encodeTable[evenMask];
    }

    /**
     * Reads one datagram into receiveBuffer, returning -1 if receive throws. The length is reset
     * first because the previous receive shrank it. Any arrival restores retryTimeout to
     * maxTimeout and pushes ackDeadline and nextResend forward.
     */
    private int receivePacket() {
        this.receivePacket.setLength(this.receiveBuffer.length);
        try {
            this.connection.receive(this.receivePacket);
        } catch (Exception e) {
            return -1;
        }
        int packetLen = this.receivePacket.getLength();
        this.listener.pushInt(packetLen + 50);
        // undo the header masking done by the sender
        byte[] data = this.receiveBuffer;
        int oddIndex = (data[4]) & 255;
        int evenIndex = (data[5]) & 255;
        int oddMask = this.decodeTable[oddIndex] & 255;
        int evenMask = this.decodeTable[evenIndex] & 255;
        data[0] = (byte) (data[0] ^ evenMask);
        data[1] = (byte) (data[1] ^ oddMask);
        data[2] = (byte) (data[2] ^ evenMask);
        data[3] = (byte) (data[3] ^ oddMask);
        data[6] = (byte) (data[6] ^ evenMask);
        data[7] = (byte) (data[7] ^ oddMask);
        // Rebuilds the original bytes 4 and 5 from the two masks. With masks 199 and 198 this
        // gives 103 and 204, and the XOR with 103 and 201 yields 0 and 5 again, provided
        // decodeTable returns the index that encodeTable was read at.
        data[4] = (byte) ((15 & evenMask | oddMask << 4) ^ 103);
        data[5] = (byte) ((240 & evenMask | oddMask >>> 4) ^ 201);
        this.retryTimeout = this.maxTimeout;
        updateTimers();
        return packetLen;
    }

    /**
     * Sets ackDeadline 8 retryTimeouts ahead and nextResend 16 more beyond it. Example:
     * retryTimeout 5 at tick 100 gives span 40, ackDeadline 140 and nextResend 220.
     */
    private void updateTimers() {
        int span = this.retryTimeout << 3;
        this.ackDeadline = this.clock + span;
        this.nextResend = this.ackDeadline + (span << 1);
    }

    /**
     * Receive slots hold 396 bytes, which is receiveBuffer's 404 less the 8-byte header and so the
     * largest ordered payload a datagram can carry.
     */
    public void allocateBuffers(int bufferSize, int sendCount, int recvCount) {
        this.sendBuffers = new byte[sendCount][];
        this.sendExpiry = new int[sendCount];
        this.sendLengths = new int[sendCount];
        this.sendSeqs = new int[sendCount];
        for (int i = 0; i < sendCount; i++) {
            this.sendBuffers[i] = new byte[bufferSize];
        }
        this.recvBuffers = new byte[recvCount][];
        this.recvLengths = new int[recvCount];
        this.recvSeqs = new int[recvCount];
        for (int slot = 0; slot < recvCount; slot++) {
            this.recvBuffers[slot] = new byte[396];
        }
    }

    /**
     * Marks every send slot as not awaiting resend and every receive slot as free, using
     * Integer.MAX_VALUE as the empty sequence, and restarts clock at 1.
     */
    private void resetQueues() {
        for (int i = 0; i < this.sendBuffers.length; i++) {
            this.sendExpiry[i] = Integer.MAX_VALUE;
            this.sendLengths[i] = 0;
            this.sendSeqs[i] = Integer.MAX_VALUE;
        }
        this.nextExpiry = Integer.MAX_VALUE;
        this.sendIndex = 0;
        for (int slot = 0; slot < this.recvBuffers.length; slot++) {
            this.recvSeqs[slot] = Integer.MAX_VALUE;
            this.recvLengths[slot] = 0;
        }
        this.recvMinSeq = Integer.MAX_VALUE;
        this.clock = 1;
    }

    /**
     * Takes the slot noted in freeRecvSlot for an ordered packet that arrived early, records its
     * sequence and length, updates the smallest parked sequence, then searches for the next slot
     * with length 0. Returns the buffer to decrypt into, or null when freeRecvSlot is -1.
     */
    private byte[] reserveRecvSlot(int seq, int length) {
        byte[] recvSlot = null;
        if (this.freeRecvSlot != -1) {
            if (seq < this.recvMinSeq) {
                this.recvMinSeq = seq;
                this.recvMinIndex = this.freeRecvSlot;
            }
            this.recvLengths[this.freeRecvSlot] = length;
            this.recvSeqs[this.freeRecvSlot] = seq;
            recvSlot = this.recvBuffers[this.freeRecvSlot];
            this.freeRecvSlot = -1;
            for (int slot = 0; slot < this.recvLengths.length; slot++) {
                if (this.recvLengths[slot] == 0) {
                    this.freeRecvSlot = slot;
                    return recvSlot;
                }
            }
        }
        return recvSlot;
    }

    /**
     * Returns the parked packet only when its sequence is seq + 1, frees its slot and rescans for
     * the new smallest parked sequence; otherwise returns 0. Example: with readSeq 6 and sequence
     * 7 parked, 7 is copied out and readChunk moves readSeq to 7.
     */
    private int copyFromRecv(int seq, byte[] buffer) {
        int dataLen = 0;
        if (this.recvMinSeq == seq + 1) {
            dataLen = this.recvLengths[this.recvMinIndex];
            System.arraycopy(this.recvBuffers[this.recvMinIndex], 0, buffer, 0, dataLen);
            this.recvLengths[this.recvMinIndex] = 0;
            this.recvSeqs[this.recvMinIndex] = Integer.MAX_VALUE;
            this.recvMinSeq = Integer.MAX_VALUE;
            for (int slot = 0; slot < this.recvLengths.length; slot++) {
                if (this.recvSeqs[slot] < this.recvMinSeq) {
                    this.recvMinSeq = this.recvSeqs[slot];
                    this.recvMinIndex = slot;
                }
            }
        }
        return dataLen;
    }

    /**
     * Only lowers nextExpiry, so callers set it to a known bound first: acknowledge uses
     * Integer.MAX_VALUE, and resendDue uses the resent slot's new expiry.
     */
    private void findMinSend() {
        for (int i = 0; i < this.sendExpiry.length; i++) {
            if (this.sendExpiry[i] < this.nextExpiry) {
                this.nextExpiry = this.sendExpiry[i];
                this.nextExpiryIndex = i;
            }
        }
    }

    /**
     * Finds the slot as seq modulo the slot count, which matches while slots and sequences advance
     * together from 0; the sendSeqs check ignores acks for a sequence no longer in that slot. The
     * ticks left before the earliest expiry feed adjustRtt first. A matched slot stops being
     * resent, and if it held the earliest expiry the cache is rebuilt.
     */
    private void acknowledge(int seq) {
        int i = seq % this.sendExpiry.length;
        int oldRtt = this.nextExpiry - this.clock;
        adjustRtt(oldRtt);
        if (this.sendSeqs[i] == seq) {
            this.sendExpiry[i] = Integer.MAX_VALUE;
            this.lastAcked = seq;
            if (i == this.nextExpiryIndex) {
                this.nextExpiry = Integer.MAX_VALUE;
                findMinSend();
            }
        }
    }

    /**
     * When the earliest expiry has passed, sends that slot's stored bytes again unchanged, moves
     * its expiry 10 ticks ahead and finds the next earliest. A resent slot is not due again in the
     * same tick, so run's loop ends once nothing is overdue; an empty ring keeps nextExpiry at
     * Integer.MAX_VALUE.
     */
    private boolean resendDue() {
        boolean resent = false;
        if (this.clock >= this.nextExpiry) {
            int resendIndex = this.nextExpiryIndex;
            byte[] packet = this.sendBuffers[resendIndex];
            this.nextExpiry = this.clock + 10;
            this.sendExpiry[resendIndex] = this.nextExpiry;
            int length = this.sendLengths[resendIndex];
            findMinSend();
            if (super.state != -5) {
                try {
                    this.sendPacket.setData(packet, 0, length);
                    this.connection.send(this.sendPacket);
                    this.listener.pushInt(length + 50);
                } catch (IOException e) {
                }
            }
            this.pollCountdown = this.retryTimeout;
            resent = true;
        }
        return resent;
    }
}
