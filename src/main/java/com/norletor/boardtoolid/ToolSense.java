package com.norletor.boardtoolid;

/**
 * Tool sensing data of a pointer; PointerProperties only creates it, so it holds nothing.
 */
public class ToolSense {
}
