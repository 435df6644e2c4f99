/*
 * Called when a link's connection breaks; AbstractWirelessClient then reconnects.
 */
package app.client;

public interface ConnectionBrokenListener {
    void onConnectionBroken();
}
