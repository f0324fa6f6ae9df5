package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import java.util.HashMap;

/** Stand-in for the controller's API: a communication interface and its params. */
public abstract class Interface {

  protected final HashMap<Integer, Object> params;

  protected Interface(HashMap<Integer, Object> _params) {
    params = _params;
  }

  public HashMap<Integer, Object> getParams() {
    return params;
  }

  /** A new instance of the same kind, with a copy of the params. */
  public abstract Interface createInstance();

  public abstract EProcResult connect(Object _param);

  public abstract void disconnect();

  public abstract void lock(int _timeout);

  public abstract void unlock();

  public abstract Packet communicate(Packet _packet, int _size, int _timeout, boolean _flag);
}
