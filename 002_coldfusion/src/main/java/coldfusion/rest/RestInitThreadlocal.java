package coldfusion.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The application files (lower-cased paths) whose REST settings this thread is reading now.
 */
public class RestInitThreadlocal {

    private static final ThreadLocal<List<String>> initializingApplications = new ThreadLocal<List<String>>() {
        protected List<String> initialValue() {
            return new ArrayList<String>();
        }
    };

    public static List<String> getInitializingApplications() {
        return initializingApplications.get();
    }
}
