/*
 * Abstract class with no members, state or behaviour of its own.
 */
package com.cyvifen.android.netsvpn;

public abstract class VpnBase {
}
