/*
 * A timer task that keeps the given IQScream and, each time the timer fires it, asks it to count
 * its time down.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IQScreamClosure extends TimerTask
{
  private IQScream iqScream;

  public IQScreamClosure(MIDlet midlet,IQScream iqScream,Display display,int tickPeriod)
  {
    this.iqScream=iqScream;
  }

  // One tick of the countdown
  public void run()
  {
    iqScream.decreaseTime();
  }
}
