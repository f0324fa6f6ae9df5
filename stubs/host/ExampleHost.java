package host;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.interfaces.UdpInterface;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import root.x000ex0001_xiaomi_smart_plug;

/**
 * Example host: does the controller's part for the plug-in. Arguments: ip, token, optional uid.
 * Reads lines: inquire, COMMAND channel (e.g. TURN_ON 1), quit.
 */
public class ExampleHost {

  public static void main(String[] _args) throws Exception {
    HashMap<Integer, Object> ifaceParams = new HashMap<>();
    ifaceParams.put(EParamType.IP_ADDR.getId(), _args[0]);
    HashMap<Integer, String> params = new HashMap<>();
    params.put(EParamType.TOKEN.getId(), _args[1]);
    if (2 < _args.length) {
      params.put(EParamType.UID.getId(), _args[2]);
    }
    x000ex0001_xiaomi_smart_plug plug = new x000ex0001_xiaomi_smart_plug((_type, _ex) -> System.out.println(_type + ": " + _ex), null, 0);
    System.out.println("init: " + plug.init(new ControllerInstance(), new UdpInterface(ifaceParams, 54321), params));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; null != (line = in.readLine()) && !"quit".equals(line.trim());) {
      String[] words = line.trim().split("\\s+");
      if ("inquire".equals(words[0])) {
        HashMap<Integer, Object> measures = new HashMap<>();
        System.out.println("touch: " + plug.touch());
        System.out.println("inquire: " + plug.inquire(measures, new HashMap<>()) + " " + measures);
      } else {
        System.out.println("exec: " + plug.exec(ECommandType.valueOf(words[0]), Integer.parseInt(words[1]), null));
      }
    }
    plug.shutdown();
  }
}
