/*
 * Plays short WAV effects through six players that are created and realized once in the
 * constructor; a slot whose player could not be made stays null and plays nothing. Each play
 * method passes a priority number, a player and a volume to playSound, then stores its slot in
 * currentSound. stopSound and the next playSound use that slot to find the running player. A new
 * sound interrupts it only if its number is not greater than the stored priority, so lower numbers
 * win, and once that player is no longer started anything plays. soundEnabled and muted block all
 * playback.
 */
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer implements Control {

    /**
     * Priority number of the sound last started; stopSound sets 20 so that any of the values 1 to
     * 6 used here can play next.
     */
    private volatile int priority = 0;
    /**
     * Slot last requested, set even when playSound played nothing, so later stops and priority
     * checks look at that slot's player.
     */
    private volatile int currentSound = 0;
    public static boolean soundEnabled = false;
    private Player[] players = new Player[6];
    public boolean muted = false;


    SoundPlayer() {
        players[0] = createPlayer("/sw.wav", "audio/x-wav");
        players[1] = createPlayer("/h.wav", "audio/x-wav");
        players[2] = createPlayer("/c.wav", "audio/x-wav");
        players[3] = createPlayer("/f.wav", "audio/x-wav");
        players[4] = createPlayer("/w.wav", "audio/x-wav");
        players[5] = createPlayer("/sc.wav", "audio/x-wav");
    }

    // costly method
    private Player createPlayer(String sound, String type) {
        Player returnPlayer = null;
        try {
            // Realizing here moves that cost to construction, and any failure returns null,
            // leaving the slot silent.
            returnPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(sound), type);
            returnPlayer.realize();
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (Exception e) {
        }
        return returnPlayer;
    }

    public void stopSound() {
        if (players[currentSound] != null) {
            try {
                players[currentSound].stop();
            } catch (Exception e) {
            }
        }
        priority = 20;
    }

    private void playSound(int priority, Player thisPlayer, int thisVolume, int loop) {
        // A sound whose player could not be made plays nothing.
        if (!soundEnabled || muted || thisPlayer == null) {
            return;
        }

        // play if nothing is running or the new sound's priority value does not exceed the current one
        try {

            // For example, with a swipe (6) playing, a hit (2) stops it and starts, but a swipe
            // asked for during a hit is dropped until the hit has ended.
            if (players[currentSound] == null ||

                    (players[currentSound] != null && players[currentSound].getState() != Player.STARTED) || priority <= this.priority) {
                if (players[currentSound] != null) {
                    players[currentSound].stop();
                }
                thisPlayer.prefetch();

                VolumeControl v = (VolumeControl) ((Controllable) thisPlayer).getControl("VolumeControl");
                if (v != null) {
                    v.setLevel(thisVolume);
                }
                thisPlayer.start();
                this.priority = priority;
            }
        } catch (MediaException me) {
            // got some strange exception just set to ok to play
            this.priority = 0;
        }

    }

    // special SEs
    void playHit() {
        playSound(2, players[1], 100, 1);
        currentSound = 1;
    }

    void playSwipe() {
        playSound(6, players[0], 100, 1);
        currentSound = 0;
    }


    void playPotion() {
        playSound(4, players[4], 100, 1);
        currentSound = 4;
    }

    void playCrash() {
        playSound(1, players[2], 100, 1);
        currentSound = 2;
    }

    void playSwitch() {
        playSound(5, players[5], 100, 1);
        currentSound = 5;
    }

    /**
     * Farther steps play quieter (100, 60, 20) with lower numbers. Other distances play nothing but
     * still set currentSound to 3.
     */
    void playFootstep(int distance) {
        switch (distance) {
            case 1: {
                playSound(3, players[3], 100, 1);
                break;
            }
            case 2: {
                playSound(2, players[3], 60, 1);
                break;
            }
            case 3: {
                playSound(1, players[3], 20, 1);
                break;
            }
        }
        currentSound = 3;
    }

}
