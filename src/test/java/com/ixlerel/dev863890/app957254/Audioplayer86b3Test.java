package com.ixlerel.dev863890.app957254;

/** The player screen Audioplayer_1602191220_86b3fc008b ("Tones"): the shared jobs. */
public class Audioplayer86b3Test extends PlayerScreenTestBase {

    public Audioplayer86b3Test() {
        super(Audioplayer_1602191220_86b3fc008b.class, "Tones", 8003, 3, 2,
                new String[] {"Low tone", "High tone", "Tone radio", "Remote tone"},
                new String[] {"Half a second at 440 Hz", "Half a second at 660 Hz", "A live tone stream", "A tone file to download"});
    }
}
