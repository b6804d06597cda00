/*
 * Provides the disclaimer text and decides whether it should be shown, using values from the
 * runtime UI. The disclaimer message is parsed once into the text for the current language and
 * cached for later calls. shouldShowDisclaimer requires both the runtime flag and a non-empty
 * text. The instruction passed to setOpenInstruction supplies the id that markDisclaimerShown
 * reports back, so it must be set first.
 */
package com.solmetro.gd.ndkproxy.enterprise;

import android.text.TextUtils;

import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.LocaleUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class that manages when and how disclaimers are displayed.
 *
 */
public class GDDisclaimerManager implements ViewOpener {
	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static GDDisclaimerManager instance;
	private String localizedDisclaimer;
	private ComponentHolder.DisclaimerInstruction openInstruction;

	public static synchronized GDDisclaimerManager getInstance() {
		if (instance == null) {
			instance = new GDDisclaimerManager();
		}
		return instance;
	}

	@Override
	public void setOpenInstruction(ComponentHolder.ComponentState openInstruction) {
		// The cast throws ClassCastException if any other kind of ComponentState is passed in.
		this.openInstruction = (ComponentHolder.DisclaimerInstruction) openInstruction;
	}

	public final void markDisclaimerShown() {
		// Reports the id of the instruction last given to setOpenInstruction.
		setDisclaimerShown(openInstruction.disclaimerId);
	}

	public final String getLocalizedDisclaimer() {
		// Parsed only on the first call, so a language change after that does not change the
		// cached text.
		if (localizedDisclaimer == null) {
			localizedDisclaimer = DisclaimerParser.parseLocalizedText(getDisclaimerMessage(), LocaleUtils.getCurrentLanguage());
		}
		return localizedDisclaimer;
	}

	///// native methods

	private boolean shouldShowDisclaimerNative() { return GDRuntimeUI.getInstance().shouldShowDisclaimer(); }

	private String getDisclaimerMessage() { return GDRuntimeUI.getInstance().getDisclaimerMessage(); }

	private void setDisclaimerShown(long id) { GDRuntimeUI.getInstance().setDisclaimerShown(id); }

	/**
	 * Simple checks if the given string is wrapped with well formed element tag.
	 * <p>
	 * This implementation works as long as we can make some assumption of the input, that it is one a well formed tag
	 * and that intended element is fully wrapped.
	 */
	public static boolean isWellFormedTag(String tag) {
		// The backreference \1 makes the closing tag name match the opening one, so "<b x>hi</b>"
		// matches and "<b>hi</i>" does not; matches() requires the whole string to be a single
		// element.
		final Pattern pattern = Pattern.compile("<(\\S+?)(.*?)>(.*?)</\\1>", Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
		return pattern.matcher(tag).matches();
	}

	public final boolean shouldShowDisclaimer() {
		final String disclaimerMessage = getLocalizedDisclaimer();
		// The text is loaded and cached even when the runtime flag is false.
		final boolean shouldShowDisclaimer = shouldShowDisclaimerNative();
		return shouldShowDisclaimer && !TextUtils.isEmpty(disclaimerMessage);
	}

	private static final class DisclaimerParser {

		private static String parseLocalizedText(String input, String defaultLang) {
			try {
				final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new StringReader(input));
				final Map<String, String> localizedTexts = new HashMap<String, String>();
				final List<String> nonLocalizedTexts = new ArrayList<String>();
				while (true) {
					final int eventType = parser.next();
					if (eventType == XmlPullParser.END_DOCUMENT) {
						// Fallback order is the requested language, then "en", then the first
						// dtext without a lang, then the raw input. For example, with fr and en
						// entries and language "de", "en" is returned.
						if (localizedTexts.containsKey(defaultLang)) {
							return localizedTexts.get(defaultLang);
						} else if (localizedTexts.containsKey("en")) {
							return localizedTexts.get("en");
						} else if (!nonLocalizedTexts.isEmpty()) {
							return nonLocalizedTexts.get(0);
						} else {
							return input;
						}
					} else if (eventType == XmlPullParser.START_TAG) {
						if ("dtext".equals(parser.getName())) {
							final String lang = parser.getAttributeValue(null, "lang");
							final String text = parser.getAttributeValue(null, "value");
							if (TextUtils.isEmpty(lang) && text != null) {
								// dtext without lang
								nonLocalizedTexts.add(text);
							} else {
								// A later dtext with the same lang overwrites the earlier one.
								localizedTexts.put(lang, text);
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				// Text that is not XML is returned unchanged, so a plain-text disclaimer is shown
				// as is.
				return input;
			} catch (IOException e) {
				return input;
			}
		}
	}
}
