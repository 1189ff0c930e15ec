/*
 * Spreads a string as its characters, each one a one-character String. iterator() builds a new
 * list on each call, and size() counts chars, so a character outside the Basic Multilingual Plane
 * counts as two elements.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A string spread (...) into arguments or an array: its characters.
 */
public class CFStringIterable implements CFIterable {

    private final String string;

    public CFStringIterable(String string) {
        this.string = string;
    }

    public Iterator iterator() {
        List chars = new ArrayList();
        for (int i = 0; i < string.length(); i++) {
            chars.add(String.valueOf(string.charAt(i)));
        }
        return chars.iterator();
    }

    public int size() {
        return string.length();
    }

    public Object getObject() {
        return string;
    }
}
