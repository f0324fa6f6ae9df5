package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for the controller's UDP interface: exchanges datagrams with IP_ADDR at a port. */
public class UdpInterface extends Interface {

  private final int port;
  private final ReentrantLock lock = new ReentrantLock();
  private DatagramSocket socket;

  public UdpInterface(HashMap<Integer, Object> _params, int _port) {
    super(_params);
    port = _port;
  }

  @Override
  public Interface createInstance() {
    return new UdpInterface(new HashMap<>(params), port);
  }

  @Override
  public EProcResult connect(Object _param) {
    try {
      if (null == socket) {
        socket = new DatagramSocket();
      }
      return EProcResult.OK;
    } catch (Exception ex) {
      return EProcResult.BAD_CONNECTION;
    }
  }

  @Override
  public void disconnect() {
    if (null != socket) {
      socket.close();
      socket = null;
    }
  }

  @Override
  public void lock(int _timeout) {
    try {
      lock.tryLock(_timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void unlock() {
    if (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }

  /** OK when exactly _size bytes came, PARTIAL when fewer came, BAD_CONNECTION when none came. */
  @Override
  public Packet communicate(Packet _packet, int _size, int _timeout, boolean _flag) {
    try {
      InetAddress addr = InetAddress.getByName((String) params.get(EParamType.IP_ADDR.getId()));
      socket.setSoTimeout(_timeout);
      socket.send(new DatagramPacket(_packet.getData(), _packet.getData().length, addr, port));
      DatagramPacket reply = new DatagramPacket(new byte[_size], _size);
      socket.receive(reply);
      int size = reply.getLength();
      return new Packet(Arrays.copyOf(reply.getData(), size), _size == size ? EProcResult.OK : EProcResult.PARTIAL);
    } catch (Exception ex) {
      return new Packet(new byte[0], EProcResult.BAD_CONNECTION);
    }
  }
}
