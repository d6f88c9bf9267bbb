// Stand-in for the host platform's LocaleString.
package kd.bos.dataentity.entity;

/** A multi-language text; here it holds the text of the current language. */
public class LocaleString {

    private final String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
