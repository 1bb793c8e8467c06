package com.norletor.commondynamiccontentservice.internal;

/** Answer to one call of the dynamic content service. */
interface ICDCResults {
    void onResults(in Bundle results);
    void onFail(String error);
}
