/*
 * Declares an empty abstract base class with no members of its own.
 */
package com.cyvifen.android.netsvpn;

public abstract class ReservedBase {}
