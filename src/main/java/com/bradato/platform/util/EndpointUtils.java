package com.bradato.platform.util;

import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.Platform;

public class EndpointUtils {

  /**
   * Creates an endpoint URI as a string using {@link #getUri(String, DefaultEndpoints.Ports, String, int)}
   * that targets the Port specified. HTTP is assumed as the protocol. Zero is used as the offset for
   * calculation of a given port and no path is applied.
   * 
   * @param port
   *          one of the {@link DefaultEndpoints.Ports} enum constants
   * @return the full URI as a string
   * @see #getUri(String, DefaultEndpoints.Ports, String, int)
   */
  public static String getUri(DefaultEndpoints.Ports port) {
    return getUri(port, null);
  }

  /**
   * Creates an endpoint URI as a string using {@link #getUri(String, DefaultEndpoints.Ports, String, int)}
   * that targets the Port specified. HTTP is assumed as the protocol. Zero is used as the offset for
   * calculation of a given port.
   * 
   * @param path
   *          the partial entity URL to append to the host
   * @return the full URI as a string
   * @see #getUri(String, DefaultEndpoints.Ports, String, int)
   */
  public static String getUri(DefaultEndpoints.Ports port, String path) {
    return getUri("http", port, path, 0);
  }

  /**
   * Creates an endpoint URI as a string using {@link #getUri(String, DefaultEndpoints.Ports, String, int)}
   * that targets the Port specified. HTTP is assumed as the protocol.
   * 
   * @param path
   *          the partial entity URL to append to the host
   * @return the full URI as a string
   * @see #getUri(String, DefaultEndpoints.Ports, String, int)
   */
  public static String getUri(DefaultEndpoints.Ports port, String path, int baseportOffset) {
    return getUri("http", port, path, baseportOffset);
  }

  /**
   * Creates an endpoint URI as a string using {@link #getUri(String, DefaultEndpoints.Ports, String, int)}
   * that targets the Port specified. Zero is used as the offset for calculation of a given port.
   * 
   * @param protocol
   *          the protocol to prepend
   * @param path
   *          the partial entity URL to append to the host
   * @return the full URI as a string
   * @see #getUri(String, DefaultEndpoints.Ports, String, int)
   */
  public static String getUri(String protocol, DefaultEndpoints.Ports port, String path) {
    return getUri(protocol, port, path, 0);
  }

  /**
   * Creates an endpoint URI suitable for feeding to jetty as a string that targets the Port
   * specified. The host is determined from the topology node of the running platform, falling back
   * to localhost; the path is applied at the end of the URI.
   * 
   * @param protocol
   *          the protocol to prepend
   * @param port
   *          one of the {@link DefaultEndpoints.Ports} enum constants
   * @param path
   *          the partial entity URL to append to the host
   * @param baseportOffset
   *          simple number to add to the platform baseport
   * @return the full URI as a string
   */
  public static String getUri(String protocol, DefaultEndpoints.Ports port, String path, int baseportOffset) {
    String host = null;
    // The host comes from the topology node named for this platform, falling back to localhost
    // when there is no configuration, node name or matching node.
    String nodeName = Platform.instance.getNodeName();
    Configuration cfg = Bradato.getInstance().getConfiguration();

    if ((cfg != null) && (nodeName != null)) {
      Node node = cfg.getTopology().getNode(nodeName);
      if (node != null) {
        host = node.getHost();
      }
    }

    if (host == null) {
      host = "localhost";
    }

    // A missing path becomes empty and a relative one gets a leading slash, so "api" and "/api"
    // give the same URI.
    if (path == null) {
      path = "";
    } else if (!path.startsWith("/")) {
      path = "/" + path;
    }

    // Port is baseport + offset + the enum's offset, e.g. baseport 17000, offset 0 and port offset
    // 1 give 17001; a null protocol omits the scheme.
    return String.format("%s%s:%s%s", (protocol == null ? "" : protocol + "://"), host, Platform.instance.baseport() + baseportOffset
        + port.getOffset(), path);
  }
}
