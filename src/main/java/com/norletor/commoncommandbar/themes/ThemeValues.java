/*
 * Maps an upper-cased manifest theme name to the bar's theme name: "DARK" gives "CCBThemeDark",
 * and any other key gives null.
 */
package com.norletor.commoncommandbar.themes;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme names a manifest may choose (upper-cased), mapped to the command bar's theme names.
 */
public class ThemeValues {
    public static final Map<String, String> standartThemesFromManifest = new HashMap<>();

    static {
        standartThemesFromManifest.put("DARK", "CCBThemeDark");
    }
}
