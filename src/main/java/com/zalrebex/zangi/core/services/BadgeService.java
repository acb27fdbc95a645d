/*
 * Declares a sound contract on top of BaseService's active and suspended checks. It has loaders
 * and a stream volume setter that take ints, numbered play methods that take nothing, start and
 * stop for an outgoing sound, a DTMF tone chosen by int, and a feedback trigger.
 */
package com.zalrebex.zangi.core.services;

/**
 * Sound effects (SoundEffectsService): tone and alert players, DTMF, outgoing ring, vibration.
 */
public interface BadgeService extends BaseService {
    void loadAlertPlayer(int value);

    void updateVibration();

    void loadTonePlayer1(int value);

    void startOutgoingSound();

    void stopOutgoingSound();

    void playSilenceThenReset();

    void playDeleteSound();

    void loadTonePlayer2(int value);

    void loadTonePlayer3(int value);

    void loadTonePlayer4(int value);

    void playSmsSound();

    void loadTonePlayer5(int value);

    void loadTonePlayer6(int value);

    void playDtmfTone(int value);

    void playTone1();

    void setStreamVolume(int value);

    void playTone2();

    void playTone3();

    void playTone4();

    void playTone5();

    void playTone6();

    void playTone7();

    /**
     * Takes an int resource id, unlike the numbered playTone methods, which take no argument.
     */
    void playSound(int resourceId);

    void triggerFeedback();
}
