/*
 * Turns the "tool_events" array in a Bundle into a map from tool ID to pen properties. The class
 * loader is set first so that the Bundle can rebuild the ToolEvent entries. On any failure, such
 * as a missing key or an entry that is not a ToolEvent, the error is logged and the entries added
 * so far are returned.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

import java.util.HashMap;
import java.util.Map;

public class ToolMapHelper {

    public static Map<ToolID, PenProperties> getToolsMap(Bundle data) {
        final Map<ToolID, PenProperties> extractedToolStrokeProperties = new HashMap<>();
        data.setClassLoader(ToolEvent.class.getClassLoader());

        try {
            Parcelable[] parcelableArray = data.getParcelableArray("tool_events");

            for (int i = 0; i < parcelableArray.length; i++) {
                ToolEvent toolEvent = (ToolEvent) parcelableArray[i];
                // If a tool ID appears more than once, the pen properties from the later event are
                // kept.
                extractedToolStrokeProperties.put(toolEvent.getToolID(),
                        toolEvent.getPenProperties());
            }

        } catch (Exception e) {
            Log.e("ToolMapHelper", e.toString());
        }

        return extractedToolStrokeProperties;
    }
}
