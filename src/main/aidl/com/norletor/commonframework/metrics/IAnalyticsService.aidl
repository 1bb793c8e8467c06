package com.norletor.commonframework.metrics;

/** The report service that EventManager binds. */
interface IAnalyticsService {
    void track(in Bundle event);
    void setEnabled(boolean enabled);
    void setTesting();
    void flush();
    void registerSuperProperty(in Bundle superProperties);
    void unregisterSuperProperty(String superPropertyName);
}
