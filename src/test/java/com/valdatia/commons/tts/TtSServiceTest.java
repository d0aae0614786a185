/*
 * Checks that the speech service speaks logged values: the app's start asks for the service, the
 * service opens a text-to-speech engine, and each Logger.log text is spoken in upper case with the
 * phone's decimal point while the voice preference is on. The spoken texts are read from
 * Robolectric's ShadowTextToSpeech, with SpeechEngineShadow installed for the engine. A service
 * only bound never opens an engine.
 */
package com.valdatia.commons.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.car.logging.Logger;
import app.prefs.Prefs;
import standin.tts.SpeechEngineShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngineShadow.class)
public class TtSServiceTest {

    /**
     * Returns the shadow of the last engine created, failing with a message when the service
     * opened none.
     */
    private static ShadowTextToSpeech engine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("the service opened no speech engine", tts);
        return shadowOf(tts);
    }

    @Test
    public void appStartsTheServiceAndMeasuredValuesAreSpokenWhileTheVoicePrefIsOn() {
        // the app asks for the service at its start; the system then creates and starts it
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TtSService.class.getName(), asked.getComponent().getClassName());
        // Created and started as the system would, with flags 0 and start id 1; idling the main
        // looper runs what the start posted.
        ServiceController<TtSService> service = Robolectric.buildService(TtSService.class, asked).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Logger.log("0,8 g");
        shadowOf(Looper.getMainLooper()).idle();
        // upper case, and the decimal point of the phone's language (en)
        assertEquals(Arrays.asList("0.8 G"), engine().getSpokenTextList());

        // at most three texts wait; the rest is dropped until they are spoken
        for (int i = 1; i <= 5; i++)
            Logger.log("t" + i);
        // Five texts arrive at once: three wait and are spoken when the looper idles, t4 and t5
        // are dropped; t6, logged once the queue is empty, is spoken without another idle.
        shadowOf(Looper.getMainLooper()).idle();
        Logger.log("t6");
        assertEquals(Arrays.asList("0.8 G", "T1", "T2", "T3", "T6"), engine().getSpokenTextList());

        Prefs.GeneralPrefs.voiceCheckbox.setValue(false);
        // The switched-off preference reaches the service after the looper runs; from then on
        // nothing is spoken, so the list stays at 5.
        shadowOf(Looper.getMainLooper()).idle();
        Logger.log("still");
        assertEquals(5, engine().getSpokenTextList().size());
        service.destroy();
    }

    @Test
    public void serviceThatWasOnlyBoundClosesWithoutEngine() {
        // bound, not started: no engine is opened and none is reached for when it closes
        Robolectric.buildService(TtSService.class).create().bind().unbind().destroy();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
