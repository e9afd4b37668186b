/*
 * Stand-in of how a form opens: the show type is kept; size, placeholder and floating side only
 * matter to a client, so the host drops them.
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public void setPlaceholder(boolean placeholder) {
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
    }
}
