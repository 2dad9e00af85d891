/*
 * LAN play over one plain TCP connection. The host listens on a free port of all interfaces and
 * takes the first peer whose first frame is its random key; the joiner connects, sends the key and
 * waits for the host's answer. Each frame is one whole message, written with writeUTF. Events reach
 * the Listener on the transport's own thread; close() ends the sockets, and with them the thread,
 * without reporting anything.
 */
package com.nortarix.game.next;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

final class LanTransport {
  interface Listener {
    void hosting(int port, String key);
    void connected();
    void message(String body);
    void ended(String reason);
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  /** The host's answer to the right key. */
  private static final String ACCEPTED = "ok";
  private static final int CONNECT_TIMEOUT = 5_000;
  /** How long either side waits for the other's handshake frame. */
  private static final int HANDSHAKE_TIMEOUT = 10_000;

  private final Listener listener;
  private volatile boolean closed;
  private volatile ServerSocket server;
  private volatile Socket socket;
  private volatile DataOutputStream output;

  LanTransport(Listener listener) {
    this.listener = listener;
  }

  void host() {
    new Thread(new Runnable() {
      public void run() {
        try {
          server = new ServerSocket(0);
          if (closed) throw new IOException("closed");
          String key = String.format("%08x", RANDOM.nextInt());
          listener.hosting(server.getLocalPort(), key);
          while (true) {
            Socket peer = server.accept();
            DataInputStream input = admit(peer, key);
            if (input != null) {
              // One peer a game: no one else is accepted once it is in.
              server.close();
              new DataOutputStream(peer.getOutputStream()).writeUTF(ACCEPTED);
              play(input);
              return;
            }
          }
        } catch (IOException e) {
          fail("LAN hosting stopped.");
        }
      }
    }, "lan-host").start();
  }

  void join(final String address, final int port, final String key) {
    new Thread(new Runnable() {
      public void run() {
        try {
          Socket peer = new Socket();
          socket = peer;
          peer.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
          DataInputStream input = open(peer);
          new DataOutputStream(peer.getOutputStream()).writeUTF(key);
          // A wrong key makes the host close the socket, and readUTF throws.
          if (!ACCEPTED.equals(input.readUTF())) throw new IOException("not accepted");
          play(input);
        } catch (Exception e) {
          fail("Could not join the LAN game.");
        }
      }
    }, "lan-join").start();
  }

  /** Writes one frame; throws when there is no connection or it fails. */
  void send(String body) throws IOException {
    DataOutputStream out = output;
    if (out == null) throw new IOException("Not connected");
    synchronized (out) {
      out.writeUTF(body);
      out.flush();
    }
  }

  void close() {
    closed = true;
    shut(server);
    shut(socket);
  }

  /** True for IPv4 literals in 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16. */
  static boolean privateAddress(String value) {
    if (value == null || !value.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
    String[] parts = value.split("\\.");
    for (String part : parts) if (Integer.parseInt(part) > 255) return false;
    int first = Integer.parseInt(parts[0]), second = Integer.parseInt(parts[1]);
    return first == 10 || (first == 172 && second >= 16 && second <= 31)
        || (first == 192 && second == 168);
  }

  /** Makes peer this transport's socket, so that close() reaches it, and opens its input. */
  private DataInputStream open(Socket peer) throws IOException {
    socket = peer;
    if (closed) throw new IOException("closed");
    peer.setSoTimeout(HANDSHAKE_TIMEOUT);
    return new DataInputStream(peer.getInputStream());
  }

  /** The peer's input when its first frame is the key; else the peer is dropped. */
  private DataInputStream admit(Socket peer, String key) {
    try {
      DataInputStream input = open(peer);
      if (key.equals(input.readUTF())) return input;
    } catch (IOException ignored) {
    }
    shut(peer);
    return null;
  }

  /** After the handshake: reports connected, then every frame, until the stream ends. */
  private void play(DataInputStream input) {
    try {
      socket.setSoTimeout(0);
      output = new DataOutputStream(socket.getOutputStream());
      listener.connected();
      while (true) listener.message(input.readUTF());
    } catch (IOException e) {
      fail("The LAN game ended.");
    }
  }

  private void fail(String reason) {
    boolean report = !closed;
    close();
    if (report) listener.ended(reason);
  }

  private static void shut(Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException ignored) {
    }
  }
}
