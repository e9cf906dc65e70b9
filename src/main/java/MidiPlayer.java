import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// One MIDI sound of the game, played through the phone's media API
public final class MidiPlayer {
    private static int volume = 0;
    private String name;
    private Player player;

    public MidiPlayer(String name) {
        this.name = name;
        try {
            player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream("/" + name), "audio/midi");
            player.realize();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Unable to load sound ").append(name).append(": ").append(e.getMessage()).toString());
        }
    }

    // Plays the sound from its start at the current volume; at volume 0 the sound is off
    public final void play() {
        if (player == null || volume == 0) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Unable to play sound ").append(name).append(": ").append(e.getMessage()).toString());
        }
    }

    // The volume of every sound from now on, 0 to 100
    public static void setVolume(int level) {
        volume = level;
    }
}
