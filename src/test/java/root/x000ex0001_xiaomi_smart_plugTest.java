package root;

import static org.junit.Assert.assertEquals;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.UdpInterface;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;

public class x000ex0001_xiaomi_smart_plugTest {

  private final static String TOKEN = "00112233445566778899aabbccddeeff";
  private final static String UID = "0a1b2c3d";

  private final x000ex0001_xiaomi_smart_plug plug = new x000ex0001_xiaomi_smart_plug((_type, _ex) -> { }, null, 0);

  private EProcResult init(Instance _parent, String _ip, int _port, String _uid, String _token) {
    HashMap<Integer, Object> ifaceParams = new HashMap<>();
    ifaceParams.put(EParamType.IP_ADDR.getId(), _ip);
    HashMap<Integer, String> params = new HashMap<>();
    params.put(EParamType.UID.getId(), _uid);
    params.put(EParamType.TOKEN.getId(), _token);
    return plug.init(_parent, new UdpInterface(ifaceParams, _port), params);
  }

  @After
  public void shutdown() {
    plug.shutdown();
  }

  @Test
  public void initRejectsParentThatIsNoController() {
    assertEquals(EProcResult.REJECTED, init(new Instance() { }, null, 1, UID, TOKEN));
  }

  @Test
  public void initRejectsBadTokenOrUid() {
    ControllerInstance ci = new ControllerInstance();
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, UID, null));
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, UID, "zz"));
    assertEquals(EProcResult.INVALID_DATA, init(ci, null, 1, "xyz", TOKEN));
  }

  @Test
  public void execRejectsOtherChannelAndCommand() {
    init(new ControllerInstance(), null, 1, UID, TOKEN);
    assertEquals(EProcResult.UNSUPPORTED, plug.exec(ECommandType.TURN_ON, 2, null));
    assertEquals(EProcResult.UNSUPPORTED, plug.exec(null, 1, null));
  }

  @Test
  public void noAddressGivesNoConnection() throws Exception {
    assertEquals(EProcResult.OK, init(new ControllerInstance(), null, 1, UID, TOKEN));
    assertEquals(EProcResult.BAD_CONNECTION, plug.exec(ECommandType.TURN_ON, 1, null));
    Thread.sleep(200);
    assertEquals(EProcResult.INVALID_DATA, plug.inquire(new HashMap<>(), new HashMap<>()));
  }
}
