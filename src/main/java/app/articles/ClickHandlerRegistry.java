package app.articles;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The movement method of message texts: a tapped link goes to the contact handler (mailto: and
 * tel: links) or the web handler (all others). A handler returning true consumes the tap; without
 * a handler, or when it returns false, the link opens the default way.
 */
public class ClickHandlerRegistry extends LinkMovementMethod {

    private static ClickHandlerRegistry instance;

    private LinkHandler webHandler;
    private LinkHandler contactHandler;

    public interface LinkHandler {
        boolean handle(TextView textview, String url);
    }

    public static synchronized ClickHandlerRegistry getInstance() {
        if (instance == null) {
            instance = new ClickHandlerRegistry();
        }
        return instance;
    }

    public void setWebHandler(LinkHandler handler) {
        this.webHandler = handler;
    }

    public void setContactHandler(LinkHandler handler) {
        this.contactHandler = handler;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                String url = links[0].getURL();
                LinkHandler handler = url.startsWith("mailto:") || url.startsWith("tel:") ? contactHandler : webHandler;
                if (handler != null && handler.handle(widget, url)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
