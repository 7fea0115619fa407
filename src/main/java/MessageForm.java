/*
 * Shows a text message in a Form with the owner's Back command and, on any command, switches the
 * owner's Display back to the screen passed in. Callers build one, then call show, which sets the
 * text, makes the form current and registers the form as its own listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form, only for message-box. 
 * Class has owner and returnTo variables for returning to right Display.
 */
public final class MessageForm extends Form implements CommandListener {

    midlet owner;
    Displayable returnTo;
    StringItem messageItem;

    public MessageForm(midlet owner, Displayable returnTo, String title) {
        super(title);
        this.owner = owner;
        this.returnTo = returnTo;
        messageItem = new StringItem("", "");
        append(messageItem);
        addCommand(owner.backCommand);
    }

    public final void show(String message) {
        messageItem.setText(message);
        Display.getDisplay(owner).setCurrent(this);
        this.setCommandListener(this);
    }

    /**
     * Any command returns to returnTo, not only Back. The caller in midlet builds a new instance
     * for each message, so no state is kept between messages.
     */
    public final void commandAction(Command c, Displayable d) {
        Display.getDisplay(owner).setCurrent(returnTo);
    }
}
