// Music and sound cues: track indexes into the midiTOB3 archive (tracks 0 and 1 loop, see MidiPlayer.isValidMode)
public final class GameConstants {
    /**
     * Renumbering moves a cue into or out of the looping tracks 0 and 1.
     */
    public static final int CUE_GAMEPLAY = 0;
    public static final int CUE_MENU = 1;
    public static final int CUE_EQUIP = 2;
    public static final int CUE_PICKUP = 3;
}
