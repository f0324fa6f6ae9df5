package device;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EProcResult;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import ru.p5277.cip.xiaomi.MiData;
import ru.p5277.cip.xiaomi.MiPacket;
import ru.pp.w5277c.json.JObject;

/**
 * Stand-in for a Xiaomi Wi-Fi smart plug (a device): answers miIO hello, get_prop and set_power
 * on loopback UDP. Arguments: port, token (hex), device id (hex), temperature.
 */
public class StandInPlug {

  public static void main(String[] _args) throws Exception {
    byte[] token = Utils.parseHexBinary(_args[1]);
    long deviceId = Long.parseLong(_args[2], 16);
    long start = System.currentTimeMillis();
    boolean power = false;
    DatagramSocket socket = new DatagramSocket(Integer.parseInt(_args[0]), InetAddress.getLoopbackAddress());
    DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
    while (true) {
      socket.receive(request);
      MiData reply = null;
      try {
        MiData midata = new MiPacket(token, new Packet(Arrays.copyOf(request.getData(), request.getLength()), EProcResult.OK)).getMidata();
        if (null == midata) {
          System.out.println("hello");
        } else {
          String text = new String(midata.getData(), "ASCII");
          JObject json = new JObject(new BufferedReader(new StringReader(text)));
          String method = json.get("method").getValue();
          List<String> result = new ArrayList<>();
          for (JObject param : json.get("params").getItems()) {
            String value = param.getValue();
            if ("set_power".equals(method)) {
              power = "on".equals(value);
              result.add("\"ok\"");
            } else if ("get_prop".equals(method)) {
              result.add("power".equals(value) ? (power ? "\"on\"" : "\"off\"") : "temperature".equals(value) ? _args[3] : "null");
            }
          }
          System.out.println(text.trim());
          String answer = "{\"result\":[" + String.join(",", result) + "],\"id\":" + json.get("id").getValue() + "}";
          reply = new MiData(token, answer.getBytes("ASCII"));
        }
      } catch (Exception ex) {
        continue;
      }
      long stamp = (System.currentTimeMillis() - start) / 1000;
      byte[] data = new MiPacket(deviceId, stamp, token, reply).getData();
      socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
    }
  }
}
