/*
 * Looks up GD UI strings in per-language raw resources and caches the map of one language at a
 * time. getString reloads the map whenever the default locale's language differs from the cached
 * one. It falls back to English when the language yields no entries, and returns the key itself
 * when the key is missing.
 */
package com.solmetro.gd.utils;

import android.content.Context;

import com.solmetro.gd.tamutils.IWishJavaHadA;
import com.solmetro.gd.ui.UiManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GD UI strings: raw resources localizable_strings_&lt;lang&gt; hold lines
 * "key" = "text"; of the language, English when the language has none.
 */
public final class LocaleUtils
{
  /**
   * Matches a quoted key, an equals sign and a quoted value, then a semicolon; a backslash may
   * escape any character inside the quotes. For example, "Accept" = "Aceptar"; gives the groups
   * Accept and Aceptar.
   */
  private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;");
  private static String loadedLanguage;
  private static Map<String, String> strings = new HashMap<String, String>();

  public static String getCurrentLanguage()
  {
    Locale locale = Locale.getDefault();
    // Portuguese is the one language split by country: pt-BR gives pt_br, and any other pt locale
    // gives pt_pt.
    if ("pt".equals(locale.getLanguage())) {
      return "BR".equals(locale.getCountry()) ? "pt_br" : "pt_pt";
    }
    return locale.getLanguage();
  }

  public static synchronized String getString(String key)
  {
    String language = getCurrentLanguage();
    if (!language.equals(loadedLanguage))
    {
      Context context = UiManager.getInstance().getContext();
      strings = load(context, language);
      // An empty map means a missing resource, an unreadable one, or a file with no matching
      // lines; all three fall back to English.
      if (strings.isEmpty()) {
        strings = load(context, "en");
      }
      // The requested language is recorded even after the English fallback, so later calls skip
      // the reload until the locale changes.
      loadedLanguage = language;
    }
    String text = strings.get(key);
    return text == null ? key : text;
  }

  private static Map<String, String> load(Context context, String language)
  {
    Map<String, String> result = new HashMap<String, String>();
    int id = context.getResources().getIdentifier("localizable_strings_" + language, "raw", context.getPackageName());
    // getIdentifier returns 0 when there is no raw resource of that name.
    if (id == 0) {
      return result;
    }
    try
    {
      InputStream in = context.getResources().openRawResource(id);
      String text = new String(IWishJavaHadA.readInputStreamBytes(in), "UTF-8");
      in.close();
      Matcher m = ENTRY.matcher(text);
      while (m.find()) {
        result.put(unescape(m.group(1)), unescape(m.group(2)));
      }
    }
    catch (IOException e) {}
    return result;
  }

  private static String unescape(String s)
  {
    // Turns \n into a newline and \" into a quote, then \\ into one backslash; for example, Say
    // \"hi\" becomes Say "hi".
    return s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
  }
}
