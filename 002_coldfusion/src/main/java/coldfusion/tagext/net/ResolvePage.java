package coldfusion.tagext.net;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Rewrites the relative links of a fetched page (href, src, action and background attributes) to
 * absolute ones against the page's url, so the page still works when shown from elsewhere (cfhttp
 * resolveurl). Absolute links, fragments, mailto: and javascript: links stay as they are.
 */
public class ResolvePage {
    private static final String LINK = "\\b(href|src|action|background)(\\s*=\\s*)(\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))";

    public ResolvePage() {
    }

    public String resolve(String page, String url) throws MalformedPatternException {
        URL base;
        try {
            base = new URL(url);
        } catch (MalformedURLException e) {
            return page;
        }
        Pattern pattern = new Perl5Compiler().compile(LINK, Perl5Compiler.CASE_INSENSITIVE_MASK);
        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(page);
        StringBuilder out = new StringBuilder(page.length() + 256);
        int last = 0;
        while (matcher.contains(input, pattern)) {
            MatchResult m = matcher.getMatch();
            int group = m.group(4) != null ? 4 : m.group(5) != null ? 5 : 6;
            String link = m.group(group);
            String absolute = absolute(base, link);
            if (absolute != null) {
                out.append(page, last, m.beginOffset(group)).append(absolute);
                last = m.endOffset(group);
            }
        }
        return out.append(page.substring(last)).toString();
    }

    private static String absolute(URL base, String link) {
        String l = link.trim().toLowerCase();
        if (l.length() == 0 || l.startsWith("#") || l.startsWith("mailto:") || l.startsWith("javascript:") || l.matches("^[a-z][a-z0-9+.-]*:.*")) {
            return null;
        }
        try {
            return new URL(base, link.trim()).toExternalForm();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
