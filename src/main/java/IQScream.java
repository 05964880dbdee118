/*
 * A countdown timer MIDlet with a limited-use trial. On start it loads a licence record from the
 * record store, spends one trial use, and then shows either the timer screen (state 1) or the
 * unlock screen (state 3). The licence record holds the public code, the trial uses left and the
 * registered flag, separated by semicolons. While running, an IQScreamClosure task on a
 * java.util.Timer is given this MIDlet, and decreaseTime steps the minute and second fields down
 * and plays a sound at zero. Every command goes through commandAction, and exitApp writes the
 * licence state back before the MIDlet ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class IQScream extends MIDlet implements CommandListener
{

  public static final String APPLICATION_NAME="IQ Scream";
 
  public static final String SEMICOLUMN=";";
  public static final String STRING_SITENAME="www.timer-shop.example";
  public static final String LANGUAGE="sp";
  public static final String RECORDSTORE_NAME="IQS0000";
  /**
   * Id of the single licence record, shared by loadRecord and saveRecord; VALUE_UNKNOWN means no
   * record was found.
   */
  public static int recId=-1;
  /**
   * Marks registered, trialUsesLeft and publicKey as not yet loaded, so saveRecord knows which
   * ones to fill with defaults.
   */
  public static int VALUE_UNKNOWN=-1;
  public static final int TRIAL_NUMBER_OF_USES=3;
//LABELS
  
  public static final String LABEL_EXIT="Salir";
  public static final String LABEL_UNLOCK="Abrir";
  public static final String LABEL_APPLY="Aplicar";
  public static final String LABEL_RESET="Restaurar";
  
  public static final String LABEL_PUBLIC_CODE="Código de petición:";
  public static final String LABEL_PRIVATE_CODE="Código privato:";

  
  public static final String MSG_SUGGEST_REG="¡Esta versión de la evaluación permite solamente un número limitado de aplicaciones! ¡Para quitar la restricción, vaya por favor a www.timer-shop.example y compre el código del registro!";
  
  public static final String MSG_TRIAL_OVER="¡Período de prueba encima! Por favor vaya a www.timer-shop.example y comprar el código privato!";
  public static final String MSG_REG_OK="¡Gracias por registrar este aplicación! ¡Esperamos que disfrutes de ella!";
  public static final String TITLE_REG_OK="Registro con éxito";
  public static final String MSG_REG_NOT_OK="Datos incorrectos, ve por favor a www.timer-shop.example y compre el código privato!";
  public static final String MAIN_BK_FILENAME="/logo.png";

  public static final String LABEL_ScrON="Cuenta descendiente";
  public static final String LABEL_ScrOFF="Pare la cuenta";
  public static final String LABEL_CountDown="comience la cuenta descendiente:";
  public static final String LABEL_MINUTES="Minutos:";
  public static final String LABEL_SECONDS="Segundos:";


  /**
   * Prefixed to one-digit values so the fields always show two digits, e.g. 7 becomes "07".
   */
  private static String padding="0";
  private static TextField minutesField; 
  private static TextField secondsField; 

  private String minutesText; 
  private String secondsText;


  private Display display;
  private Form form;  
  private Image logoImage;
  private ImageItem logoItem;

  private Command exitCommand;

  /**
   * Set by showScreen (1 = timer, 3 = unlock) and read by the Exit handling in commandAction.
   */
  private int screenState=0;
  private Command unlockCommand;
  private Command startCountdownCommand;
  private Command stopCountdownCommand;
  private Command resetCommand;
  private Command confirmCommand;
  private TextField publicCodeField;

  private TextField privateCodeField;  


  /**
   * 1 = unlocked, 0 = trial, VALUE_UNKNOWN = not loaded.
   */
  private static int registered=VALUE_UNKNOWN;
  private static int trialUsesLeft=VALUE_UNKNOWN;
  private static int publicKey=VALUE_UNKNOWN;
  /**
   * Set once checkTrial finds no uses left; from then on Exit quits instead of going back to the
   * timer screen.
   */
  private static boolean trialOver=false;
  private boolean loaded=false;
  private RecordStore recordStore=null;
  private RecordEnumeration recordEnum=null;
  private Timer timer;
  private IQScreamClosure countdownTask;
  private StringItem countdownLabel;
  /**
   * Defaults of 0:59, used after the countdown ends and when the entered seconds are out of range.
   */
  private int defaultMinutes=0;

  private int defaultSeconds=59;
  private int minutes=defaultMinutes;


  private int seconds=defaultSeconds;

  /**
   * Passed to the countdown task and used as the scheduling period in startCountdown.
   */
  public int tickPeriod=1000;
  

 
  /**
   * The fields start from the current minutes and seconds. If the logo cannot be loaded, logoImage
   * stays null and the ImageItem is built without an image.
   */
  private void createComponents()
  {    
    exitCommand=new Command(LABEL_EXIT,Command.EXIT,1);
    unlockCommand=new Command(LABEL_UNLOCK,Command.OK,6);
    startCountdownCommand=new Command(LABEL_ScrON,Command.OK,3);
    stopCountdownCommand=new Command(LABEL_ScrOFF,Command.OK,4);
    minutesField=new TextField(LABEL_MINUTES,Integer.toString(minutes),2,TextField.NUMERIC);
    secondsField=new TextField(LABEL_SECONDS,Integer.toString(seconds),2,TextField.NUMERIC);

    countdownLabel=new StringItem(LABEL_CountDown,"",Item.PLAIN);
    try
    {
      logoImage=Image.createImage(MAIN_BK_FILENAME);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    logoItem=new ImageItem("",logoImage,ImageItem.LAYOUT_CENTER,STRING_SITENAME);

 

  }

  /**
   * Called once per tick. Seconds borrow from minutes: 1:00 goes to seconds -1, which wraps to
   * 0:59. At 0:00 minutes also reach -1, so the countdown stops, resets to the defaults and plays
   * the alarm.
   */
  public void decreaseTime()
  {   

    seconds--;
    if (seconds==-1)
    {
      seconds=59;
      minutes--;
      // Countdown finished: reset the time and play the alarm sound
      if (minutes==-1)
      {
        System.out.println("GATA AM TERMINAT");
        // Cancels the timer so no further ticks arrive after the end.
        stopCountdown();
        minutes=defaultMinutes;
        seconds=defaultSeconds;

        try
        {

        
          Player player;
          // A relative resource name resolves against the class's package; since this class has no
          // package, that is the jar root.
          InputStream is=this.getClass().getResourceAsStream("s1.wav");      
          player = Manager.createPlayer(is, "audio/x-wav");     
          // Get a handle to the VolumeControl for the player.
          // Each Player can contain one or more Controls
          player.realize();
          VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
          volumeControl.setLevel(100);
          player.start();
          System.out.println("WAVE ON");
        }
        catch (Exception ex)
        {
          // A playback failure is shown in an alert, after which the display returns to the form.
          Alert alert=new Alert("Error",ex.toString(),null,AlertType.INFO);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent(alert,form);
          System.out.println(ex);

        }

      }
    }
    // Both fields are rewritten on every tick, padded to two digits.
    minutesText=Integer.toString(minutes);
    if (minutesText.length()<2) 
      minutesText=padding+minutesText;
    
    secondsText=Integer.toString(seconds);
    if (secondsText.length()<2) 
      secondsText=padding+secondsText;
    
    minutesField.setString(minutesText);
    secondsField.setString(secondsText);

  }

  
  /**
   * Builds a fresh Form on every call, so commands from the previous screen do not carry over. The
   * logo always comes first, Exit is always added, and this MIDlet becomes the listener.
   */
  private void showScreen(int state)
  {
    try
    {
      form.deleteAll();
    }
    catch (Exception ex)
    {}
    form=null;
    form=new Form(APPLICATION_NAME);
    form.append(logoItem);
    screenState=state;
    switch (screenState)
    {
      case 1:
      {
        //Configuration commands
        form.addCommand(startCountdownCommand);
        form.addCommand(stopCountdownCommand);
        form.append(countdownLabel);
        form.append(minutesField);
        form.append(secondsField);

        // Unlock is offered only while the app is not registered.
        if (registered!=1)
          form.addCommand(unlockCommand);
        break;
      }
      case 3:
      {
        // These commands are recreated on each visit; commandAction matches them by identity
        // against these fields.
        resetCommand=new Command(LABEL_RESET,Command.OK,3);
        confirmCommand=new Command(LABEL_UNLOCK,Command.OK,2);

        // Shows the public code, which the expected private code is computed from.
        publicCodeField=new TextField(LABEL_PUBLIC_CODE,Integer.toString(publicKey),10,TextField.ANY);
        privateCodeField=new TextField(LABEL_PRIVATE_CODE,"",10,TextField.DECIMAL);
        form.append(publicCodeField);
        form.append(privateCodeField);
        form.addCommand(resetCommand);
        form.addCommand(confirmCommand);
        break;
      }
    }
    form.addCommand(exitCommand);

    display.setCurrent(form);
    form.setCommandListener(this);
  }

  /**
   * The alert stays until the user dismisses it; the display then returns to the current form.
   */
  private void showMessage(String message)
  {
    Alert alert=new Alert(APPLICATION_NAME,message,null,AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    display.setCurrent(alert,form);
    alert.setTimeout(Alert.FOREVER);
  }

  /**
   * Seeded from the clock; the absolute value keeps the code non-negative for display and storage.
   */
  public static void genPubKey()
  {
   
    Random random;
    random=new Random(System.currentTimeMillis());
        
    publicKey=1+random.nextInt();
    publicKey=Math.abs(publicKey);
   
  }

  /**
   * Fills any unknown field with a default (a new public code, TRIAL_NUMBER_OF_USES,
   * unregistered). It then writes "code;uses;registered;" with writeUTF, overwriting the first
   * record if there is one and otherwise adding it. Errors are swallowed, so a failed save leaves
   * the in-memory state unchanged.
   */
  public final void saveRecord()
  {
    if (publicKey==VALUE_UNKNOWN)
      genPubKey();
    if (trialUsesLeft==VALUE_UNKNOWN)
      trialUsesLeft=TRIAL_NUMBER_OF_USES;

    if (registered==VALUE_UNKNOWN)
      registered=0;
    
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    
    String dataString=publicKey+IQScream.SEMICOLUMN+trialUsesLeft+IQScream.SEMICOLUMN+registered+IQScream.SEMICOLUMN;
    try
    {
      recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME,true);
       
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
            
      dos.writeUTF(dataString);
            
      byte[] record = baos.toByteArray();
      try
      {
        recordEnum = recordStore.enumerateRecords(null, null, false);
        // On an empty store nextRecordId throws; the catch turns that into VALUE_UNKNOWN, which
        // selects addRecord.
        recId = recordEnum.nextRecordId();
      }
      catch (Exception ex)
      {
        recId = VALUE_UNKNOWN;
      }
      
      if (recId != VALUE_UNKNOWN) // Record exists
      {
        recordStore.setRecord(recId, record, 0, record.length);
      }
      else // record storage is empty 
      {
        recordStore.addRecord(record, 0, record.length);
      }
      recordStore.closeRecordStore();
    }
        
    catch (Exception ex)
    {
    }
  }
  
  /**
   * Opens the store, creating it if needed. More than one record causes the store to be deleted
   * and a fresh record saved from the current static values. On a first run those are all unknown,
   * so the record gets defaults. An empty store makes nextRecordId throw, and the outer catch
   * saves a default record.
   */
  public final void loadRecord()
  {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    boolean data;
    
    data=false;
    
    String dataString=null;
    try
    {
      recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME,true);
      
      //More than one records?
      if (recordStore.getNumRecords()>1)
      {
        RecordStore.deleteRecordStore(RECORDSTORE_NAME);
        saveRecord();
        return;
      }
      
      recordEnum = recordStore.enumerateRecords(null, null, false);
      recId = recordEnum.nextRecordId();
        
      bais = new ByteArrayInputStream(recordStore.getRecord(recId));	        
      dis = new DataInputStream(bais);
      try
      {
        dataString=dis.readUTF();
        data=true;
      }
      catch (EOFException Ex)
      {
        recordStore.closeRecordStore();
      }
      if (data)
      {
      
        System.out.println("String din bd: "+dataString);
        
        int startIndex=0;
        int endIndex=0;
        String subStr;
        // Every field ends with a semicolon, so the third search finds the trailing one. For
        // example, "12345;3;0;" splits into "12345", "3" and "0".
        endIndex=dataString.indexOf(SEMICOLUMN);
        subStr=dataString.substring(startIndex,endIndex);      
              
        startIndex=endIndex+1;
        endIndex=dataString.indexOf(SEMICOLUMN,startIndex);
        String subStr1=dataString.substring(startIndex,endIndex);
                
        startIndex=endIndex+1;
        endIndex=dataString.indexOf(SEMICOLUMN,startIndex);
        String subStr2=dataString.substring(startIndex,endIndex);

        //Save variables
        publicKey=Integer.parseInt(subStr);
        trialUsesLeft=Integer.parseInt(subStr1);
        registered=Integer.parseInt(subStr2);
      }
    }
    catch (Exception ex)
    {
      saveRecord();
    }        
  }

  /**
   * Recomputes the expected private code from the public code by shifting and compares it with the
   * typed text. On success it marks the app registered, saves at once and returns to the timer
   * screen. On failure the unlock screen stays up with a message.
   */
  public final void checkRegistrationCode()
  {
    int tempKey;
    // Expected private code is derived from the public code
    tempKey=(publicKey>>4)-(publicKey>>6)+(publicKey>>8);
    String privateKey=Integer.toString(tempKey);
    String userTypedPrivateKey=privateCodeField.getString();
    // The comparison is an exact string match, so extra leading zeros or spaces in the typed code
    // fail.
    if (privateKey.compareTo(userTypedPrivateKey)==0)
    {
      registered=1;
      saveRecord();

      showScreen(1);
      showMessage(MSG_REG_OK);
    }
    else
      showMessage(MSG_REG_NOT_OK);
  }

  /**
   * Returns true when the unlock screen was shown instead of the timer. A registered app uses no
   * trial starts. With 3 uses, starts one to three lower the count to 2, 1 and 0; the fourth start
   * locks. The decrement happens only in memory until something calls saveRecord.
   */
  private boolean checkTrial()
  {
    if (registered==1)
      return false;

    // Covers a load that left the count unknown.
    if (trialUsesLeft==-1)
      trialUsesLeft=TRIAL_NUMBER_OF_USES;

    if (trialUsesLeft==0)
    {
      showScreen(3);
      trialOver=true;
      showMessage(MSG_TRIAL_OVER);
      return true;
    }
    else
    {
      trialUsesLeft--;
      return false;
    }

  }

  /**
   * The record is loaded only once per instance, but checkTrial runs on every call to startApp, so
   * each call counts as a use.
   */
  public void startApp()
  {
    if (!loaded)
    {
      loadRecord();
      loaded=true;
    }
    
    display=Display.getDisplay(this);
    createComponents();
    System.gc();
    
    if (!checkTrial())
      showScreen(1);

   
    
  }
  
  public void pauseApp()
  {
  
  }

  /**
   * Stops the timer before saving so no tick runs during shutdown, then persists the trial state
   * and notifies the platform.
   */
  public void exitApp()
  {
    stopCountdown();    
    saveRecord();
    destroyApp(true);
    notifyDestroyed();
  }
  
  public void destroyApp(boolean unconditional)
  {
  }




  /**
   * Stops any running countdown first. Negative minutes fall back to the default, and seconds
   * outside 0 to 59 become 59 and are written back to the field. The fields are locked while
   * counting.
   */
  private void startCountdown()
  {
    stopCountdown();

    minutes=Integer.parseInt(minutesField.getString());
    seconds=Integer.parseInt(secondsField.getString());
    if (minutes<0)
    { 
      minutes=defaultMinutes;
      minutesField.setString(Integer.toString(minutes));
    }
    if (seconds<0 || seconds>59)
    {
        seconds=defaultSeconds;
        secondsField.setString(Integer.toString(seconds));
    }
    seconds=Integer.parseInt(secondsField.getString());
    minutesField.setConstraints(TextField.NUMERIC | TextField.UNEDITABLE);
    secondsField.setConstraints(TextField.NUMERIC | TextField.UNEDITABLE);
    
    countdownTask=new IQScreamClosure(this,this,display,tickPeriod);
    
    // A new Timer is created on each start because a cancelled java.util.Timer cannot schedule
    // more tasks; the first tick fires immediately.
    timer=new Timer();
    timer.scheduleAtFixedRate(countdownTask, 0, tickPeriod - 1);
    
  }

  /**
   * Makes the fields editable again; it is safe to call before any timer exists.
   */
  private void stopCountdown()
  {
    minutesField.setConstraints(TextField.NUMERIC);
    secondsField.setConstraints(TextField.NUMERIC);
    if (timer != null)
    {
      timer.cancel();
    }
  }

  public void commandAction(Command command,Displayable displayable)
  {
    if (command==exitCommand)
    {
      // Exit on the unlock screen returns to the timer unless the trial is over; on the timer
      // screen it quits.
      if ((screenState!=1) &&(!trialOver))
        showScreen(1);
      else
        exitApp();
      return;
    }
    if (command==startCountdownCommand)
    {
      startCountdown();
      return;
    }
    if (command==stopCountdownCommand)
    {
      stopCountdown();
      return;
    }

    
    if (command==unlockCommand)
    {
      showScreen(3);
      return;
    }
    
    if (command==confirmCommand)
    {
      checkRegistrationCode();
      return;
    }

    if (command==resetCommand)
    {
      // Reset clears only the private code; the public code is left as shown.
      privateCodeField.setString("");
      return;
    }
  }
}
