/*
 * Empty class; its instances hold no fields and have no methods.
 */
package com.norletor.smartgraphictypes;

public class ColorF {

}
