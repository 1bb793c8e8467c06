@file:JvmName("WidgetsUserKt")

package com.norletor.commondynamiccontentlib

import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * TypeToken keeps the generic element type so Gson can build WidgetTemplate objects.
 */
internal val widgetTemplateListType: Type = object : TypeToken<ArrayList<WidgetTemplate>?>() {}.type
