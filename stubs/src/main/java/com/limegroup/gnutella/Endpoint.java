/*
 * Stands in for the Gnutella core: a host address and port.
 */
package com.limegroup.gnutella;

public class Endpoint {

	private final String address;
	private final int port;

	public Endpoint(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/** Reads "host:port". */
	public Endpoint(String hostAndPort) {
		this(hostAndPort.substring(0, hostAndPort.lastIndexOf(':')).trim(),
			Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1).trim()));
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public boolean equals(Object o) {
		return (o instanceof Endpoint) && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return address + ":" + port;
	}
}
