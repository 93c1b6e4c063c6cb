/**
 * Thread that sleeps about five milliseconds, ignoring any interruption, then asks its SoundPlayer
 * to play the stored sound id at the stored priority.
 */
final class DelayedSoundTask extends Thread
{
    DelayedSoundTask(SoundPlayer soundPlayer, int startIndex, int soundId, int priority)
    {
        owner = soundPlayer;
        this.startIndex = startIndex;
        this.soundId = soundId;
        this.priority = priority;
    }

    public final void run()
    {
        try
        {
            Thread.sleep(5);
        }
        catch(Exception e1){}
        owner.playSound(soundId, priority);
    }

    private final int startIndex;
    private final int soundId;
    private final int priority;
    private final SoundPlayer owner;
}
