/*
 * Stand-in for the phone's media player: only what IQScream calls.
 * MicroEmulator 2.0.4's players have no controls (getControl gives null) and the
 * Mobile Media API with controls is not served, so this Manager is put ahead of
 * the MicroEmulator jar for the start command and the tests (it is not packaged
 * into the MIDlet jar). createPlayer(InputStream,String) gives a Player that opens
 * the WAV as a Java Sound Clip on realize(), turns VolumeControl.setLevel(0..100)
 * into the clip's gain and starts the clip on start().
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public final class Manager
{
  public static Player createPlayer(InputStream stream,String type)
  {
    return new ClipPlayer(stream,type);
  }

  private static class ClipPlayer implements Player,VolumeControl
  {
    private InputStream stream;
    private String type;
    private Clip clip;
    private int level=100;

    ClipPlayer(InputStream stream,String type)
    {
      this.stream=stream;
      this.type=type;
    }

    public void realize() throws MediaException
    {
      try
      {
        clip=AudioSystem.getClip();
        clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(stream)));
      }
      catch (Exception ex)
      {
        throw new MediaException(ex.toString());
      }
    }

    public Control getControl(String name)
    {
      if (clip!=null && name.endsWith("VolumeControl"))
        return this;
      return null;
    }

    public int setLevel(int level)
    {
      this.level=Math.max(0,Math.min(100,level));
      FloatControl gain=(FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
      // 100 is the clip's own loudness, 0 is silence
      float db=(float)(20*Math.log10(this.level/100.0));
      gain.setValue(Math.max(gain.getMinimum(),db));
      return this.level;
    }

    public void start()
    {
      // In this stub, start() before realize() throws NullPointerException, whereas a real Player
      // realizes itself first.
      clip.start();
    }

    public int getLevel()
    {
      return level;
    }

    public Control[] getControls()
    {
      return new Control[] {getControl("VolumeControl")};
    }

    public String getContentType()
    {
      return type;
    }

    public void prefetch()
    {
    }

    /**
     * Does nothing, so the clip plays on, whereas a real Player pauses.
     */
    public void stop()
    {
    }

    public void deallocate()
    {
    }

    public void close()
    {
    }

    public long setMediaTime(long now)
    {
      return TIME_UNKNOWN;
    }

    public long getMediaTime()
    {
      return TIME_UNKNOWN;
    }

    public int getState()
    {
      return clip==null ? UNREALIZED : REALIZED;
    }

    public long getDuration()
    {
      return TIME_UNKNOWN;
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
    }

    public void removePlayerListener(PlayerListener listener)
    {
    }

    public void setMute(boolean mute)
    {
    }

    public boolean isMuted()
    {
      return false;
    }
  }
}
