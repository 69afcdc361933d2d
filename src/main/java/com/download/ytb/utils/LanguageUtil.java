/*
 * Manages the app's chosen locale. It saves a Locale as JSON in a private SharedPreferences file.
 * It maps saved or system locales onto a fixed set: Simplified and Traditional Chinese, English,
 * Japanese, Korean, Hindi and Spanish. It applies a locale both to a given Context and to the
 * application context. setLanguage applies a locale, taking the one passed in first, then the
 * saved one, then the current configuration. It saves that choice and gives the application a
 * context rebuilt with it. getLocaleLanguage and getJustLanguage turn the resolved locale into
 * short language codes.
 */
package com.download.ytb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.download.ytb.start.YtbApplication;
import com.google.gson.Gson;

import java.util.Locale;

public class LanguageUtil {
    /**
     * Chinese locales carry "Hans" or "Hant" as the variant. These two constants are what Chinese
     * locales are normalised to, and their variants are what getLocaleLanguage returns for
     * Chinese.
     */
    public static final Locale LOCALE_CHINESE         = new Locale("zh", "CN", "Hans");
    public static final Locale LOCALE_ENGLISH         = new Locale("en", "", "");
    public static final Locale LOCALE_JAPANESE        = new Locale("ja", "", "");
    public static final Locale LOCALE_KOREAN          = new Locale("ko", "", "");
    public static final Locale LOCALE_HINDI           = new Locale("hi", "", "");
    public static final Locale LOCALE_CHINESE_T       = new Locale("zh", "TW", "Hant");
    public static final Locale LOCALE_SPANISH       = new Locale("es", "", "");
    public static boolean hasModifyLanguage = false;
    public static String LANGUAGE = "language";

    public static Locale getLocale(Context context) {
        if (context == null) {
            return null;
        }
        // The same file and key are written by setLocale.
        SharedPreferences sp = context.getSharedPreferences("locale_sp_file", Context.MODE_PRIVATE);
        String json = sp.getString("locale_sp_key", "");
        Gson gson = new Gson();
        // With nothing saved, the empty default parses to null, which callers treat as no saved
        // locale.
        return gson.fromJson(json, Locale.class);
    }

    private static void setLocale(Context context, Locale locale) {

        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("locale_sp_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Gson gson = new Gson();
        String json = gson.toJson(locale);

        editor.putString("locale_sp_key", json);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getLocale sees the new value right away.
        editor.apply();
    }


    private static Context updateLocaleNoJudge(Context context, Locale locale, boolean isSave) {
        if (context == null) {
            return context;
        }

        // The variant is checked first, then the country overrides it. For example, zh with
        // country TW and no variant becomes LOCALE_CHINESE_T. zh with country HK and no variant
        // passes through unchanged.
        if (locale != null && locale.getLanguage().startsWith("zh")) {
            if (locale.getVariant().contains("Hans")) {
                locale = LOCALE_CHINESE;
            } else if (locale.getVariant().contains("Hant")) {
                locale = LOCALE_CHINESE_T;
            }

            if (locale.getCountry().contains("CN")) {
                locale = LOCALE_CHINESE;
            } else if (locale.getCountry().contains("TW")) {
                locale = LOCALE_CHINESE_T;
            }
        }

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        // From API 24 the locale goes through setLocale; older versions write the locale field
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else
            config.locale = locale;
        DisplayMetrics dm = res.getDisplayMetrics();
        // The normalised locale is saved, not the one passed in.
        if (isSave) {
            setLocale(context, locale);
        }
        // updateConfiguration changes this context's resources in place. The context returned
        // below is a new one built from the same configuration.
        res.updateConfiguration(config, dm);
        return context.createConfigurationContext(config);
    }

    private static boolean needUpdateLocale(Context context, Locale newLocale) {
        if (context == null) {
            return false;
        }

        // Equality compares language, country and variant. So a saved zh/CN/Hans counts as
        // different from a system zh/CN with no variant.
        return newLocale != null && !getCurrentLocale(context).equals(newLocale);
    }


    private static Locale getCurrentLocale(Context context) {
        if (context == null) {
            return null;
        }
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        Log.d("mtest", " getCurrentLocale  language: " + locale.getLanguage() + "   locale: " + locale);
        return locale;
    }

    /**
     * Only saves the locale without applying it; a later setLanguage(context) with no locale reads
     * it back and applies it. Returns true only for a non-null locale that differs from the
     * current configuration.
     */
    public static boolean justSaveChangeLanguage(Context context, Locale locale) {
        if (context == null) {
            return false;
        }

        if (needUpdateLocale(context, locale)) {
            setLocale(context, locale);
            return true;
        }

        return false;
    }

    public static String getLocaleLanguage(Context context) {


        if (context == null) {
            return null;
        }
        // The saved locale is used first; the current configuration is used only when nothing is
        // saved.
        Locale locale = getLocale(context);
        if (locale == null) {
            Locale cureLocale = getCurrentLocale(context);
            if (cureLocale == null) {
                return LOCALE_ENGLISH.getLanguage();
            }
            String language = cureLocale.getLanguage();
            // For Chinese, the result is the variant "Hans" or "Hant", not "zh". In this branch, a
            // zh locale matching neither variant nor country, and any unsupported language, falls
            // through to "en".
            if (language.startsWith("zh")) {
                if (cureLocale.getVariant().contains("Hans")) {
                    return LOCALE_CHINESE.getVariant();
                } else if (cureLocale.getVariant().contains("Hant")) {
                    return LOCALE_CHINESE_T.getVariant();
                } else if (cureLocale.getCountry().contains("CN")) {
                    return LOCALE_CHINESE.getVariant();
                } else if (cureLocale.getCountry().contains("TW")) {
                    return LOCALE_CHINESE_T.getVariant();
                }

            } else if (language.startsWith("en")) {
                return LOCALE_ENGLISH.getLanguage();
            } else if (language.startsWith("ja")) {
                return LOCALE_JAPANESE.getLanguage();
            } else if (language.startsWith("ko")) {
                return LOCALE_KOREAN.getLanguage();
            } else if (language.startsWith("hi")) {
                return LOCALE_HINDI.getLanguage();
            } else if (language.startsWith("es")) {
                return LOCALE_SPANISH.getLanguage();
            }
            return LOCALE_ENGLISH.getLanguage();
        }


        // For a saved locale, a Chinese locale that matches nothing, or an unsupported language,
        // returns its own language code, e.g. "zh" or "fr", instead of "en".
        if (locale.getLanguage().startsWith("zh")) {
            if (locale.getVariant().contains("Hans")) {
                return LOCALE_CHINESE.getVariant();
            } else if (locale.getVariant().contains("Hant")) {
                return LOCALE_CHINESE_T.getVariant();
            } else if (locale.getCountry().contains("CN")) {
                return LOCALE_CHINESE.getVariant();
            } else if (locale.getCountry().contains("TW")) {
                return LOCALE_CHINESE_T.getVariant();
            }
        } else if (locale.getLanguage().startsWith("en")) {
            return LOCALE_ENGLISH.getLanguage();
        } else if (locale.getLanguage().startsWith("ja")) {
            return LOCALE_JAPANESE.getLanguage();
        } else if (locale.getLanguage().startsWith("ko")) {
            return LOCALE_KOREAN.getLanguage();
        } else if (locale.getLanguage().startsWith("hi")) {
            return LOCALE_HINDI.getLanguage();
        } else if (locale.getLanguage().startsWith("es")) {
            return LOCALE_SPANISH.getLanguage();
        }
        return locale.getLanguage();
    }

    /**
     * Uses the same mapping as getLocaleLanguage but returns the Locale constants. A saved Chinese
     * locale that matches neither script nor region is returned as it is, and any other
     * unsupported language maps to English.
     */
    private static Locale getCurLocale(Context context) {

        if (context == null) {
            return null;
        }
        Locale locale = getLocale(context);
        if (locale == null) {
            Locale cureLocale = getCurrentLocale(context);
            if (cureLocale == null) {
                return LOCALE_ENGLISH;
            }
            String language = cureLocale.getLanguage();
            if (language.startsWith("zh")) {
                if (cureLocale.getVariant().contains("Hans")) {
                    return LOCALE_CHINESE;
                } else if (cureLocale.getVariant().contains("Hant")) {
                    return LOCALE_CHINESE_T;
                } else if (cureLocale.getCountry().contains("CN")) {
                    return LOCALE_CHINESE;
                } else if (cureLocale.getCountry().contains("TW")) {
                    return LOCALE_CHINESE_T;
                }
            } else if (language.startsWith("en")) {
                return LOCALE_ENGLISH;
            } else if (language.startsWith("ja")) {
                return LOCALE_JAPANESE;
            } else if (language.startsWith("ko")) {
                return LOCALE_KOREAN;
            } else if (language.startsWith("hi")) {
                return LOCALE_HINDI;
            } else if (language.startsWith("es")) {
                return LOCALE_SPANISH;
            }
            return LOCALE_ENGLISH;
        }
        if (locale.getLanguage().startsWith("zh")) {
            if (locale.getVariant().contains("Hans")) {
                return LOCALE_CHINESE;
            } else if (locale.getVariant().contains("Hant")) {
                return LOCALE_CHINESE_T;
            } else if (locale.getCountry().contains("CN")) {
                return LOCALE_CHINESE;
            } else if (locale.getCountry().contains("TW")) {
                return LOCALE_CHINESE_T;
            } else {
                return locale;
            }
        } else if (locale.getLanguage().startsWith("en")) {
            return LOCALE_ENGLISH;
        } else if (locale.getLanguage().startsWith("ja")) {
            return LOCALE_JAPANESE;
        } else if (locale.getLanguage().startsWith("ko")) {
            return LOCALE_KOREAN;
        } else if (locale.getLanguage().startsWith("hi")) {
            return LOCALE_HINDI;
        } else if (locale.getLanguage().startsWith("es")) {
            return LOCALE_SPANISH;
        } else {
            return LOCALE_ENGLISH;
        }
    }




    /**
     * Passing null makes the overload below use the saved locale, or else the current one.
     */
    public static void setLanguage(Context context) {
        setLanguage(context, null);
    }


    public static void setLanguage(Context context, Locale newLocale) {
        if (context == null) {
            return;
        }

        Log.d("mtest", "setLanguage  locale1:" + getCurrentLocale(context));


        Log.d("mtest", "setLanguage  locale:" + newLocale + "  LanguageUtil.getLocale(): " + getLocale(context));

        // A locale passed in wins over the saved one.
        Locale saveLocale = newLocale == null ? getLocale(context) : newLocale;

        Log.d("mtest", "saveLocale :" + saveLocale + " " + (saveLocale == null ? "" : saveLocale.getLanguage()));
        if (saveLocale != null) {
            // The passed context is updated and the choice saved. The application context is then
            // rebuilt without saving again, and the new context is handed to the application.
            updateLocaleNoJudge(context, saveLocale, true);
            Context newContext = updateLocaleNoJudge(YtbApplication.getContext(), saveLocale, false);
            YtbApplication.getApp().setLanguageContext(newContext);

        } else {

            // With nothing saved, the current configuration is normalised and saved, so getLocale
            // returns it from then on.
            Locale curLocale = getCurrentLocale(context);
            if (curLocale != null) {
                updateLocaleNoJudge(context, curLocale, true);
                Context newContext = updateLocaleNoJudge(YtbApplication.getContext(), curLocale, false);
                YtbApplication.getApp().setLanguageContext(newContext);
            }
        }
    }

    public static String getJustLanguage(Context context) {
        if (context == null) {
            return null;
        }
        Locale locale = getCurLocale(context);
        if (locale == null) {
            return "en";
        }

        // Matches the variant exactly. For example, LOCALE_CHINESE_T gives "zh-hant",
        // LOCALE_CHINESE gives "zh-hans" and LOCALE_KOREAN gives "ko".
        String value = locale.getVariant().equals("Hant") ? "zh-hant" : (locale.getVariant().equals("Hans") ? "zh-hans" : locale.getLanguage());
        return value;
    }


}
