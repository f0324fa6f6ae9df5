/*
 * Tests the x000ex0001_xiaomi_smart_plug plug-in by calling its init, exec, inquire, touch and
 * shutdown methods. The plug-in talks over loopback UDP to StandInPlug, which runs on a daemon
 * thread. Each test gets a fresh plug from the field initializer, and the @After method shuts that
 * plug down. init stores the interface it passes in udp, so a test can also exchange packets on
 * that interface directly. Anything a poll delivers is awaited with waitFor, which checks its
 * condition up to 51 times, 100 ms apart, for about 5 s in all.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.UdpInterface;
import device.StandInPlug;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import ru.p5277.cip.xiaomi.MiHelloPacket;

public class x000ex0001_xiaomi_smart_plugTest {

  private final static String TOKEN = "00112233445566778899aabbccddeeff";
  private final static String UID = "0a1b2c3d";

  private final static int POWER = 0x01000000 | EMeasureType.CNTR_PORT.getId();

  private x000ex0001_xiaomi_smart_plug plug = newPlug();
  private UdpInterface udp;

  private static x000ex0001_xiaomi_smart_plug newPlug() {
    // The log handler discards everything, and the storage is null with a time delta of 0.
    return new x000ex0001_xiaomi_smart_plug((_type, _ex) -> { }, null, 0);
  }

  private static UdpInterface iface(String _ip, int _port) {
    HashMap<Integer, Object> params = new HashMap<>();
    params.put(EParamType.IP_ADDR.getId(), _ip);
    // A null _ip still puts IP_ADDR into the map, mapped to null.
    return new UdpInterface(params, _port);
  }

  private EProcResult init(Instance _parent, String _ip, int _port, String _uid, String _token) {
    HashMap<Integer, String> params = new HashMap<>();
    params.put(EParamType.UID.getId(), _uid);
    params.put(EParamType.TOKEN.getId(), _token);
    // Assigns udp as a side effect, so a test can reach the interface that was handed to init.
    return plug.init(_parent, udp = iface(_ip, _port), params);
  }

  /** Starts the stand-in plug, off, on a free loopback port, and waits for its hello. */
  private static int startPlug() throws Exception {
    int port;
    try (DatagramSocket socket = new DatagramSocket()) {
      port = socket.getLocalPort();
    }
    // Arguments are the port, token, device id and temperature; pollFillsMeasures expects "38"
    // back as 38f.
    String[] args = {Integer.toString(port), TOKEN, UID, "38"};
    Thread thread = new Thread(() -> {
      try {
        StandInPlug.main(args);
      } catch (Exception ex) {
      }
    });
    thread.setDaemon(true);
    thread.start();
    UdpInterface probe = iface("127.0.0.1", port);
    // connect must come first, because communicate needs the socket it opens.
    probe.connect(null);
    waitFor(() -> EProcResult.OK == probe.communicate(new MiHelloPacket(), 32, 100, false).getResult());
    probe.disconnect();
    return port;
  }

  private static void waitFor(BooleanSupplier _condition) throws Exception {
    for (int i = 0; !_condition.getAsBoolean(); i++) {
      // Trace: checks at i = 0 through 49 each fail, then sleep. The check at i = 50 fails the
      // assert, about 5 s after the first check.
      assertTrue(50 > i);
      Thread.sleep(100);
    }
  }

  /** Waits for a poll that shows the power. */
  private void waitForPower(boolean _power) throws Exception {
    HashMap<Integer, Object> measures = new HashMap<>();
    // The same map is reused on every try. equals on Boolean.valueOf also copes with a missing
    // key, where get returns null.
    waitFor(() -> EProcResult.OK == plug.inquire(measures, new HashMap<>()) && Boolean.valueOf(_power).equals(measures.get(POWER)));
  }

  @After
  public void shutdown() {
    plug.shutdown();
  }

  @Test
  public void initRejectsBadParentAndParams() {
    // The UID and token are valid here, so REJECTED comes from the parent not being a
    // ControllerInstance.
    assertEquals(EProcResult.REJECTED, init(new Instance() { }, null, 1, UID, TOKEN));
    ControllerInstance ci = new ControllerInstance();
    // A null token, the token "zz" and the UID "xyz" are each expected to give INVALID_DATA.
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, UID, null));
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, UID, "zz"));
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, "xyz", TOKEN));
  }

  @Test
  public void execRejectsOtherChannelAndCommand() {
    init(new ControllerInstance(), null, 1, UID, TOKEN);
    // Only channel 1 is accepted; channel 2 and a null command give UNSUPPORTED.
    assertEquals(EProcResult.UNSUPPORTED, plug.exec(ECommandType.TURN_ON, 2, null));
    assertEquals(EProcResult.UNSUPPORTED, plug.exec(null, 1, null));
  }

  @Test
  public void noAddressGivesNoConnection() throws Exception {
    // Without an IP and without an address service, init still succeeds, but exec and inquire are
    // expected to fail.
    assertEquals(EProcResult.OK, init(new ControllerInstance(), null, 1, UID, TOKEN));
    assertEquals(EProcResult.BAD_CONNECTION, plug.exec(ECommandType.TURN_ON, 1, null));
    Thread.sleep(200);
    assertEquals(EProcResult.INVALID_DATA, plug.inquire(new HashMap<>(), new HashMap<>()));
  }

  @Test
  public void pollFillsMeasures() throws Exception {
    init(new ControllerInstance(), "127.0.0.1", startPlug(), UID, TOKEN);
    waitFor(plug::touch);
    HashMap<Integer, Object> measures = new HashMap<>();
    assertEquals(EProcResult.OK, plug.inquire(measures, new HashMap<>()));
    assertEquals(false, measures.get(POWER));
    assertEquals(38f, measures.get(0x01000000 | EMeasureType.TEMPERATURE.getId()));
    // The IP address sits under its plain id, with no 0x01 high byte.
    assertEquals("127.0.0.1", measures.get(EMeasureType.IP_ADDRESS.getId()));
    assertFalse(plug.touch());
  }

  @Test
  public void execSetsPower() throws Exception {
    init(new ControllerInstance(), "127.0.0.1", startPlug(), UID, TOKEN);
    waitForPower(false);
    assertEquals(EProcResult.OK, plug.exec(ECommandType.TURN_ON, 1, null));
    // After exec, a direct hello on the interface given to init is expected to fail with
    // BAD_CONNECTION.
    assertEquals(EProcResult.BAD_CONNECTION, udp.communicate(new MiHelloPacket(), 32, 100, false).getResult());
    waitForPower(true);
    assertEquals(EProcResult.OK, plug.exec(ECommandType.TURN_OFF, 1, null));
    waitForPower(false);
    assertEquals(EProcResult.OK, plug.exec(ECommandType.SWITCH, 1, null));
    waitForPower(true);
  }

  @Test
  public void wrongTokenIsNotAnswered() throws Exception {
    int port = startPlug();
    init(new ControllerInstance(), "127.0.0.1", port, UID, "ffeeddccbbaa99887766554433221100");
    assertEquals(EProcResult.INVALID_DATA, plug.exec(ECommandType.TURN_ON, 1, null));
    assertEquals(EProcResult.INVALID_DATA, plug.inquire(new HashMap<>(), new HashMap<>()));
    plug.shutdown();
    plug = newPlug();
    init(new ControllerInstance(), "127.0.0.1", port, UID, TOKEN);
    waitForPower(false);
  }

  @Test
  public void pnpServiceGivesAddress() throws Exception {
    ControllerInstance ci = new ControllerInstance();
    // Vendor 14, service 1: maps the UID, read as hex into a Long, to the loopback address, and
    // anything else to null.
    ci.addServiceInstance(14, 1, _id -> Long.valueOf(UID, 16).equals(_id) ? "127.0.0.1" : null);
    // The interface has no IP, so the test expects the plug to get its address from this service.
    init(ci, null, startPlug(), UID, TOKEN);
    waitForPower(false);
  }

  @Test
  public void shutdownStopsPoll() throws Exception {
    init(new ControllerInstance(), "127.0.0.1", startPlug(), UID, TOKEN);
    waitForPower(false);
    plug.shutdown();
    assertEquals(EProcResult.OK, plug.exec(ECommandType.TURN_ON, 1, null));
    Thread.sleep(2000);
    assertFalse(plug.touch());
    waitForPower(false);
  }
}
