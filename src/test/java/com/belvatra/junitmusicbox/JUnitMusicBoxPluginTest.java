/*
 * Drives the music-box plug-in through simulated JUnit runs and checks the pitches it sends to
 * MIDI. MidiSystem is mocked statically so getSynthesizer yields a mock synthesizer with one mock
 * channel. The plug-in is restarted before each test, and played() reads back every noteOn in
 * order.
 */
package com.belvatra.junitmusicbox;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.List;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jdt.internal.junit.JUnitCorePlugin;
import org.eclipse.jdt.junit.TestRunListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import stubs.EclipseJUnitRun;

/** Test class "a.A" plays A minor (69, 72, 76, 81, 76, 72), "a.B" B diminished (71, 74, ...). */
class JUnitMusicBoxPluginTest {

    private final Synthesizer synth = mock(Synthesizer.class);
    private final MidiChannel channel = mock(MidiChannel.class);
    private final JUnitMusicBoxPlugin plugin = new JUnitMusicBoxPlugin();
    private final ListenerList<TestRunListener> listeners = JUnitCorePlugin.getDefault().getNewTestRunListeners();

    @BeforeAll
    static void startEclipse() throws Exception {
        EclipseJUnitRun.startEclipse();
        // The static mock is never closed, so it stays in force on this thread for every test; its
        // stubbing is redone in startPlugin.
        mockStatic(MidiSystem.class);
    }

    @BeforeEach
    void startPlugin() throws Exception {
        // The list belongs to the single JUnitCorePlugin and still holds the previous test's
        // listener, so it is emptied before each start.
        listeners.clear();
        when(MidiSystem.getSynthesizer()).thenReturn(synth);
        when(synth.getChannels()).thenReturn(new MidiChannel[] {channel});
        plugin.start(EclipseJUnitRun.context());
    }

    @Test
    void startRegistersOneListenerAndStopClearsThePlugin() throws Exception {
        assertEquals(1, listeners.size());
        assertSame(plugin, JUnitMusicBoxPlugin.getDefault());
        plugin.stop(EclipseJUnitRun.context());
        assertNull(JUnitMusicBoxPlugin.getDefault());

        // If the synthesizer cannot open, start must rethrow and add no listener.
        doThrow(new MidiUnavailableException()).when(synth).open();
        assertThrows(MidiUnavailableException.class, () -> plugin.start(EclipseJUnitRun.context()));
        assertEquals(0, listeners.size());
    }

    @Test
    void passingTestsPlayTheirClassChordFromTheStartForEachClassAndSession() {
        // Seven a.A passes walk its six-note chord and wrap to 69, then a.B begins at 71. The
        // session's end adds four a.B chord notes and four C major notes, so the next session's
        // note is index 16, again 71.
        EclipseJUnitRun.play("a.A#t=OK", "a.A#t=OK", "a.A#t=OK", "a.A#t=OK", "a.A#t=OK", "a.A#t=OK",
                "a.A#t=OK", "a.B#t=OK");
        EclipseJUnitRun.play("a.B#t=OK");
        List<Integer> pitches = played();
        assertEquals(List.of(69, 72, 76, 81, 76, 72, 69, 71), pitches.subList(0, 8));
        assertEquals(71, pitches.get(16));
    }

    @Test
    void failuresAndErrorsPlaySixRandomNotesInTheOctaveAboveMiddleC() {
        EclipseJUnitRun.play("a.A#t=FAILURE", "a.A#t=ERROR");
        // Two tests times six notes.
        List<Integer> pitches = played().subList(0, 12);
        assertTrue(pitches.stream().allMatch(pitch -> pitch >= 60 && pitch <= 71), pitches::toString);
    }

    @Test
    void aRunEndsOnItsLastClassChordAndThenCMajorAfterMoreThanOneClass() {
        EclipseJUnitRun.play("a.A#t=OK");
        assertEquals(List.of(69, 69, 72, 76, 81), played());

        long start = System.nanoTime();
        EclipseJUnitRun.play("a.B#t=OK", "a.A#t=OK");
        // play returns no sooner than half a second later, so playback holds up the listener
        // calls.
        assertTrue(System.nanoTime() - start >= 500_000_000L);
        assertEquals(List.of(69, 69, 72, 76, 81, 71, 69, 69, 72, 76, 81, 60, 64, 67, 72), played());
    }

    /** The pitches played so far at velocity 60. */
    private List<Integer> played() {
        ArgumentCaptor<Integer> pitch = ArgumentCaptor.forClass(Integer.class);
        // atLeast(0) lets the capture pass when nothing was played, giving an empty list.
        verify(channel, atLeast(0)).noteOn(pitch.capture(), eq(60));
        return pitch.getAllValues();
    }
}
