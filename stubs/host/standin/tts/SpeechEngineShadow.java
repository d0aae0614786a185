/*
 * Stands in for the phone's text-to-speech engine under Robolectric: like an installed engine with
 * a voice for the phone's language, it reports onInit(SUCCESS) once it is bound and answers
 * getLanguage with the language it was set to. What is spoken is kept by ShadowTextToSpeech
 * (getSpokenTextList). Use with @Config(shadows = SpeechEngineShadow.class).
 */
package standin.tts;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextToSpeech.class)
public class SpeechEngineShadow extends ShadowTextToSpeech {

    @RealObject
    private TextToSpeech engine;

    @Implementation
    @Override
    protected int initTts() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        final TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(engine, "mInitListener");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(TextToSpeech.SUCCESS);
                }
            });
        }
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Locale getLanguage() {
        return getCurrentLanguage();
    }
}
