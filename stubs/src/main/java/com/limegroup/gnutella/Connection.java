/*
 * Stands in for the Gnutella core: a connection to another peer; ManagedConnection is the one kind.
 */
package com.limegroup.gnutella;

public abstract class Connection {
}
