/*
 * An empty marker class with no state or behaviour.
 */
package plugins

class HostInfo
