/*
 * Declares an abstract SmartIdClient with no members, extending the shared base.
 */
package com.norletor.smartid.client;

public abstract class SmartIdClient extends SmartIdClientOrProxyBase {
}
