package c5277_interfaces.instances;

/** Stand-in for the controller's API: a service that the controller runs. */
public interface ServiceInstance {

  Object get(Object _key);
}
