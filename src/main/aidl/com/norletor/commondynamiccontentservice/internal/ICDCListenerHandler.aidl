package com.norletor.commondynamiccontentservice.internal;

/** Registration of a listener; cancel removes it. */
interface ICDCListenerHandler {
    void cancel();
}
