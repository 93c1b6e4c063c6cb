final class DelayedSoundTask extends Thread
{
    DelayedSoundTask(SoundPlayer soundplayer, int i, int j, int p)
    {
        owner = soundplayer;
        startIndex = i;
        soundId = j;
        priority = p;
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
