package com.android.qwx.qxim.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import com.android.qwx.qxim.data.preferences.UserPreferences;

import java.util.Locale;

/**
 * Utility for applying the user's preferred locale to a Context.
 */
public final class LocaleUtils {

    private LocaleUtils() {}

    /**
     * Returns a wrapped context whose resources use the user's language preference,
     * or the given context if no language is set.
     */
    public static Context updateLocale(Context context) {
        String languageTag = UserPreferences.getLanguage(context);
        if (languageTag == null || languageTag.isEmpty()) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(languageTag);
        if (locale == null) {
            return context;
        }
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(config);
    }
}
