/*
 * Declares an empty final type with no fields or methods.
 */
package com.norletor.commondynamiccontentshared.models.contentServices;

public final class CsWidget
{
}
