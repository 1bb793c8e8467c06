/*
 * Declares an empty interface with no methods to implement.
 */
package com.norletor.commoncommandbar;

public interface IPenPickerListener {
}
