/*
 * Declares an empty abstract base type shared by the SmartID client classes.
 */
package com.norletor.smartid.client;

public abstract class SmartIdClientOrProxyBase {
}
