// Does what Language Tool (1C:EDT) does with a provider: creates GoogleTranslateProvider and calls it.
// Arguments: translate SRC TGT TEXT [TEXT...] | languages | codes
package stubs;

import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.google.GoogleTranslateProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LanguageToolExample {

	public static void main(String[] args) {
		IExternalTranslationProvider provider = new GoogleTranslateProvider();
		try {
			if (args.length == 4 && args[0].equals("translate")) { //$NON-NLS-1$
				provider.translate(args[3], args[1], args[2]).forEach(System.out::println);
			} else if (args.length > 4 && args[0].equals("translate")) { //$NON-NLS-1$
				List<String> texts = Arrays.asList(args).subList(3, args.length);
				Map<String, List<String>> translations = provider.translate(texts, args[1], args[2]);
				texts.forEach(text -> System.out.println(text + " -> " + String.join(" ", translations.get(text)))); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (args.length == 1 && args[0].equals("languages")) { //$NON-NLS-1$
				provider.getLanguages("en").forEach((code, name) -> System.out.println(code + " " + name)); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (args.length == 1 && args[0].equals("codes")) { //$NON-NLS-1$
				provider.getLanguageCodes().forEach(System.out::println);
			} else {
				System.err.println("Usage: translate SRC TGT TEXT [TEXT...] | languages | codes"); //$NON-NLS-1$
				System.exit(2);
			}
		} catch (TranslationServiceException e) {
			System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage()); //$NON-NLS-1$
			System.exit(1);
		}
	}
}
