/*
 * Stands in for the Gnutella core: the credentials a host may ask for. This stand-in asks for none.
 */
package com.limegroup.gnutella.security;

public class User {
}
