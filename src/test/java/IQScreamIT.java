/*
 * Tests the IQ Scream MIDlet end to end through MicroEmulator's headless runner, driving it only
 * as a user would. Each test launches the jar, then polls the current screen with await until a
 * predicate holds, because the emulator shows screens on its own threads. Text fields are found by
 * their label on the current Form, and commands are fired by label through the display's command
 * handler. The saved state is read back from the record store as one UTF string of
 * semicolon-separated fields, so the tests can check what launch, exit and registration persist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Runs IQ Scream from its MIDlet jar in MicroEmulator, with no display and an empty record store
public class IQScreamIT
{

  private DisplayAccess displayAccess()
  {
    // Fetched anew on each call, so it follows whichever MIDlet the bridge is running, including
    // after a relaunch from the launcher.
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private void launch() throws Exception
  {
    Headless.main(new String[] {System.getProperty("midlet.jar")});
    // Returns only once the main screen's minutes field is shown, so every test starts from that
    // screen.
    await(current -> text(current,IQScream.LABEL_MINUTES)!=null);
  }

  // Waits up to three seconds for the current screen to pass the check
  private Displayable await(Predicate<Displayable> check) throws Exception
  {
    for (int i=0;i<300;i++)
    {
      Displayable current=displayAccess().getCurrent();
      // A null screen is skipped, so predicates never see null; a predicate returns false for
      // screens it cannot read.
      if (current!=null && check.test(current))
        return current;
      Thread.sleep(10);
    }
    fail("Not shown, the screen is "+displayAccess().getCurrent());
    // Never reached, since fail throws; this only satisfies the compiler.
    return null;
  }

  private void awaitTime(String minutes,String seconds) throws Exception
  {
    // Both fields must match in the same poll, and the values are compared as strings, so "1" does
    // not match "01".
    await(current -> minutes.equals(text(current,IQScream.LABEL_MINUTES))
      && seconds.equals(text(current,IQScream.LABEL_SECONDS)));
  }

  private String text(Displayable displayable,String label)
  {
    TextField field=field(displayable,label);
    // Null when the screen is not a Form or has no item with this label, which lets await
    // predicates run on Alerts and Lists.
    return field==null ? null : field.getString();
  }

  private TextField field(Displayable displayable,String label)
  {
    if (!(displayable instanceof Form))
      return null;
    Form form=(Form)displayable;
    // The first item with a matching label is cast to TextField, so a non-text item with that
    // label would throw ClassCastException.
    for (int i=0;i<form.size();i++)
      if (label.equals(form.get(i).getLabel()))
        return (TextField)form.get(i);
    return null;
  }

  private TextField field(String label)
  {
    return field(displayAccess().getCurrent(),label);
  }

  private String commands()
  {
    Vector labels=new Vector();
    for (Object commandUI : displayAccess().getCurrentUI().getCommandsUI())
      labels.addElement(((CommandUI)commandUI).getCommand().getLabel());
    // Vector.toString gives the labels in command order as "[a, b]", the form the tests compare
    // against.
    return labels.toString();
  }

  // Fires the current screen's command as its soft key does
  private void press(String label)
  {
    // Taken before the search so commandAction receives the screen that owns the command.
    Displayable current=displayAccess().getCurrent();
    for (Object commandUI : displayAccess().getCurrentUI().getCommandsUI())
      if (((CommandUI)commandUI).getCommand().getLabel().equals(label))
      {
        displayAccess().commandAction(((CommandUI)commandUI).getCommand(),current);
        return;
      }
    fail("No command "+label+" on "+current);
  }

  private String record() throws Exception
  {
    // Opened with create set to false, so a missing store throws; the first record of an
    // unfiltered, unsorted enumeration is read.
    RecordStore store=RecordStore.openRecordStore(IQScream.RECORDSTORE_NAME,false);
    byte[] record=store.getRecord(store.enumerateRecords(null,null,false).nextRecordId());
    store.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
  }

  @Test
  public void launchShowsTheMainScreenAndSavesTheState() throws Exception
  {
    launch();
    assertEquals(IQScream.APPLICATION_NAME,displayAccess().getCurrent().getTitle());
    assertEquals("0",field(IQScream.LABEL_MINUTES).getString());
    assertEquals("59",field(IQScream.LABEL_SECONDS).getString());
    assertEquals("[Salir, Cuenta descendiente, Pare la cuenta, Abrir]",commands());
    // The state is a number, then 3 for a fresh launch, then 0, each field ending in ';'.
    assertTrue(record().matches("\\d+;3;0;"));
  }

  @Test
  public void countdownTicksEverySecondInTwoDigitsFromTheCheckedFields() throws Exception
  {
    launch();
    field(IQScream.LABEL_MINUTES).setString("1");
    field(IQScream.LABEL_SECONDS).setString("2");
    // From 1:02, one tick shows 01:01, then 01:00, then 00:59, so the minute borrows and both
    // fields show two digits.
    press(IQScream.LABEL_ScrON);
    awaitTime("01","01");
    // While counting, the seconds field stays numeric but can't be edited.
    assertEquals(TextField.NUMERIC | TextField.UNEDITABLE,field(IQScream.LABEL_SECONDS).getConstraints());
    awaitTime("01","00");
    awaitTime("00","59");
    press(IQScream.LABEL_ScrOFF);
    // Minutes below 0 fall back to 0, seconds past 59 to 59
    field(IQScream.LABEL_MINUTES).setString("-1");
    field(IQScream.LABEL_SECONDS).setString("75");
    press(IQScream.LABEL_ScrON);
    // The clamped start is 0:59, so the first tick shows 00:58.
    awaitTime("00","58");
    press(IQScream.LABEL_ScrOFF);
  }

  @Test
  public void stopHoldsTheFieldsEditable() throws Exception
  {
    launch();
    press(IQScream.LABEL_ScrON);
    awaitTime("00","58");
    press(IQScream.LABEL_ScrOFF);
    // 1.5 seconds is longer than one tick, so an unchanged 58 shows the countdown has stopped and
    // the field can be edited again.
    Thread.sleep(1500);
    assertEquals("58",field(IQScream.LABEL_SECONDS).getString());
    assertEquals(TextField.NUMERIC,field(IQScream.LABEL_SECONDS).getConstraints());
  }

  @Test
  public void countdownEndsAtZeroResetsAndScreams() throws Exception
  {
    PrintStream out=System.out;
    ByteArrayOutputStream printed=new ByteArrayOutputStream();
    // Autoflush makes the MIDlet's printed text reach the buffer at once; the finally block
    // restores System.out even if launch or a wait fails.
    System.setOut(new PrintStream(printed,true));
    try
    {
      launch();
      field(IQScream.LABEL_SECONDS).setString("2");
      press(IQScream.LABEL_ScrON);
      awaitTime("00","00");
      // After reaching zero, the time resets to the 0:59 shown at launch.
      awaitTime("00","59");
      Thread.sleep(200);
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("WAVE ON"));
    assertEquals(IQScream.APPLICATION_NAME,displayAccess().getCurrent().getTitle());
    assertEquals(TextField.NUMERIC,field(IQScream.LABEL_SECONDS).getConstraints());
  }

  @Test
  public void registrationShowsTheRequestCodeAndRefusesAWrongCode() throws Exception
  {
    launch();
    press(IQScream.LABEL_UNLOCK);
    await(current -> text(current,IQScream.LABEL_PUBLIC_CODE)!=null);
    // The request code on the form is the record's first field, the text before the first ';'.
    assertEquals(record().substring(0,record().indexOf(';')),field(IQScream.LABEL_PUBLIC_CODE).getString());
    assertEquals("",field(IQScream.LABEL_PRIVATE_CODE).getString());
    field(IQScream.LABEL_PRIVATE_CODE).setString("1");
    press(IQScream.LABEL_UNLOCK);
    Alert alert=(Alert)await(current -> current instanceof Alert);
    assertEquals(IQScream.MSG_REG_NOT_OK,alert.getString());
    press("OK");
    await(current -> text(current,IQScream.LABEL_PRIVATE_CODE)!=null);
    // A refused code leaves the last field 0.
    assertTrue(record().endsWith(";0;"));
    press(IQScream.LABEL_RESET);
    assertEquals("",field(IQScream.LABEL_PRIVATE_CODE).getString());
    press(IQScream.LABEL_EXIT);
    await(current -> text(current,IQScream.LABEL_MINUTES)!=null);
    // Exit from the registration form returns to the main screen with its four commands.
    assertEquals("[Salir, Cuenta descendiente, Pare la cuenta, Abrir]",commands());
  }

  @Test
  public void salirSavesTheUsesLeftAndTheTrialIsOverAfterThree() throws Exception
  {
    launch();
    // Each Salir saves one use fewer (2, 1, then 0), the emulator returns to its launcher List,
    // and "Start" launches the MIDlet again.
    for (int usesLeft=2;usesLeft>=0;usesLeft--)
    {
      press(IQScream.LABEL_EXIT);
      assertTrue(record().matches("\\d+;"+usesLeft+";0;"));
      // Ended: the phone's application manager lists IQ Scream again
      await(current -> current instanceof List);
      press("Start");
      await(current -> !(current instanceof List));
    }
    // MicroEmulator shows an Alert at once and a Form a moment later: the Form may cover the Alert
    Thread.sleep(300);
    if (displayAccess().getCurrent() instanceof Alert)
    {
      assertEquals(IQScream.MSG_TRIAL_OVER,((Alert)displayAccess().getCurrent()).getString());
      press("OK");
    }
    // With or without the Alert, the run ends on the registration form, and leaving it keeps 0
    // uses saved.
    await(current -> text(current,IQScream.LABEL_PUBLIC_CODE)!=null);
    press(IQScream.LABEL_EXIT);
    await(current -> current instanceof List);
    assertTrue(record().matches("\\d+;0;0;"));
  }
}
