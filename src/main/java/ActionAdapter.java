/*
 * Abstract base for action listeners; subclasses supply actionPerformed.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class ActionAdapter implements ActionListener
{
  public ActionAdapter() {}

  public abstract void actionPerformed(ActionEvent ae);
}
