/*
 * Holds the service and returns it typed as T, so a client in the same process calls its methods
 * directly.
 */
package os.useful.jador.nou;

import android.os.Binder;

/**
 * Binder returned by a local service: a client that binds the service gets the service back.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service=service;
  }
  public T getService() {
    return(service);
  }
}
