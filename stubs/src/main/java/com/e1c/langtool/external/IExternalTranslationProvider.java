// Stand-in for Language Tool's API (1C:EDT, com.e1c.langtool.external): only the members this plug-in calls.
package com.e1c.langtool.external;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IExternalTranslationProvider {

	String getTranslationItemImageName();

	List<String> translate(String text, String sourceLocale, String targetLocale);

	Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale);

	Set<String> getLanguageCodes();

	Map<String, String> getLanguages(String targetLocale);
}
