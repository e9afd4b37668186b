/*
 * Stand-in of a shown form's inline size; only a client would use it.
 */
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
