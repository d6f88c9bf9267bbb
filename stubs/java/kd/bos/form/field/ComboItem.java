// Stand-in for the host platform's ComboItem.
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo: a caption and a value. Two items are equal when both match. */
public class ComboItem {

    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String captionText() {
        return caption == null ? null : caption.getLocaleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComboItem)) {
            return false;
        }
        ComboItem other = (ComboItem) o;
        return Objects.equals(value, other.value) && Objects.equals(captionText(), other.captionText());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, captionText());
    }
}
