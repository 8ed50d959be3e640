package com.belvatra.junitmusicbox;

import java.util.Random;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestCaseElement;
import org.eclipse.jdt.junit.model.ITestElement;
import org.eclipse.jdt.junit.model.ITestRunSession;

/**
 * Plays chirping tones for passing tests and failure sounds for failing tests.
 */
public class JUnitMusicBoxListener extends TestRunListener {

    private static final int BASE_NOTE = 60;  // start with a middle C

    // The order of the items within this array affects what chord we end on.
    int [][] CHORDS = new int[][] {
            {0, 4, 7, 12, 7, 4},  // C Major
            {2, 5, 9, 14, 9, 5},  // D minor
            {4, 7, 11, 16, 11, 7},  // E minor
            {5, 9, 12, 17, 12, 9},  // F Major
            {7, 11, 14, 19, 14, 11},  // G Major
            {9, 12, 16, 21, 16, 12},  // A minor
            {11, 14, 17, 23, 17, 14},  // B diminished
    };

    private Synthesizer synth;
    private MidiChannel channel;
    private String prevClassName = null;
    private int[] chord = CHORDS[0];
    private int note = 0;
    private int testClassCount;

    public JUnitMusicBoxListener() throws MidiUnavailableException {
        synth = MidiSystem.getSynthesizer();
        synth.open();
        channel = synth.getChannels()[0];
    }

    void close() {
        synth.close();
    }

    @Override
    public void sessionStarted(ITestRunSession session) {
        testClassCount = 0;
        prevClassName = null;
    }

    @Override
    public void testCaseStarted(ITestCaseElement testCaseElement) {
        String className = testCaseElement.getTestClassName();
        // prevClassName is null at session start, so the first test of a run always counts as a
        // new class and picks a chord.
        if (!className.equals(prevClassName)) {
            testClassCount++;
            // Pick a chord from the class name's hash code; taking the absolute
            // value after the modulus keeps the index valid for any hash code.
            chord = CHORDS[Math.abs(className.hashCode() % CHORDS.length)];
            prevClassName = className;
            note = 0;
        }
    }

    @Override
    public void testCaseFinished(ITestCaseElement testCaseElement) {
        ITestElement.Result result = testCaseElement.getTestResult(true);  // include descendants
        if (result == ITestElement.Result.FAILURE || result == ITestElement.Result.ERROR) {
            Random random = new Random();
            // Failures play six random offsets from 0 to 11, all within the octave above middle C.
            note(random.nextInt(12));
            note(random.nextInt(12));
            note(random.nextInt(12));
            note(random.nextInt(12));
            note(random.nextInt(12));
            note(random.nextInt(12));
        } else if (result == ITestElement.Result.OK) {
            // The counter wraps over the six chord entries, e.g. C Major plays 0, 4, 7, 12, 7, 4
            // and repeats; it restarts at 0 for each new class.
            note(chord[note++ % chord.length]);
        }
    }

    @Override
    public void sessionFinished(ITestRunSession session) {
        // The session ends on the first four entries of the last class's chord: root, third, fifth
        // and octave.
        note(chord[0]);
        note(chord[1]);
        note(chord[2]);
        note(chord[3]);
        // With more than one class, a half-second pause follows and then the C Major row, so the
        // first array row sets the final chord.
        if (testClassCount > 1) {
            rest(500);
            note(CHORDS[0][0]);
            note(CHORDS[0][1]);
            note(CHORDS[0][2]);
            note(CHORDS[0][3]);
        }
    }

    private void note(int note) {
        // Pitch is 60 plus the offset, e.g. offset 7 gives 67; offsets reach 23, so the highest
        // pitch is 83, always at velocity 60.
        channel.noteOn(BASE_NOTE + note, 60);
    }

    private void rest(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
