package c5277_interfaces.instances;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/** Stand-in for the controller's API: the controller, with its service instances. */
public class ControllerInstance extends Instance {

  private final HashMap<List<Integer>, LinkedList<ServiceInstance>> services = new HashMap<>();

  public void addServiceInstance(int _vendor, int _service, ServiceInstance _instance) {
    services.computeIfAbsent(List.of(_vendor, _service), k -> new LinkedList<>()).add(_instance);
  }

  public LinkedList<ServiceInstance> getServiceInstances(int _vendor, int _service) {
    return services.get(List.of(_vendor, _service));
  }
}
