package com.norletor.commondynamiccontentservice.internal;

/** Told the whole list (JSON under "widgets") each time it changes. */
interface IWidgetListListener {
    void onChange(in Bundle widgets);
}
