package com.valdatia.commons.tts;

/**
 * Told by TtSService when a text has been spoken.
 */
public interface UtteranceListener {

	/**
	 * @param utteranceId the spoken text, which TtSService uses as the utterance id
	 */
	void onUtteranceFinished(String utteranceId);
}
