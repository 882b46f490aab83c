/*
 * Holds what Ut2Controller hands out for one kind of traffic: the config it was built from, the
 * flags whose enabled state gates use, the hosts it may serve and the HttpStack to send through.
 */
package ru.ok.android.storage;

import java.util.Set;

import one.transport.core.TransportFlags;

import ru.ok.android.http.HttpStack;

public class Ut2Channel {
  public final Ut2Config config;
  public final TransportFlags transport;
  public final Set<String> hosts;
  public final HttpStack http;

  public Ut2Channel(Ut2Config config, TransportFlags transport, Set<String> hosts, HttpStack http) {
    this.config = config;
    this.transport = transport;
    this.hosts = hosts;
    this.http = http;
  }
}
