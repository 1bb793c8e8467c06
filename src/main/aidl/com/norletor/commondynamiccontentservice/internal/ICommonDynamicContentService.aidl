package com.norletor.commondynamiccontentservice.internal;

import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler;
import com.norletor.commondynamiccontentservice.internal.ICDCResults;
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener;

/** Client side of the common dynamic content service. */
interface ICommonDynamicContentService {
    /** Answers "base" and "index", the page's URIs. */
    void getUris(ICDCResults results);
    ICDCListenerHandler addWidgetsManifestListener(IWidgetListListener listener);
    ICDCListenerHandler addWidgetToUserListener(IWidgetListListener listener);
    /** Answers "widgetSourceReference", the installed widget as JSON. */
    void installWidget(String type, String version, in List<WidgetCapability> hostCapabilities, in Bundle options, ICDCResults results);
    /** Answers "widgets", a JSON list of manifests. */
    void getWidgetManifest(String type, String version, ICDCResults results);
    /** Answers "sourcesDir", the installed widget's folder. */
    void getWidgetSourcesDirectory(String type, String version, in List<WidgetCapability> hostCapabilities, ICDCResults results);
    void onWidgetUsed(String type, String version);
    /** Answers "widgets", a JSON list holding the new template. */
    void addWidgetToUser(String widgetId, String version, float width, float height, String data, ICDCResults results);
    void renameWidgetTemplateForUser(String templateId, String title, ICDCResults results);
    void removeWidgetTemplateFromUser(String templateId, ICDCResults results);
}
