/*
 * Drives a Wi-Fi smart plug reached through a controller gateway. init requires a
 * ControllerInstance parent, reads the hex UID and the token from the parameters, and starts a
 * timer that polls the plug every second over a separate interface instance. Each poll and each
 * exec command use the same two-step exchange: resolve the address, send a hello packet to get the
 * device timestamp (and id if unknown), then send a token-wrapped JSON request stamped timestamp +
 * 1. The poll stores power state and temperature in volatile fields for inquire to publish, and
 * sets isChanged, which touch reports and inquire clears.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.interfaces.Interface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.cip.xiaomi.MiData;
import ru.p5277.cip.xiaomi.MiHelloPacket;
import ru.p5277.cip.xiaomi.MiPacket;
import ru.pp.w5277c.json.JObject;

/**
 * Интерфейс для Xiaomi smart plug.<br>
 * Спецификация: v0.1<br>
 * Идентификатор: x000ex0001<br>
 */
public class x000ex0001_xiaomi_smart_plug extends DeviceESInstance {

  /**
   * Commands exec accepts; any other command returns UNSUPPORTED before any network traffic.
   */
  private final static ECommandType[] SUPPORTED_CMDS = new ECommandType[]{
    ECommandType.TURN_OFF,
    ECommandType.TURN_ON,
    ECommandType.SWITCH
  };
  /**
   * Passed with the next constant to getServiceInstances in connect, to find the service instance
   * that maps device ids to addresses.
   */
  private final static int XIAOMI_VENDOR = 14;
  private final static int XIAOMI_WIFI_PNP_SERVICE = 1;

  /**
   * Reply timeout in milliseconds for every communicate call; INQUIRE_PERIOD is both the poll
   * interval and the argument to each lock call.
   */
  private final static int TIMEOUT = 500;
  private final static int INQUIRE_PERIOD = 1000;

  /**
   * Null until a UID parameter is given or the first hello reply supplies it; connect uses it as
   * the address lookup key.
   */
  private Long deviceId = null;
  private byte[] token;
  private ControllerInstance ci;
  private Timer inquireTimer;
  // данные
  private volatile boolean channelState;
  private volatile int temperature;
  private volatile String ipAddress;
  /**
   * True only after a poll fully parsed its reply; any failed step clears it, and then inquire
   * returns INVALID_DATA.
   */
  private AtomicBoolean inquireSuccess = new AtomicBoolean(false);
  /**
   * Set by the timer thread when a value changes or on the first success after a failure; cleared
   * by inquire.
   */
  private volatile boolean isChanged = false;
  /**
   * Created from iface in init so the timer's polling uses its own instance and connection, while
   * exec uses iface itself.
   */
  private Interface inquireIface;

  /**
   * Конструктор.
   *
   * @param _log ссылка на интерфейс журналирования
   * @param _storage ссылка на интерфейс хранилища данных
   * @param _timeDelta расхождение времени сервера и часов устройства
   */
  public x000ex0001_xiaomi_smart_plug(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
    super(_log, _storage, _timeDelta);
    version = "0.1";
  }

  @Override
  public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
    // Stays INVALID_DATA if parsing the UID or token or creating the instance throws; the
    // exception is swallowed and no timer is started.
    EProcResult result = EProcResult.INVALID_DATA;

    iface = _iface;
    params = _params;

    if (!(_parentGateway instanceof ControllerInstance)) {
      return EProcResult.REJECTED;
    }

    ci = (ControllerInstance) _parentGateway;

    try {
      String tmp = _params.get(EParamType.UID.getId());
      if (null != tmp && !tmp.trim().isEmpty()) {
        // The UID is read as hex, e.g. "1a2b" gives 6699.
        deviceId = Long.parseLong(tmp, 16);
      }
      token = Utils.parseHexBinary(_params.get(EParamType.TOKEN.getId()));
      inquireIface = _iface.createInstance();
      result = EProcResult.OK;
    } catch (Exception ex) {
    }

    if (EProcResult.OK == result) {
      // Runs first with zero delay, then every INQUIRE_PERIOD ms on the timer's own thread.
      inquireTimer = new Timer();
      inquireTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (EProcResult.OK == connect(inquireIface)) {
            try {
              Packet reqvPacket = new MiHelloPacket();
              // exec takes the same iface lock around its exchanges, so a poll and a command are
              // ordered through it.
              iface.lock(INQUIRE_PERIOD);
              // The hello reply may be up to 32 bytes; its timestamp is needed to build the next
              // request.
              Packet packet = inquireIface.communicate(reqvPacket, 32, TIMEOUT, false);
              iface.unlock();
              if (EProcResult.OK == packet.getResult()) {
                MiPacket respPacket = new MiPacket(null, packet);
                long timestamp = respPacket.getTimestamp();
                if (null == deviceId) {
                  deviceId = respPacket.getDeviceId();
                }
                // The request id is the current time masked to a non-negative 31-bit value, e.g.
                // 0x180000005 & 0x7FFFFFFF = 5.
                StringBuilder data = new StringBuilder("{\"id\": " + Long.toString(System.currentTimeMillis() & Integer.MAX_VALUE));
                data.append(",\"method\":\"get_prop\",\"params\": [\"power\", \"temperature\"]}\0");
                MiData midata = new MiData(token, data.toString().getBytes("ASCII"));
                // The request is stamped one past the timestamp from the hello reply.
                reqvPacket = new MiPacket(deviceId, timestamp + 1, token, midata);
                iface.lock(INQUIRE_PERIOD);
                packet = inquireIface.communicate(reqvPacket, 128, TIMEOUT, false);
                iface.unlock();
                // A command reply counts as good only when communicate reports PARTIAL; exec
                // applies the same rule.
                if (EProcResult.PARTIAL == packet.getResult()) {
                  respPacket = new MiPacket(token, packet);
                  if (null != respPacket.getMidata()) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(respPacket.getMidata().getData())));
                    JObject jobj = new JObject(br);
                    br.close();
                    // The result array is read in request order: item 0 is the power value,
                    // compared to "on" ignoring case, and item 1 is parsed as an integer
                    // temperature; a missing or non-numeric item throws and marks the poll failed.
                    boolean _channelState = jobj.get("result").getItems().get(0).getValue().equalsIgnoreCase("on");
                    int _temperature = Integer.parseInt(jobj.get("result").getItems().get(1).getValue());
                    // Also flags a change on the first success after a failure, even when the
                    // values are the same as before.
                    if (_channelState != channelState || _temperature != temperature || !inquireSuccess.get()) {
                      channelState = _channelState;
                      temperature = _temperature;
                      isChanged = true;
                    }
                    inquireSuccess.set(true);
                  } else {
                    inquireSuccess.set(false);
                  }
                } else {
                  inquireSuccess.set(false);
                }
              } else {
                inquireSuccess.set(false);
              }
            } catch (Exception ex) {
              inquireSuccess.set(false);
            }
            // Every poll that connected disconnects here, whether it succeeded or not.
            inquireIface.disconnect();
          } else {
            inquireSuccess.set(false);
          }
        }
      }, 0, INQUIRE_PERIOD);
    }

    return result;
  }

  @Override
  public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
    // Cleared before the values are read, so a change the poll stores after this line keeps touch
    // true until the next call.
    isChanged = false;
    if (inquireSuccess.get()) {
      // Channel-related keys have 0x01000000 ORed into the measure id; temperature is published as
      // a float.
      _measures.put(0x01000000 | EMeasureType.CNTR_PORT.getId(), channelState);
      _measures.put(0x01000000 | EMeasureType.TEMPERATURE.getId(), (float) temperature);
      _measures.put(0x00000000 | EMeasureType.IP_ADDRESS.getId(), ipAddress);
      return EProcResult.OK;
    }
    return EProcResult.INVALID_DATA;
  }

  @Override
  public synchronized EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
    try {
      // Only channel 1 exists on this device.
      if (1 != _channelNum) {
        return EProcResult.UNSUPPORTED;
      }

      if (!Arrays.asList(SUPPORTED_CMDS).contains(_command)) {
        return EProcResult.UNSUPPORTED;
      }

      StringBuilder data = new StringBuilder("{\"id\": " + Long.toString(System.currentTimeMillis() & Integer.MAX_VALUE));
      if (ECommandType.TURN_OFF == _command) {
        data.append(", \"method\": \"set_power\", \"params\": [\"off\"]}");
      } else if (ECommandType.TURN_ON == _command) {
        data.append(", \"method\": \"set_power\", \"params\": [\"on\"]}");
      } else if (ECommandType.SWITCH == _command) {
        // SWITCH is based on the last polled state, which is false before any successful poll and
        // may lag up to one poll period.
        if (channelState) {
          data.append(", \"method\": \"set_power\", \"params\": [\"off\"]}");
        } else {
          data.append(", \"method\": \"set_power\", \"params\": [\"on\"]}");
        }
      } else {
        return EProcResult.UNSUPPORTED;
      }

      // Commands go over iface, not inquireIface.
      if (EProcResult.OK == connect(iface)) {
        try {
          Packet reqvPacket = new MiHelloPacket();
          iface.lock(INQUIRE_PERIOD);
          Packet packet = iface.communicate(reqvPacket, 32, TIMEOUT, false);
          iface.unlock();
          if (EProcResult.OK == packet.getResult()) {
            MiPacket respPacket = new MiPacket(null, packet);
            long timestamp = respPacket.getTimestamp();
            if (null == deviceId) {
              deviceId = respPacket.getDeviceId();
            }
            MiData midata = new MiData(token, data.toString().getBytes("ASCII"));
            reqvPacket = new MiPacket(deviceId, timestamp + 1, token, midata);
            iface.lock(INQUIRE_PERIOD);
            packet = iface.communicate(reqvPacket, 128, TIMEOUT, false);
            iface.unlock();
            if (EProcResult.PARTIAL == packet.getResult()) {
              // Returning inside the try still runs the finally block, so the interface is
              // disconnected on every path that connected.
              return EProcResult.OK;
            } else {
              return EProcResult.INVALID_DATA;
            }
          }
        } catch (Exception ex) {
          log(ELogType.ERR, ex);
        } finally {
          iface.disconnect();
        }
      }
      // Reached when connect fails, the hello reply is not OK, or an exception was logged above.
      return EProcResult.BAD_CONNECTION;
    } catch (Exception ex) {
      log(ELogType.ERR, ex);
      return EProcResult.FAULT;
    }
  }

  /**
   * Установка связи с устройством по адресу, полученному от сервисного экземпляра.
   *
   * @param _iface Интерфейс.
   *
   * @return Возвращает результат выполнения операции.
   */
  EProcResult connect(Interface _iface) {
    // If the first matching service instance knows an address for deviceId, it replaces IP_ADDR in
    // the interface parameters; otherwise any address already stored there is used.
    if (null != ci) {
      LinkedList<ServiceInstance> serviceInstances = ci.getServiceInstances(XIAOMI_VENDOR, XIAOMI_WIFI_PNP_SERVICE);
      if (null != serviceInstances && !serviceInstances.isEmpty()) {
        ServiceInstance si = serviceInstances.getFirst();
        String addr = (String) si.get(deviceId);
        if (null != addr) {
          _iface.getParams().put(EParamType.IP_ADDR.getId(), addr);
        }
      }
    }
    if (null != _iface.getParams().get(EParamType.IP_ADDR.getId())
      && !((String) _iface.getParams().get(EParamType.IP_ADDR.getId())).isEmpty()) {
      // Saved so inquire can publish the address last used.
      ipAddress = (String) _iface.getParams().get(EParamType.IP_ADDR.getId());
      return _iface.connect(null);
    }
    // No usable address: the published address is cleared and no connection is attempted.
    ipAddress = "";
    return EProcResult.BAD_CONNECTION;
  }

  /**
   * Останов объекта.
   */
  @Override
  public void shutdown() {
    if (null != inquireTimer) {
      try {
        // Cancelling stops further polls; a poll already running is allowed to finish.
        inquireTimer.cancel();
      } catch (Exception ex) {
      }
      inquireTimer = null;
    }
  }

  @Override
  public boolean touch() {
    // Reports whether the poll saw a change since the last inquire call.
    return isChanged;
  }

  @Override
  public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
