/*
 * Joins the ISO-DEP link with the ability to force disconnection.
 */
package net.dalsalix.nfc;

public interface DisconnectableIsoDepConnection extends IsoDepConnection, Disconnectable
{
}
